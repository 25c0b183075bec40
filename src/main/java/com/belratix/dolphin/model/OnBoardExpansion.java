package com.belratix.dolphin.model;

import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.DriveModel;

// The sign on the home board for the next expansion (or the one under construction).
public class OnBoardExpansion extends DriveModel {
	private static OnBoardExpansion instance = null;

	private Expansion expansion;
	private UserExpansion userExpansion;

	public static OnBoardExpansion instance() {
		if (instance == null) {
			instance = new OnBoardExpansion();
		}
		return instance;
	}

	// picks the expansion the sign stands for
	public void refresh() {
		Board board = GameContext.instance_2().board;
		userExpansion = board != null ? board.incompleteUserExpansion() : null;
		if (userExpansion != null) {
			expansion = userExpansion.expansion();
		} else {
			expansion = board != null ? board.nextExpansion() : null;
		}
		associatedViewDirty = true;
	}

	public void reset() {
		clearAssociatedView();
		expansion = null;
		userExpansion = null;
		refresh();
	}
}
