/*
 * Turns a tap on a real cell into a queued watering action (code 12), when both the tutorial and
 * BoardManager's canWaterCell allow it. Phantom cells and empty ground are ignored.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.geometry.CGPoint;

public class RestaurantForeignSelectionHandler implements SelectionHandlerDelegate {
	private static RestaurantForeignSelectionHandler instance = null;

	public static RestaurantForeignSelectionHandler instance() {
		if (instance == null) {
			instance = new RestaurantForeignSelectionHandler();
		}
		return instance;
	}

	protected RestaurantForeignSelectionHandler() {
	}

	@Override
	public void tappedCell(Cell cell, CGPoint point) {
		if (cell == null || cell.phantom) {
			return;
		}
		// The tutorial is told of the tap even when watering is then refused.
		TutorialParser.instance().tappedOnCell(cell);
		if (!TutorialParser.instance().waterAllowedForCell(cell)) {
			return;
		}
		if (BoardManager.instance().canWaterCell(cell)) {
			ActionWrapper wrapper = ActionWrapper.wrapperWithAction(12, cell.getPoint(), cell.itemId);
			ActionQueue.instance().enqueueWrapper(wrapper);
			// In the tutorial the sound is played here, because ActionQueue.perform skips it then.
			if (TutorialParser.instance().isUserInTutorial()) {
				ActionTransitions.playActionSound(wrapper);
			}
		}
	}
}
