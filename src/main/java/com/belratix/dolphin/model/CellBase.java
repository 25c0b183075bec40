/*
 * Models one board cell: its position in server units (world coordinates times 120), its item and
 * secondary item ids, a state, a start time and a bit-flag set. Timing queries about growth,
 * contracts, construction and death compare the game clock with the start time plus the item's
 * maturity or lifespan. Item lookups are cached and reloaded whenever the id changes, so most
 * queries go through getItem and getSecondaryItem. View handling builds on DriveModel. Static
 * factories build concrete Cell instances, optionally snapping a world point to the grid first.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.CropDriveStar;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.FarmDriveStar;
import com.belratix.dolphin.view.GroundTileDriveStar;

import java.util.ArrayList;
import java.util.List;

abstract public class CellBase extends DriveModel
{
	// Flag constants.
	public static final int CELL_FLAG_NONE = 0;
	/**
	 * Each flag is a single bit, so flags combine with | and are tested with &.
	 */
	public static final int CELL_FLAG_WATERED = 1;
	public static final int CELL_FLAG_FERTILIZED = 1 << 1;
	/**
	 * flagIsSet never reads this bit from flags and answers canHarvest() instead.
	 */
	public static final int CELL_FLAG_READY = 1 << 2;
	public static final int CELL_FLAG_RECENTLY_CREATED = 1 << 3;
	public static final int CELL_FLAG_ON_FIRE = 1 << 4;
	public static final int CELL_FLAG_HURT = 1 << 6;
	public static final int CELL_FLAG_BROKEN = 1 << 7;
	public static final int CELL_FLAG_CONSTRUCTABLE = 1 << 8;
	public static final int CELL_FLAG_IN_PREPARATION = 1 << 9;
	public static final int CELL_FLAG_SHOW_EXTRA = 1 << 10;
	public static final int CELL_FLAG_ROBBABLE = 1 << 11;
	public static final int CELL_FLAG_ROBBED = 1 << 12;
	public static final int CELL_FLAG_DIRTY = 1 << 13;

	// Persistable properties.
	public int x = 0;
	public int z = 0;
	public int itemId = 0;
	public int secondaryItemId = 0;
	public int state = 0;

	//
	// For plants, this is the time planted. For other things, it is whatever you
	// want!
	//
	protected int startTime = 0;
	public int flags = 0;
	// Board type i.e. whether it is home board or neighbour board.
	public CurrentBoardType cellBoardType;

	// Facts that can be derived, but that are accumulated along the way.
	protected int roadNeighbors;
	protected int riverNeighbors;
	protected int lastFrameId;
	public boolean queued = false;

	public boolean phantom = false;
	public boolean removed = false;

	// Cached items for itemId and secondaryItemId.
	protected Item cachedItem = null;
	protected Item cachedSecondaryItem = null;

	/**
	 * Neighbor counts and lastFrameId start at -1, a value no real count or frame takes. Marking
	 * the view dirty makes DriveModel rebuild it on first use.
	 */
	public CellBase(int x, int z, int itemId, int secondaryItemId, int state, int startTime, int flags, CurrentBoardType type)
	{
		cellBoardType = type;
		this.x = x;
		this.z = z;
		this.state = state;
		this.startTime = startTime;
		this.flags = flags;
		roadNeighbors = -1;
		riverNeighbors = -1;

		lastFrameId = -1;

		this.itemId = itemId;
		this.secondaryItemId = secondaryItemId;
		associatedViewDirty = true;
	}

	public CellBase(int x, int z, int itemId, int secondaryItemId, int state, int startTime, int flags)
	{
		this(x, z, itemId, secondaryItemId, state, startTime, flags, CurrentBoardType.Home);
	}

	public CellBase(int x, int z, int itemId, int startTime, int flags)
	{
		this(x, z, itemId, 0, 0, startTime, flags, CurrentBoardType.Home);
	}

	public CellBase(int x, int z, int itemId, int startTime)
	{
		this(x, z, itemId, startTime, 0);
	}

	/**
	 * World coordinates become integer server units, truncated toward zero: x = 1.5 gives 180. The
	 * start time is the current game time.
	 */
	public CellBase(Vertex point, int itemId)
	{
		this((int)(point.x * 120.0f), (int)(point.z * 120.0f), itemId,
			 GameContext.instance().now());
	}

	/**
	 * Reloads whenever itemId differs from the cached item's id, so a direct write to itemId is
	 * picked up on the next call. An unknown id yields a blank Item rather than null, so callers
	 * can dereference the result.
	 */
	public Item getItem()
	{
		if (cachedItem == null || itemId != cachedItem.id)
		{
			cachedItem = Item.loadById(itemId);
			if (cachedItem == null)
			{
				cachedItem = new Item();
			}
		}
		return cachedItem;
	}

	public Item getSecondaryItem()
	{
		if (cachedSecondaryItem == null || secondaryItemId != cachedSecondaryItem.id)
		{
			cachedSecondaryItem = Item.loadById(secondaryItemId);
			if (cachedSecondaryItem == null)
			{
				cachedSecondaryItem = new Item();
			}
		}
		return cachedSecondaryItem;
	}

	public int secondsSinceStart()
	{
		return GameContext.instance().now() - startTime;
	}

	/**
	 * With a secondary item, its maturity is scaled by the primary item's multiplier. For example,
	 * maturity 600 with multiplier 0.5 and 100 seconds elapsed gives 300 - 100 = 200. The result
	 * never drops below 0.
	 */
	public double secondsToMaturity()
	{
		double secs;
		if (secondaryItemId > 0)
		{
			secs = (double)getSecondaryItem().maturity * getItem().getMaturityMultiplier();
		}
		else
		{
			secs = getItem().maturity;
		}
		secs -= secondsSinceStart();
		return Math.max(secs, 0.0);
	}

	//
	// Queries
	//

	public boolean canStartContractWithSecondaryItemId(int contractItemId)
	{
		boolean ret = false;
		// A contract can be assigned only to a finished factory that has no secondary item yet.
		if (!isUnderConstruction() && !isBeingBuilt() && secondaryItemId <= 0 && getItem().isFactory())
		{
			Item tmpSecondaryItem = Item.loadById(contractItemId);
			if (tmpSecondaryItem.isContract())
			{
				ret = true; // can only assign contract for actual factory
			}
		}
		return ret;
	}

	public boolean canCancelContract()
	{
		// Cancel and harvest split at the same instant: before startTime + maturity the contract
		// can be cancelled, and from that moment on it can be harvested.
		return (secondaryItemId > 0 && GameContext.instance().now() < this.startTime + getSecondaryItem().maturity);
	}

	public boolean canHarvestContract()
	{
		return (secondaryItemId > 0 && GameContext.instance().now() >= this.startTime + getSecondaryItem().maturity);
	}

	public boolean canClearContract()
	{
		// Clearing waits for the contract item's lifespan, not its maturity.
		return (secondaryItemId > 0 && GameContext.instance().now() >= this.startTime + getSecondaryItem().lifespan);
	}

	public int amountRobbed()
	{
		return 0;
	}

	public boolean canRob()
	{
		return false;
	}

	public boolean wasRobbed()
	{
		return false;
	}

	public boolean canHarvest()
	{
		boolean ret = false;

		// Only items with a maturity can be harvested; fertilized ones are ready at once.
		int maturity = getItem().maturity;

		// Fertilized cells skip both the death and the time checks. Otherwise, with maturity 300
		// and startTime 1000, the cell is harvestable from now = 1300 unless it is dead.
		if (maturity > 0)
		{
			if ((flags & CELL_FLAG_FERTILIZED) != 0)
			{
				ret = true;
			}
			else if (!this.isDead() && GameContext.instance().now() >= this.startTime + maturity)
			{
				ret = true;
			}
		}

		return ret;
	}

	public boolean canFertilize()
	{
		boolean ret = false;
		// When a secondary item is present, its maturity decides instead of the primary item's.
		if ((secondaryItemId > 0 ? getSecondaryItem().maturity : getItem().maturity) > 0 &&
			(flags & CELL_FLAG_FERTILIZED) == 0)
		{
			ret = true;
		}
		return ret;
	}

	public int getFertilizeCost()
	{
		return getFertilizeCost(GameContext.instance().now());
	}

	public int getFertilizeCost(int now)
	{
		Item itemToFertilize;
		// The secondary item is chosen only if its loaded id is nonzero.
		if (getSecondaryItem().id != 0)
		{
			itemToFertilize = getSecondaryItem();
		}
		else
		{
			itemToFertilize = getItem();
		}
		int ret = 0;
		// Dead cells cost the restore price. Live cells cost the full completion price, or a
		// prorated one when the app constant enables it.
		if (isDead())
		{
			ret = itemToFertilize.restoreFp;
		}
		else
		{
			if (GameContext.instance().appConstants.isProratedFertilizeCost)
			{
				ret = BoardManager.proratedFertilizeCostWithMaturityCostStart(
					itemToFertilize.maturity, itemToFertilize.completeFp, getStartTime());
			}
			else
			{
				ret = itemToFertilize.completeFp;
			}
		}
		return ret;
	}

	public boolean canFertilizeBuilding(int now)
	{
		return isBeingBuilt(now) && (getItem().buildFertilizeCost > 0 || Item.loadById(itemId).buildMaturity == 0);
	}

	public int fertilizeBuildingCost(int now)
	{
		int ret = 0;
		Item item = getItem();

		// The buildMaturity check guards the division. The cost scales with the build time left
		// (startTime lies in the future while building) and is capped at the full cost. For
		// example, cost 10, buildMaturity 100 and 25 seconds left give ceil(2.5) = 3.
		if (item != null && canFertilizeBuilding(now) && item.buildMaturity != 0)
		{
			ret = Math.min(
				item.buildFertilizeCost,
				(int)Math.ceil((float)item.buildFertilizeCost * (startTime - now) / item.buildMaturity));
		}
		return ret;
	}

	public boolean canGather()
	{
		boolean ret = false;
		Item tmp = getItem();
		if (tmp != null)
		{
			if ((tmp.isAnimal() || tmp.isTree()) && canHarvest())
			{
				ret = true;
			}
		}
		return ret;
	}

	public boolean canGatherWateredBuildings()
	{
		return canHarvest();
	}

	// Defaults to true.
	public boolean isPreprocessingCompleted()
	{
		return true;
	}

	// Defaults to true.
	public boolean readyToServe()
	{
		return true;
	}

	public boolean isFactoryWithContract()
	{
		return (getItem().isFactory() && getSecondaryItem().isContract());
	}

	public boolean isDead()
	{
		boolean ret = true;

		GameContext context = GameContext.instance();
		// Players at level 1 or below and fertilized cells never count as dead.
		if (context.userInfo.getLevel() <= 1 || (flags & CELL_FLAG_FERTILIZED) != 0)
		{
			ret = false;
		}
		else
		{
			// A secondary item with a lifespan decides death. With startTime 1000 and lifespan
			// 500, the cell is dead from now = 1500.
			if (this.secondaryItemId > 0 && this.getSecondaryItem().lifespan > 0)
			{
				if (context.now() < this.startTime + this.getSecondaryItem().lifespan)
				{
					ret = false;
				}
			}
			else
			{
				Item tmp = this.getItem();
				// Without a lifespan or a positive start time, the primary item never dies.
				if (tmp.lifespan > 0 && this.startTime > 0)
				{
					if (context.now() < this.startTime + tmp.lifespan)
					{
						ret = false;
					}
				}
				else
				{
					ret = false;
				}
			}
		}

		return ret;
	}

	public boolean isWaterable()
	{
		return getItem().canWater() && !isDead();
	}

	public boolean isWatered()
	{
		return (flags & CELL_FLAG_WATERED) != 0;
	}

	public boolean canWater()
	{
		return isWaterable() && (flags & CELL_FLAG_WATERED) == 0;
	}

	public boolean isRoad()
	{
		return (getItem().isRoad());
	}

	public boolean isRiver()
	{
		return (getItem().isRiver());
	}

	public float percentCompleted()
	{
		if ((flags & CELL_FLAG_FERTILIZED) != 0)
		{
			return 1.0f;
		}
		// A start time of zero or in the future means no progress.
		if (GameContext.instance().now() < this.startTime || this.startTime <= 0)
		{
			return 0.0f;
		}
		Item item = getItem();
		Item secondaryItem = getSecondaryItem();
		if (item.maturity == 0 && secondaryItem.maturity == 0)
		{
			return 0.0f;
		}
		// Anything harvestable reports full progress before the ratio is computed.
		if (canHarvestContract() || canHarvest())
		{
			return 1.0f;
		}

		float ret = 0.0f;
		int maturity;
		if (secondaryItem.maturity > 0)
		{
			maturity = secondaryItem.maturity;
		}
		else if (item.maturity > 0)
		{
			maturity = item.maturity;
		}
		else if (item.showsConstruction() && (flags & CELL_FLAG_RECENTLY_CREATED) == 0)
		{
			// Default construction time of 30 seconds; not used for recently created cells.
			maturity = 30;
		}
		else
		{
			return ret;
		}

		// Elapsed time is divided by maturity times the primary item's multiplier and clamped to
		// 0..1. For example, 150 seconds over 600 with multiplier 1.0 gives 0.25.
		ret = secondsSinceStart() / ((float)maturity * item.getMaturityMultiplier());
		ret = Math.min(ret, 1.0f);
		ret = Math.max(ret, 0.0f);
		return ret;
	}

	// Multiplier for the frame refresh rate.
	public int frameRefreshMultiplier()
	{
		return 1;
	}

	// Id path for focused display (i.e. harvested/fertile/plowed).
	public String getImageUrl()
	{
		// Only item ids 2 and 3 have an image here; any other id returns null.
		// driveStarInstanceForThisModel uses the same two ids for ground tiles.
		if (itemId == 2)
		{
			return "plowed.png";
		}
		else if (itemId == 3)
		{
			return "harvested.png";
		}
		else
		{
			return null;
		}
	}

	public boolean flagIsSet(int mask)
	{
		// For things that call this generically treat "can harvest" as the flag.
		if (mask == CELL_FLAG_READY)
		{
			return canHarvest();
		}
		return ((flags & mask) != 0);
	}

	public DriveStar driveStarInstanceForThisModel()
	{
		Object textures = getItem().itemView.get("textures");
		ArrayList texturesList = (ArrayList<String>)textures;
		// More than one texture selects the crop view. This test runs before the id test, so it
		// wins even for ids 2 and 3.
		if (texturesList.size() > 1)
		{
			return new CropDriveStar(this);
		}
		else if (itemId == 3 || itemId == 2)
		{
			return new GroundTileDriveStar(this);
		}
		else
		{
			return new DecorationDriveStar(this);
		}
	}

	public void setItemId(int newItemId)
	{
		// Setting the same id is a no-op. Otherwise the old view is dropped and lastFrameId is
		// reset, so refreshView builds a view for the new item.
		if (itemId != newItemId)
		{
			clearAssociatedView();
			lastFrameId = -1;
			itemId = newItemId;
			associatedViewDirty = true;
			refreshView();
		}
	}

	public void setPoint(Vertex point)
	{
		// Uses the same factor of 120 as the constructor. getPoint converts back through
		// Vertex.serverPointToVertex.
		x = (int)(point.x * 120.0f);
		z = (int)(point.z * 120.0f);
	}

	public Vertex getPoint()
	{
		return Vertex.serverPointToVertex(x, z);
	}

	public Vertex point()
	{
		return getPoint();
	}

	public Vertex getCenter()
	{
		Vertex ret = getPoint();
		Item item = getItem();
		// Width and height are in server units, so they are divided by 120 and then halved. A
		// width of 240 moves x by 1.0. The id 0 item gets no offset.
		if (item.id > 0)
		{
			ret.x += ((float)item.width) / 120.0f / 2.0f;
			ret.z += ((float)item.height) / 120.0f / 2.0f;
		}
		return ret;
	}

	public void setQueued(boolean shouldBeQueued)
	{
		queued = shouldBeQueued;
		refreshView();
	}

	public String description()
	{
		return ("Cell[phantom=" + phantom + ",itemId=" + itemId + ",(x,z)=" + "(" + x + "," + z + ")" +
				",secondaryItemId=" + secondaryItemId + ",startTime=" + startTime + "]");
	}
	public String toString() { return description(); }

	// Boolean to indicate whether or not to show actions when cell is tapped.
	public boolean canShowActions()
	{
		// Actions show only while the cell is under construction or being built and is not yet
		// watered.
		return (this.isUnderConstruction() || this.isBeingBuilt()) && !this.isWatered();
	}

	public boolean isBeingBuilt()
	{
		return isBeingBuilt(GameContext.instance().now());
	}

	public boolean isBeingBuilt(int now)
	{
		// A cell counts as being built while its start time lies in the future.
		return startTime > now;
	}

	public boolean isBeingAdded()
	{
		// Whether the item has a base item separates a fresh addition from an upgrade.
		return (isBeingBuilt() && getItem().baseItem() == null);
	}

	public boolean isBeingUpgraded()
	{
		return (isBeingBuilt() && getItem().baseItem() != null);
	}

	public boolean isUnderConstruction()
	{
		return (0 != (flags & CELL_FLAG_CONSTRUCTABLE));
	}

	public DriveStar associatedView()
	{
		// No view is handed out for a removed cell, or for a home cell while a foreign board is
		// current.
		if ((cellBoardType != CurrentBoardType.Foreign && GameContext.instance().isCurrentBoardForeign()) ||
			removed)
		{
			return null;
		}
		else
		{
			return super.associatedView();
		}
	}

	public void setRemoved(boolean shouldRemove)
	{
		removed = shouldRemove;
		// Only removal clears the view; restoring a cell leaves view creation to later calls.
		if (removed)
		{
			clearAssociatedView();
		}
	}

	// Defaults to false; some subclasses care about it.
	public boolean secondaryItemIsCurrentOrderSlotItem()
	{
		return false;
	}

	public void setState(int newState)
	{
		state = newState;
	}

	public int getState()
	{
		return state;
	}

	public int getStartTime()
	{
		return startTime;
	}

	public void setStartTime(int newStartTime)
	{
		startTime = newStartTime;
	}

	public boolean stateIsComplete()
	{
		return true;
	}

	abstract public int frameId();

	public int income()
	{
		// The mastery multiplier result is truncated to an int.
		return (int)(getItem().income * UserItemMastery.incomeMultiplier(itemId));
	}

	public int harvestExperience()
	{
		return getItem().harvestExperience;
	}

	// Preparation is tracked by its own flag, separate from isUnderConstruction().
	public boolean isInPreparation()
	{
		return (0 != (flags & CELL_FLAG_IN_PREPARATION));
	}

	public int currentPreparationStage()
	{
		int ret = -1;
		if (isInPreparation())
		{
			List<StormHashMap> stages = getItem().preparationStages;
			int numStages = (stages != null) ? stages.size() : 0;
			int myCurrentStage = getState();
			// The state doubles as the stage index. The result is -1 when the cell is not in
			// preparation or the state lies past the stage list.
			if (myCurrentStage < numStages)
			{
				ret = myCurrentStage;
			}
		}
		return ret;
	}

	abstract public boolean canMove();

	abstract public boolean canClean();

	abstract public int cleanedItemId();

	public boolean hasMaxAnimals()
	{
		return false;
	}

	abstract public boolean canTransitionToItemId(int targetItemId);

	public boolean isRotatable()
	{
		// Use the item configuration to decide who is rotatable.
		Item tmp = getItem();
		return (tmp != null && tmp.isRotatable() && !this.isInPreparation() && !this.isUnderConstruction() &&
				!this.isBeingAdded());
	}

	public Vertex facingPoint()
	{
		Vertex ret = this.getPoint();
		// Steps one world unit in the facing direction: rotation 0 and unknown values go +z, 1
		// goes +x, 2 goes -z and 3 goes -x.
		switch (getItem().getRotation())
		{
			default:
			case 0:
				ret.z += 1.0f;
				break;
			case 1:
				ret.x += 1.0f;
				break;
			case 3:
				ret.x -= 1.0f;
				break;
			case 2:
				ret.z -= 1.0f;
				break;
		}
		return ret;
	}

	abstract public boolean canShowMarket();

	public boolean isTappable()
	{
		return true;
	}

	public void showEventParticle(String particle)
	{
		// A null view or one that is not a FarmDriveStar fails the instanceof test, so nothing is
		// shown.
		DriveStar star = this.associatedView();
		if (star instanceof FarmDriveStar)
		{
			((FarmDriveStar)star).showEventParticle(particle);
		}
	}

	public void showStatusParticle(String particle)
	{
		DriveStar star = this.associatedView();
		if (star instanceof FarmDriveStar)
		{
			((FarmDriveStar)star).showStatusParticle(particle);
		}
	}

	public static Cell cellSnappedToGrid(Vertex point, int itemId)
	{
		Item itemForCell = Item.loadById(itemId);
		int xDenom = itemForCell.getXWorldPointDenominator();
		int zDenom = itemForCell.getZWorldPointDenominator();

		// Cap the grid denominators at 2.
		if (xDenom > 2)
		{
			xDenom = 2;
		}
		if (zDenom > 2)
		{
			zDenom = 2;
		}
		// The snapped coordinates are read back from the same Vertex, so the caller's point is
		// changed too.
		point.snapToGrid(xDenom, zDenom);

		// The new cell starts now with no flags set.
		return cell((int)(point.x * 120.0f), (int)(point.z * 120.0f), itemId,
					GameContext.instance().now(), CELL_FLAG_NONE);
	}

	public static Cell cell(int x, int z, int itemId, int startTime, int flags)
	{
		return new Cell(x, z, itemId, startTime, flags);
	}

	public static Cell cell(int x, int z, int itemId, int secondaryItemId, int state, int startTime, int flags)
	{
		return new Cell(x, z, itemId, secondaryItemId, state, startTime, flags);
	}
}
