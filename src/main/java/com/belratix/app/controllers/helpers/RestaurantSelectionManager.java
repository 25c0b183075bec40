/*
 * Turns a player's board action, carried in an ActionWrapper, into game effects: it picks the
 * sound for an action, chooses which selection handler reads input, and applies the action to the
 * board. performAction first records the user's cash, favor and display experience. It then lets
 * BoardManager, GroundFeatureManager or WallFeatureManager change the board, and shows the
 * resulting differences as a floating label at the target point. Both playActionSound and
 * performAction branch on the same wrapper.action codes. One lazily created instance is shared
 * through instance().
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.GroundFeatureManager;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionManagerDelegate;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.WallFeatureManager;

import java.util.ArrayList;
import java.util.List;

public class RestaurantSelectionManager implements SelectionManagerDelegate {
	private static RestaurantSelectionManager instance = null;			
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static RestaurantSelectionManager instance() {
		if(instance == null){
			instance = new RestaurantSelectionManager();
		}
		return instance;
	}	


	@Override
	public void playActionSound(ActionWrapper wrapper) {
		// Nothing plays when the id loads no item, and a code with no case below also plays
		// nothing.
		Item item = Item.loadById(wrapper.itemId);
		if (item != null){
			String soundName = null;
			
			switch (wrapper.action) {
			case 2:
			case 7:
				// Codes 2 and 7 share the case label, then split again on the code to pick their
				// sound.
				if (wrapper.action == 2) {
					AppBase.instance().playSound("plant_crop");
				} else {
					AppBase.instance().playSound("plant_decoration");
				}
				break;
			case 5:			
				Cell boardCell = ActionTransitions.getTargetCellForWrapper(wrapper);
				if (boardCell != null){
					int subcategory = boardCell.getItem().subcategory;					
					// This just depends on items having stove_cook<1|2|3>
					if (subcategory < 1 || subcategory > 3)
						subcategory = 1;
					// Worked example: subcategory 2 gives stove_cook2, while 0 or 4 falls back to
					// stove_cook1.
					soundName = "stove_cook" + subcategory;
					AppBase.instance().playSound(soundName);
				}
				break;
			case 6:
				Cell boardCell2 = ActionTransitions.getTargetCellForWrapper(wrapper);
				if (boardCell2 != null){
					ArrayList<StormHashMap> prepreStages = boardCell2.getSecondaryItem().preparationStages;
					// A missing stage list counts as zero stages, so any state above 0 takes the
					// post sound.
					int nStages = (prepreStages == null) ? 0 : prepreStages.size();
					if (boardCell2.getState() <= nStages){
						// Only under BAKERY_STORY does the pre sound carry a subcategory suffix,
						// clamped to 1..3 the same way as code 5.
						if (AppBase.BAKERY_STORY()){												
							int subcategory = boardCell2.getItem().subcategory;
							if (subcategory < 1 || subcategory > 3)
								subcategory = 1;			
							soundName = "stove_prepare_pre" + subcategory;
							AppBase.instance().playSound(soundName);
						}
						else {
							soundName = "stove_prepare_pre";
							AppBase.instance().playSound(soundName);
						}
					} else {
						soundName = "stove_prepare_post";
						AppBase.instance().playSound(soundName);
					}
				}
				break;
			case 12:
				soundName = "water_crop";
				AppBase.instance().playSound(soundName);
				break;
			case 11:
				soundName = "fertilize_crop";
				AppBase.instance().playSound(soundName);
				break;
			case 8:
				soundName = "plow_land";
				AppBase.instance().playSound(soundName);
				break;
			}
		}


	}

	@Override
	public SelectionHandlerDelegate selectionHandler(){
		// Returns null while the current activity is a ScreenShotActivity; otherwise a foreign
		// board gets the foreign handler and the user's own board gets the normal one.
		if (AppBase.instance().currentActivity() instanceof ScreenShotActivity){
			return null;
		}
		else {
			return GameContext.instance().isCurrentBoardForeign() ? RestaurantForeignSelectionHandler.instance() : RestaurantSelectionHandler.instance();
		}
	}

	@Override
	public void performAction(ActionWrapper wrapper){
		GameContext gc = GameContext.instance();
		Vertex target = wrapper.getTargetPoint();
		Cell boardCell = ActionTransitions.getTargetCellForWrapper(wrapper);
		Cell refreshCell = null;
		UserInfo ui = GameContext.instance().userInfo;
		// These values are recorded before the action runs, so the labels below show differences:
		// cash 500 before and 450 after shows -50.
		long cashBefore = ui.cash;
		int displayExpBefore = ui.displayExperience;
		long favorBefore = ui.favorAmount;
		// An invalid action skips the switch, but the target cell's view is still refreshed at the
		// end.
		if (ActionTransitions.isValidAction(wrapper)){
			Item item = Item.loadById(wrapper.itemId);	
			UserInfo userInfo = gc.userInfo;
			switch (wrapper.action){
			case 2:
			case 7:
				// An existing cell is updated in place unless ground tiles or wall items are being
				// placed; otherwise the item type chooses among ground, wall, or a new cell at the
				// target.
				if (boardCell != null && !CallCenter.getGameActivity().isPlacingGroundTile() && !CallCenter.getGameActivity().isPlacingWallItems()){				
					if (BoardManager.instance().updateCell(boardCell, wrapper.itemId)){
						refreshCell = boardCell; 
					}
				}
				else if (item.isGroundTile()){
					GroundFeatureManager.instance().replaceGround(wrapper.itemId, target);	
					CallCenter.getGameActivity().marketTabView.updateItemViews();
				}
				else if (item.isWallTile() || item.isWallDecoration()) {
					// A positive x picks the x wall, then a positive z picks the z wall; with both
					// at or below zero, rotation 0 picks x and any other rotation picks z.
					if (target.x > 0) {
						WallFeatureManager.instance().replaceWallWithItemIdAtX(wrapper.itemId, (int)target.x);	
					} 
					else if (target.z > 0) {
						WallFeatureManager.instance().replaceWallWithItemIdAtZ(wrapper.itemId, (int)target.z);						
					}					
					else if (wrapper.itemRotation == 0) {
						WallFeatureManager.instance().replaceWallWithItemIdAtX(wrapper.itemId, (int)target.x);
					}
					else {
						WallFeatureManager.instance().replaceWallWithItemIdAtZ(wrapper.itemId, (int)target.z);
					}												
					CallCenter.getGameActivity().marketTabView.updateItemViews();
				}
				else {
					if (BoardManager.instance().addCell(target, wrapper.itemId) != null){
						// The target cell is looked up again after addCell, so the refresh uses
						// the cell now present at the target.
						refreshCell = ActionTransitions.getTargetCellForWrapper(wrapper); 
					}
				}
				// value/icon pairs for the floating label
				List<Long> placeAnimationData = new ArrayList<Long>();
				// Any amount the placement left unchanged appears as a zero delta.
				placeAnimationData.add(new Long(ui.cash - cashBefore));
				placeAnimationData.add(new Long(R.drawable.coins_small));
				placeAnimationData.add(new Long(ui.favorAmount - favorBefore));
				placeAnimationData.add(new Long(R.drawable.gem_small));
				placeAnimationData.add(new Long(ui.displayExperience - displayExpBefore));
				placeAnimationData.add(new Long(R.drawable.exp_small));
				// Mastery points are added only for code 2, at or above the mastery level, and
				// only for items that have mastery.
				if (wrapper.action == 2 && userInfo.getLevel() >= gc.appConstants.minimumLevelForItemMastery && item.hasItemMastery()){
					placeAnimationData.add(new Long(gc.appConstants.masteryPointsForPlantingItem));
					placeAnimationData.add(new Long(R.drawable.mastery_small));
				}
				CallCenter.getGameActivity().showAnimatedLabel(placeAnimationData, target);
				// While the market tab is visible, it is put back into market mode and all of its
				// tabs are shown again.
				if (CallCenter.getGameActivity().marketTabVisible()){
					CallCenter.getGameActivity().setMarketTabMode();
					CallCenter.getGameActivity().showAllMarketTabs();
				}
				break;
			case 10:
				// The plant_decoration sound and the refresh happen only when unstore returns a
				// cell.
				if (BoardManager.instance().unstore(target, wrapper.itemId) != null){
					refreshCell = ActionTransitions.getTargetCellForWrapper(wrapper);
					AppBase.instance().playSound("plant_decoration");
				}
				break;
			case 5: // contract
				if (boardCell != null) {
					item = Item.loadById(wrapper.itemId);					
					if (BoardManager.instance().startContractCell(boardCell, item.id)){
						refreshCell = boardCell;
						// When the cell has pre-preparation stages, it stays selected and the
						// confirm model attaches to it with suggested mode 5; otherwise the
						// selection is cleared.
						if (boardCell.numberOfPrePrepStages() > 0){
							GameController.instance().setSelectedCell(boardCell);
							ConfirmModel.instance().setAttachedCell(boardCell);	
							ConfirmModel.instance().setSuggestedMode(5); 
						}
						else {
							GameController.instance().setSelectedCell(null);
						}
						List<Long> animationData = new ArrayList<Long>();
						// The cost is shown negated, so an item costing 30 shows -30 coins; this
						// label uses item.cost rather than a measured delta.
						animationData.add(new Long(-item.cost));
						animationData.add(new Long(R.drawable.coins_small));					
						
						if (userInfo.getLevel() >= gc.appConstants.minimumLevelForItemMastery && item.hasItemMastery()){
							animationData.add(new Long(gc.appConstants.masteryPointsForPlantingItem));
							animationData.add(new Long(R.drawable.mastery_small));
						}
						CallCenter.getGameActivity().showAnimatedLabel(animationData, target);				
					}
				}
				break;
			case 6: // contract
				// Requires a secondary item with a non-zero id before any preparation is
				// attempted.
				if (boardCell != null && boardCell.getSecondaryItem().id != 0){		
					List<StormHashMap> prepreStages = boardCell.getSecondaryItem().preparationStages;					
					UserInfo ui2 = gc.userInfo;
					// The level is read before preparing, so the mastery choice below uses the
					// level the user had before this step's experience.
					int levelBefore = ui2.getLevel();
					if (BoardManager.instance().prepareContractCell(boardCell)){
						// Mode 3 is suggested once the state equals the stage count and the cell
						// is fully complete, for example 2 stages, state 2, percentCompleted 1.0.
						if (boardCell.getState() == prepreStages.size() && boardCell.percentCompleted() == 1f){
							ConfirmModel.instance().setSuggestedMode(3);
						}
						else if (boardCell.numberOfPrePrepStages() == boardCell.getState()){
							ConfirmModel.instance().removeSuggestion();
							CallCenter.getGameActivity().setMode(0);
						}
						int expGained = ui.displayExperience - displayExpBefore;
						AppConstants appConstants = gc.appConstants;
						List<Long> animationData2 = new ArrayList<Long>();
						if (levelBefore < appConstants.minimumLevelForItemMastery){ // below the mastery level before preparing
							animationData2.add(new Long(expGained));		
							animationData2.add(new Long(R.drawable.exp_small));
						}
						else { // already has mastery
							animationData2.add(new Long(appConstants.masteryPointsForPlantingItem));
							animationData2.add(new Long(R.drawable.mastery_small));
							animationData2.add(new Long(expGained));		
							animationData2.add(new Long(R.drawable.exp_small));
						}
						CallCenter.getGameActivity().showAnimatedLabel(animationData2, target);
					}
				}
				break;
			case 8: // restaurant
				String soundName = null;
				// Set only when a cell was cleared or added; it gates the deselect, the refresh
				// and the label.
				boolean shouldCallHideTapActions = false;
				if (boardCell != null){
					if (BoardManager.instance().clearContractCell(boardCell)){
						shouldCallHideTapActions = true;
						soundName = "stove_clean";
					}					
				}
				else if (BoardManager.instance().addCell(target, 2) != null){
					shouldCallHideTapActions = true;
					soundName = "stove_clean";
				}
				if (shouldCallHideTapActions){
					GameController.instance().setSelectedCell(null);
					refreshCell = ActionTransitions.getTargetCellForWrapper(wrapper);
					CallCenter.getGameActivity().showAnimatedLabel(gc.userInfo.cash - cashBefore, 0, gc.userInfo.displayExperience - displayExpBefore, 0, target);
				}
				if (soundName != null){
					// The sound goes through a GameLoopTimerSelector named stove_clean_sound
					// rather than playing at once; soundName only decides whether that timer is
					// scheduled.
					GameLoopTimerSelector glt = new GameLoopTimerSelector("stove_clean_sound", new Runnable(){
						@Override
						public void run() {
							AppBase.instance().playSound("stove_clean");
						}
					}, 0.5, 0, true);
					GameController.instance().addGameLoopTimerSelector(glt);
				}
				break;
			case 3: // restaurant
				boolean successful;
				int selectedItemId;
				// Factory cells harvest their secondary item through harvestContractCell, and
				// other cells harvest their own item; the chosen id feeds the harvest animation
				// data.
				if (boardCell.getItem().isFactory()){
					selectedItemId = boardCell.secondaryItemId;
					successful = BoardManager.instance().harvestContractCell(boardCell);						
				}
				else {
					selectedItemId = boardCell.itemId;
					successful = BoardManager.instance().harvestCell(boardCell);
				}
				if (successful){
					GameController.instance().setSelectedCell(null);
					List<Long> animationData3 = BoardManager.setupHarvestAnimationData(selectedItemId, gc.userInfo.cash - cashBefore, gc.userInfo.displayExperience - displayExpBefore, userInfo.getLevel(), gc.appConstants.masteryPointsForHarvestingItem);
					CallCenter.getGameActivity().showAnimatedLabel(animationData3, target);
					refreshCell = ActionTransitions.getTargetCellForWrapper(wrapper);				
					// Factory cells schedule the serve sound on a game loop timer; other cells
					// play the cash sound at once.
					if (boardCell.getItem().isFactory()){					
						GameLoopTimerSelector glt = new GameLoopTimerSelector("stove_serve_sound", new Runnable(){
							@Override
							public void run() {
								AppBase.instance().playSound("stove_serve");
							}
						}, 0.5, 0, true);
						GameController.instance().addGameLoopTimerSelector(glt);
					}
					else {
						AppBase.instance().playSound("cash");
					}
				}
				break;
			case 12:				
			{
				if (boardCell != null){
					if (BoardManager.instance().waterCell(boardCell)){				
						// After a successful watering, the watering label and the karma bar are
						// updated and the selection is cleared.
						CallCenter.getGameActivity().updateWateringLabel();
						CallCenter.getGameActivity().updateKarmaBar();
						GameController.instance().setSelectedCell(null);
					}
				}					
				break;
			}
			case 11:
			{									
				if (boardCell != null){
					// The cost is read before fertilizing and shown negated, so a cost of 5 shows
					// -5.
					int fertilizeCost = boardCell.getFertilizeCost();					
					if (BoardManager.instance().fertilizeCell(boardCell)){									
						CallCenter.getGameActivity().showAnimatedLabel(0, -fertilizeCost, 0, 0, target);
					}
				}					
				break;
			}
			default:
				// Unknown codes leave nothing extra to refresh; only the original target cell is
				// redrawn.
				refreshCell = null;
			}
			// The tutorial UI is updated after any valid action while the user is in the tutorial.
			if(TutorialParser.instance().isUserInTutorial()){
				TutorialParser.instance().updateTutorialUI();
					
			}
		}
		
		// Both the refreshed cell and the original target cell redraw, so when they are the same
		// cell it refreshes twice.
		if (refreshCell != null)
			refreshCell.refreshView();
		if (boardCell != null)
			boardCell.refreshView();
	}	

}
