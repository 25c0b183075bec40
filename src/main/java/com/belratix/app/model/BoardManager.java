/*
 * Adds restaurant rules on top of CafeBoardManager for placing, selling, storing and harvesting
 * board cells, and is reached through one lazily created shared instance. Placing a cell first
 * adjusts the item id for chairs next to tables, then takes the item from the warehouse or buys it
 * through the superclass. Selling and storing refuse the board's only host table and flush cached
 * quantity changes for counters first. Harvesting a contract serves the dish to a counter, logs a
 * change event, resets the cell and grants rewards. Helpers list host tables, pick a random free
 * table for a door, and count owned items including wall decorations.
 */
package com.belratix.app.model;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.MessageDialogView;
import com.belratix.cafe.CafeBoardManager;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.MarketTab;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserAchievement;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;
import com.belratix.dolphin.model.WallFeatureManager;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.MarketTabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BoardManager extends CafeBoardManager {

	private static BoardManager instance = null;

	/**
	 * Creates the manager on the first call and returns that same object on every later call.
	 */
	public static BoardManager instance() {
		if (instance == null) {
			instance = new BoardManager();
		}
		return instance;
	}

	// Places the item from the warehouse if one is stored there, otherwise buys it.
	@Override
	public Cell addCell(Vertex point, int itemId) {
	    // The id returned by alignChairWithTable replaces the requested one, and every later
	    // lookup in this method uses it.
	    itemId = this.alignChairWithTable(point, itemId);
		Cell returnValue = this.unstore(point, itemId);

		if (returnValue != null) {
			Item i = Item.loadById(itemId);
			// Items with flag bit 4 also get a full market tab refresh; the item views are updated
			// in either case.
			if ((i.flags & 4) != 0) {
                CallCenter.getGameActivity().marketTabView.refresh();
            }
			
			CallCenter.getGameActivity().marketTabView.updateItemViews();
		} else {
		    Item i = Item.loadById(itemId);
		    // Pending spending is taken off cash before comparing, and cached changes are flushed
		    // when the item looks unaffordable; for example cash 100, cached delta 30 and cost 80
		    // gives 80 > 70, so it flushes before buying.
		    if (i.cost > GameContext.instance().userInfo.cash - cachedCashDelta()) {
                flushCachedQuantityChanges();
            }
			returnValue = super.addCell(point, itemId);
		}
		
		// Update item faded effect
        if (Item.loadById(itemId).isAppliance()) {
            CallCenter.getGameActivity().marketTabView.updateFactoryOverlay();
        }
		
		return returnValue;
	}
	
	@Override
	public boolean sellCell(Cell cell) {
		boolean sold = false;
		
		// An item id of 0 is treated as empty, and the method returns false without doing
		// anything.
		if (cell.getItem().id != 0) {
			if (cell.getItem().isWallDecoration()) {
				int itemRotation = ((GroundAndWallDriveStar)cell.associatedView()).getItemOrientation();
				int wallType = wallTypeForItemRotation(itemRotation);

				// Wall type 1 passes the cell's x divided by 120 to the wall manager, and any
				// other type passes z divided by 120; for example x = 360 passes 3.
				if (wallType == 1) {
					sold = WallFeatureManager.instance().sellWallDecoration(cell.x/120, 1);
				} else {
					sold = WallFeatureManager.instance().sellWallDecoration(cell.z/120, 2);
				} 
			} else if (!cell.getItem().isHostTable() || GameContext.instance().board.hostTableCount() != 1) {
				if (cell.getItem().isCounter()) {
                    // Cached quantity changes are flushed before a counter leaves the board.
                    flushCachedQuantityChanges();
                }
				
				sold = super.sellCell(cell);
				
                // Update item faded effect
                if (sold && cell.getItem().isAppliance()) {
                    CallCenter.getGameActivity().marketTabView.updateFactoryOverlay();
                }
			}		
		}
		
		return sold;
	}

	// Stores to one's warehouse
	@Override
	public boolean storeCell(Cell cell) {
		boolean stored = false;
		
		if (cell.getItem().id != 0) {
			// The same rule as selling applies here: the board's only host table cannot be stored.
			if (!cell.getItem().isHostTable() || GameContext.instance().board.hostTableCount() != 1) {
				// Counters flush the pending cached quantity changes before being stored.
				if (cell.getItem().isCounter()) {
                    flushCachedQuantityChanges();
                }
				stored = super.storeCell(cell);
				if (stored) {
				    if (cell.getItem().isAppliance()) {
                        CallCenter.getGameActivity().marketTabView.updateFactoryOverlay();
                    }
				    // The label data pairs the value 1 with the warehouse drawable and is shown
				    // over the cell's point.
				    List<Long> array = new ArrayList<Long>();
					array.add(new Long(1));
					array.add(new Long(R.drawable.warehouse));

					CallCenter.getGameActivity().showAnimatedLabel(array, cell.getPoint());
				}
			}
		}
		return stored;
	}

	@Override
	public boolean harvestContractCell(Cell cell) {
		boolean bReturnValue = false;
		
		if (this.canHarvestContractCell(cell)) {

			// Serve the dish to a counter; without one, point the user at the counters tab.
			Cell theCounter = this.serveItem(cell.secondaryItemId, cell.getSecondaryItem().quantity);
			
			if (theCounter == null) {
				StormHashMap data = new StormHashMap();
				data.put("headerImage", "header_failure.png");
				data.put("description", CallCenter.getGameActivity().getResources().getString(R.string.error_no_counter));
				MessageDialogView.getView(CallCenter.getGameActivity(), data).show();
				
		        // The first market tab with category 8 is selected after the error dialog; if no
		        // tab matches, the selection is left unchanged.
		        int counterTabIndex = -1;
                for (int i = 0; i < GameContext.instance().marketTabs.size(); i++) {
                    MarketTab mt = GameContext.instance().marketTabs.get(i);
                    if (mt.category == 8) {
                        counterTabIndex = i;
                        break;
                    }
                }
                
                if (counterTabIndex >= 0) {
                    MarketTabView marketTabView = CallCenter.getGameActivity().marketTabView;
                    marketTabView.selectTab(counterTabIndex);
                }
                
				// Returns false, and the cell keeps its dish and state.
				return bReturnValue;
			}
			
			// The event records the harvested cell's position, item id and time, and the position
			// of the counter that received the dish.
			ChangeEvent.HarvestRestaurantContractCell ce = new ChangeEvent.HarvestRestaurantContractCell();
			ce.time = GameContext.instance().now();
			ce.x = cell.x;
			ce.z = cell.z;
			ce.itemId = cell.itemId;
			
			ce.counterX = theCounter.x;
			ce.counterZ = theCounter.z;
			
			GameContext.instance().addChangeEvent(ce);
			
			// The harvested item is read before secondaryItemId is cleared below.
			Item harvestItem = cell.getSecondaryItem();

			// reset the cell
			cell.secondaryItemId = 0;
			cell.setState(0);
			cell.setStartTime(0);
			cell.flags = 0;
			cell.refreshView();
			
			// Reward Experience
			InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, harvestItem.harvestExperience, cell);
			UserInfo uInfo = GameContext.instance().userInfo;
			// Mastery is credited to the counter's secondary item, not to the harvested cell's
			// item.
			UserInfo.GainMasteryResult gainMasteryResult = uInfo.gainMastery(theCounter.secondaryItemId, GameContext.instance().appConstants.masteryPointsForHarvestingItem);

			BoardManagerBase.showItemMasteryRankedUpDialog((Object) gainMasteryResult);

			// Notify QuestManager
			QuestManager.instance().harvestContract(theCounter.getSecondaryItem());
			// Check if we need to show tutorial
			TutorialParser.instance().harvestContract(harvestItem.id);
			
			uInfo.totalHarvestings++;
			
			// increase rating
            UserAchievement.increaseRankIfNeeded(10, true, true);
			
            bReturnValue = true;
		}
		
		return bReturnValue;
	}
	

	// Return a list of cells which have hostTable and not constructing;
	public List<Cell> hostTables() {
		
		List<Cell> hostTables = new ArrayList<Cell>();
		
		for (Cell c : Board.currentBoard().getCells()) {
			// Cells still under construction are left out. This method reads Board.currentBoard(),
			// while the host table check in selling and storing reads GameContext's board.
			if (c.getItem().isHostTable() && !c.isUnderConstruction()) {
				hostTables.add(c);
			}
		}
		
		return hostTables;
	}
	
	public Cell[] findFreeTable(Wall.RestaurantDoor door) {
		List<Cell[]> tablesWithChairs = Board.currentBoard().tablesWithChairs(door);
		
		List<Cell[]> freeTables = new ArrayList<Cell[]>();
		for (Cell[] ta : tablesWithChairs) {
			// An entry is free when its first cell has no avatar and its second cell is not
			// reserved.
			if (ta[0].getAvatar() == null
					&& !ta[1].isTableReserved()) {
				freeTables.add(ta);
			}
		}
		
		if (freeTables.size() == 0) {
			return null;
		} else {
			
			// randomly pick one
			int table = (int)(Math.random() * freeTables.size());
			
			Cell[] tableAndChair = freeTables.get(table); 
			return tableAndChair;
		}
	}
	
	/* Return categoryId => [SubcategoryId => Number_of_Items_Owned] */
	@Override
	public HashMap<Integer, HashMap<Integer, Integer>> itemCountByCategory() {
		// Starts from the superclass counts and adds each decoration slot on the x wall and the z
		// wall.
		HashMap<Integer, HashMap<Integer, Integer>> countBySubcategoryByCategory = super.itemCountByCategory();
        
        // handle the wall decorations
        WallFeature wallFeature = (WallFeature)GameContext.instance().board.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        List<Wall> walls = Arrays.asList(wallFeature.wallx(), wallFeature.wallz());
        
        for (Wall wall : walls) {
            for (int i = 0; i < wall.getWidth(); i++) {
                int itemId = wall.getDecorationItemId(i);
                Item item = Item.loadById(itemId);
                // Slots whose id loads no item are skipped.
                if (item != null) {
                    Integer category = item.category;
                    Integer subcategory = item.subcategory;
                    HashMap<Integer, Integer> countBySubcategory = countBySubcategoryByCategory.get(category);
                    // An inner map is created the first time a category is seen, and a
                    // subcategory's count starts at 1 and goes up by one for each further match.
                    if (countBySubcategory == null) {
                        countBySubcategory = new HashMap<Integer, Integer>();
                        countBySubcategoryByCategory.put(category, countBySubcategory);
                    }
                    
                    Integer count = countBySubcategory.get(subcategory);
                    if (count == null) {
                        Integer count1 = new Integer(1);
                        countBySubcategory.put(subcategory, count1);
                    } else {
                        count = new Integer(count.intValue()+1);
                        countBySubcategory.put(subcategory, count);
                    }
                }
            }
        }
        return countBySubcategoryByCategory;
	}

}
