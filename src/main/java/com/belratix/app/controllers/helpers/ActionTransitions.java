/*
 * Finds the board cell at an action wrapper's target point, and decides whether the action can be
 * carried out there using the BoardManager check chosen by the action code. ActionQueue uses the
 * cell lookup on enqueue and the validity check before playing a sound. RestaurantSelectionHandler
 * refuses to queue actions that fail the check.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.InputHandling.SelectionManagerDelegate;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

public class ActionTransitions {

	public static Cell getTargetCellForWrapper(ActionWrapper wrapper) {
		Board board = Board.currentBoard();
		// Without a current board there is no cell, and the checks below treat that like empty
		// ground.
		if (board == null) {
			return null;
		}
		return board.getExactCell(wrapper.getTargetPoint());
	}

	public static boolean isValidAction(ActionWrapper wrapper) {
		BoardManager bm = BoardManager.instance();
		Vertex target = wrapper.getTargetPoint();
		Cell cell = getTargetCellForWrapper(wrapper);
		switch (wrapper.action) {
		// Actions 2 and 7 place an item: a ground tile only has to lie on the board, and a wall
		// item needs canPlaceOnWall for its rotation's wall type; anything else must either update
		// the tapped cell or fit as a new cell.
		case 2:
		case 7: {
			Item item = Item.loadById(wrapper.itemId);
			if (item == null) {
				return false;
			}
			if (item.isGroundTile()) {
				return Board.currentBoard().isOnBoard(target, item);
			}
			if (item.isWallTile() || item.isWallDecoration()) {
				return bm.canPlaceOnWall(target, wrapper.itemId, bm.wallTypeForItemRotation(wrapper.itemRotation));
			}
			if (cell != null && bm.canUpdateCell(cell, wrapper.itemId)) {
				return true;
			}
			return bm.canAddCell(target, wrapper.itemId);
		}
		case 10:
			return bm.canUnstore(target, wrapper.itemId);
		case 5:
			return cell != null && bm.canStartContractCell(cell, wrapper.itemId);
		// Allowed only on a stove with a dish whose state is below the stage count: state 1 of 3
		// stages passes, state 3 fails.
		case 6: {
			if (cell == null || !cell.isFactoryWithContract()) {
				return false;
			}
			List<StormHashMap> stages = cell.getSecondaryItem().preparationStages;
			return stages != null && cell.getState() < stages.size();
		}
		case 3:
			if (cell == null) {
				return false;
			}
			// The harvest check depends on the item: stoves use the contract check, other items
			// the plain one.
			return cell.getItem().isFactory() ? bm.canHarvestContractCell(cell) : bm.canHarvestCell(cell);
		case 8:
			// On empty ground, action 8 checks whether item 2 could be added there; on a cell, it
			// checks clearing the contract.
			return cell == null ? bm.canAddCell(target, 2) : bm.canClearContractCell(cell);
		case 11:
			return cell != null && bm.canFertilizeCell(cell);
		case 12:
			return cell != null && bm.canWaterCell(cell);
		// Unknown action codes are never valid.
		default:
			return false;
		}
	}

	public static void playActionSound(ActionWrapper wrapper) {
		SelectionManagerDelegate delegate = SelectionHelper.instance().managerDelegate;
		if (delegate != null) {
			delegate.playActionSound(wrapper);
		}
	}
}
