package com.belratix.dolphin.model;

import com.belratix.app.model.Board;

public class OnBoardBlockExpansion {
	private static OnBoardBlockExpansion instance = null;

	public static OnBoardBlockExpansion instance() {
		if (instance == null) {
			instance = new OnBoardBlockExpansion();
		}
		return instance;
	}

	// true while a bought expansion is still being built
	public boolean shouldShowConstruction() {
		Board board = Board.currentBoard();
		return board != null && board.incompleteUserExpansion() != null;
	}

	// marks the board changed once the construction has matured; returns whether one is still under way
	public boolean complete() {
		Board board = Board.currentBoard();
		if (board == null) {
			return false;
		}
		board.userExpansionsChanged = true;
		return board.incompleteUserExpansion() != null;
	}

	// shows the sign of the next expansion the player can buy
	public void expand() {
		OnBoardExpansion.instance().refresh();
	}
}
