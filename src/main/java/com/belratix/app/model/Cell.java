package com.belratix.app.model;

import com.belratix.app.view.ChairDriveStar;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CellBase;
import com.belratix.dolphin.view.GroundAndWallDriveStar;

import java.util.List;

public class Cell extends CellBase {
	// stove frames
	private static final int FRAME_STOVE_EMPTY = 0;
	private static final int FRAME_STOVE_COOKING = 1;
	private static final int FRAME_STOVE_READY = 2;
	private static final int FRAME_STOVE_SPOILED = 3;
	// dining table frames
	private static final int FRAME_TABLE_CLEAN = 0;
	private static final int FRAME_TABLE_SERVED = 1;
	private static final int FRAME_TABLE_DIRTY = 2;

	protected Avatar avatar;			// the customer seated on this chair
	protected boolean hideAvatar;		// true while the seated customer is still walking to it
	protected boolean tableReserved;	// a customer is on the way to this table

	public Cell(int x, int z, int itemId, int secondaryItemId, int state, int startTime, int flags) {
		super(x, z, itemId, secondaryItemId, state, startTime, flags);
	}

	public Cell(int x, int z, int itemId, int startTime, int flags) {
		super(x, z, itemId, startTime, flags);
	}

	public Cell(int x, int z, int itemId, int startTime) {
		super(x, z, itemId, startTime);
	}

	public Cell(Vertex point, int itemId) {
		super(point, itemId);
	}

	public Avatar getAvatar() {
		return avatar;
	}

	public void setAvatar(Avatar avatar) {
		this.avatar = avatar;
	}

	public void setHideAvatar(boolean hide) {
		hideAvatar = hide;
	}

	public boolean isTableReserved() {
		return tableReserved;
	}

	public void setTableReserved(boolean reserved) {
		tableReserved = reserved;
	}

	// the preparation steps of the dish that come before it cooks
	public int numberOfPrePrepStages() {
		return getSecondaryItem().getPreprocessingStageCount();
	}

	@Override
	public boolean isPreprocessingCompleted() {
		return getState() >= numberOfPrePrepStages();
	}

	// A dish starts its clock once the steps before cooking are done (startTime stays 0 until then):
	// it can't spoil before, and it is served once cooked and every step is done.
	@Override
	public boolean isDead() {
		if (secondaryItemId > 0 && getStartTime() <= 0) {
			return false;
		}
		return super.isDead();
	}

	@Override
	public boolean canHarvestContract() {
		List<?> stages = getSecondaryItem().preparationStages;
		int numStages = stages != null ? stages.size() : 0;
		// a dish finished early (fertilized) is ready at once, like a fertilized crop (canHarvest)
		return getStartTime() > 0 && getState() >= numStages && ((flags & CELL_FLAG_FERTILIZED) != 0 || super.canHarvestContract());
	}

	@Override
	public int frameId() {
		Item item = getItem();
		int frame = 0;
		if (item.isStove()) {
			if (secondaryItemId <= 0) {
				frame = FRAME_STOVE_EMPTY;
			} else if (isDead()) {
				frame = FRAME_STOVE_SPOILED;
			} else if (canHarvestContract()) {
				frame = FRAME_STOVE_READY;
			} else {
				frame = FRAME_STOVE_COOKING;
			}
		} else if (item.isDiningTable()) {
			if ((flags & CELL_FLAG_DIRTY) != 0) {
				frame = FRAME_TABLE_DIRTY;
			} else if (getState() > 0) {
				frame = FRAME_TABLE_SERVED;
			} else {
				frame = FRAME_TABLE_CLEAN;
			}
		}
		// items drawn with fewer textures keep their last one
		List<?> textures = item.itemView.getArray("textures");
		int count = textures != null ? textures.size() : 0;
		return Math.max(0, Math.min(frame, count - 1));
	}

	// a chair with a customer and a table a customer is heading to stay where they are
	@Override
	public boolean canMove() {
		return avatar == null && !tableReserved;
	}

	// a stove whose dish spoiled is cleaned
	@Override
	public boolean canClean() {
		return getItem().isStove() && secondaryItemId > 0 && isDead();
	}

	// cleaning keeps the stove
	@Override
	public int cleanedItemId() {
		return itemId;
	}

	// an item in use (cooking, holding servings, a customer) is not replaced
	@Override
	public boolean canTransitionToItemId(int targetItemId) {
		return secondaryItemId <= 0 && avatar == null && !tableReserved;
	}

	// an idle stove opens the dish market
	@Override
	public boolean canShowMarket() {
		return getItem().isStove() && secondaryItemId <= 0 && !isUnderConstruction() && !isBeingBuilt();
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		Item item = getItem();
		if (item.isChair()) {
			return new ChairDriveStar(this);
		} else if (item.isGroundTile() || item.isWallTile() || item.isWallDecoration()) {
			return new GroundAndWallDriveStar(this);
		}
		return super.driveStarInstanceForThisModel();
	}
}
