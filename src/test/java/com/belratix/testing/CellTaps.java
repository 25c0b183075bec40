package com.belratix.testing;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.CGPoint;

/**
 * Taps a cell of the board the way GameInputHandler hands a recognised tap on: the touch selects the cell,
 * then the selection helper gives the tap to the board's selection handler; the game loop then runs the
 * actions the tap queued.
 */
public class CellTaps {
	private CellTaps() {
	}

	public static Cell cellWithItem(int itemId) {
		for (Cell cell : Board.currentBoard().getCells()) {
			if (cell.itemId == itemId) {
				return cell;
			}
		}
		// Fails the test when the board has no cell with the item.
		throw new AssertionError("no item " + itemId + " on the board");
	}

	public static void tap(Cell cell) {
		// The cell must be selected before tappedCell runs. The screen point is the screen's
		// centre, not the cell's position.
		GameController.instance().setSelectedCell(cell);
		SelectionHelper.instance().tappedCell(cell, new CGPoint(GameSession.WIDTH / 2, GameSession.HEIGHT / 2));
		GameSession.idleUntil(GameSession::inputHandled, 10000);
	}
}
