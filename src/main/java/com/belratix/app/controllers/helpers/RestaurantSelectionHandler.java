/*
 * Turns a tap on the player's board into a queued action or a menu, depending on GameActivity's
 * current mode and what was tapped. tappedCell resolves a grid-snapped target, lets the tutorial
 * veto it, and handles the mode-specific taps. Other modes fall through to expansions on empty
 * ground, or to tappedCellInNormalMode, which picks the action a cell's item calls for. Every
 * action queued here goes through enqueue, which drops invalid ones via
 * ActionTransitions.isValidAction.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.OnBoardExpansionDialogView;

import java.util.List;

public class RestaurantSelectionHandler implements SelectionHandlerDelegate {
	private static RestaurantSelectionHandler instance = null;

	public static RestaurantSelectionHandler instance() {
		if (instance == null) {
			instance = new RestaurantSelectionHandler();
		}
		return instance;
	}

	protected RestaurantSelectionHandler() {
	}

	@Override
	public void tappedCell(Cell cell, CGPoint point) {
		GameActivity gvc = CallCenter.getGameActivity();
		TutorialParser tutorial = TutorialParser.instance();

		// Phantom cells are handled before the tutorial check, so placing the cursor's item is not
		// restricted by clickAllowedForPoint.
		if (cell != null && cell.phantom) {
			placeCursorCell(cell);
			return;
		}

		Vertex target;
		if (cell != null) {
			target = cell.getPoint();
		} else {
			// Empty ground has no cell, so the screen point is turned into a world point and
			// snapped to the grid.
			target = DriveEngine.currentScene.worldPointFromScreenPoint(point);
			target.snapToGrid();
		}
		if (tutorial.isUserInTutorial() && !tutorial.clickAllowedForPoint(target)) {
			return;
		}

		// Modes not listed here, and mode 6 taps on a cell that can't be updated, go on to the
		// normal handling below.
		switch (gvc.mode) {
		case 6:
			if (cell == null || BoardManager.instance().canUpdateCell(cell, gvc.currentItemId)) {
				if (gvc.currentItemId > 0) {
					enqueue(ActionWrapper.wrapperWithAction(7, target, gvc.currentItemId));
				} else {
					// no item picked yet: open the market and place where tapped once one is
					SelectionHelper.instance().setMarketReplayTouch(point);
					gvc.showCategory(null);
				}
				return;
			}
			break;
		case 9:
			if (cell == null) {
				// In mode 9 only empty ground takes the item, as action 10 (checked by
				// canUnstore); taps on cells do nothing.
				enqueue(ActionWrapper.wrapperWithAction(10, target, gvc.currentItemId));
			}
			return;
		// Mode 8 sells the tapped cell, and mode 10 ignores every tap.
		case 8:
			if (cell != null) {
				gvc.sellCell(cell);
			}
			return;
		case 10:
			return;
		case 11:
			if (cell != null) {
				// Action 11 is checked by ActionTransitions with canFertilizeCell.
				enqueue(ActionWrapper.wrapperWithAction(11, target, gvc.currentItemId));
			}
			return;
		}

		if (cell == null) {
			int[] expansions = OnBoardExpansion.instance().expansionsAtScreenPoint(point);
			if (expansions != null) {
				// A non-null result's first two values are passed on to the expansion dialog.
				OnBoardExpansionDialogView.viewWithExpansion(gvc, expansions[0], expansions[1]).show();
				return;
			}
			tutorial.tappedOnEmptyLand(target);
			return;
		}
		tutorial.tappedOnCell(cell);
		tappedCellInNormalMode(cell, target);
	}

	protected void tappedCellInNormalMode(Cell cell, Vertex target) {
		GameActivity gvc = CallCenter.getGameActivity();
		// Pending construction or build menus take the tap before anything else.
		if (gvc.showConstructableActionsIfNeeded(cell) || gvc.showBuildActionsIfNeeded(cell)) {
			return;
		}
		Item item = cell.getItem();
		if (item.isFactory()) {
			if (cell.secondaryItemId <= 0) {
				// an empty stove: pick a dish
				GameController.instance().setSelectedCell(cell);
				// The market opens only if GameController kept this stove as the selected cell.
				if (GameController.instance().selectedCell == cell) {
					gvc.showMarketFromPlowed();
				}
				return;
			}
			List<StormHashMap> stages = cell.getSecondaryItem().preparationStages;
			// A dish with preparation stages left gets action 6: state 0 of 2 stages queues action
			// 6 with the dish id.
			if (stages != null && cell.getState() < stages.size()) {
				enqueue(ActionWrapper.wrapperWithAction(6, target, cell.secondaryItemId));
			} else if (!cell.isDead() && cell.canHarvestContract()) {
				enqueue(ActionWrapper.wrapperWithAction(3, target, cell.secondaryItemId));
			} else {
				// still cooking (finish now) or spoiled
				gvc.showContractActions(cell);
			}
		} else if (item.isCounter()) {
			gvc.showContractActions(cell);
		} else if (cell.canHarvest()) {
			enqueue(ActionWrapper.wrapperWithAction(3, target, cell.itemId));
		}
	}

	/** the item hanging on the cursor (dragged from the market or taken from storage) is put down */
	protected void placeCursorCell(Cell cell) {
		GameActivity gvc = CallCenter.getGameActivity();
		// The action code follows the mode: 10 in mode 9 (checked by canUnstore), otherwise 7.
		ActionWrapper wrapper = ActionWrapper.wrapperWithAction(gvc.mode == 9 ? 10 : 7, cell.getPoint(), cell.itemId);
		if (cell.associatedView() instanceof GroundAndWallDriveStar) {
			// isValidAction uses this rotation to pick the wall type for wall items.
			wrapper.itemRotation = ((GroundAndWallDriveStar)cell.associatedView()).getItemOrientation();
		}
		// If the placement is invalid, the cell stays on the cursor and the suggestion stays
		// shown.
		if (enqueue(wrapper)) {
			Cursor.instance().setAttachedCell(null);
			ConfirmModel.instance().removeSuggestion();
		}
	}

	protected boolean enqueue(ActionWrapper wrapper) {
		if (!ActionTransitions.isValidAction(wrapper)) {
			return false;
		}
		ActionQueue.instance().enqueueWrapper(wrapper);
		// The sound is played here only in the tutorial, since ActionQueue.perform plays it
		// outside the tutorial.
		if (TutorialParser.instance().isUserInTutorial()) {
			ActionTransitions.playActionSound(wrapper);
		}
		return true;
	}
}
