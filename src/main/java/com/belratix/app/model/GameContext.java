package com.belratix.app.model;

import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.GameContextBase;

/**
 * Shared game state. instance() hands out one object made on first use, though the public
 * constructor still allows others.
 */
public class GameContext extends GameContextBase {
	private static GameContext instance = null;

	// created on first use: AppConfigBase.init asks for it before the application is set up
	public static GameContext instance() {
		if (instance == null) {
			instance = new GameContext();
		}
		return instance;
	}

	// the player starts on their own restaurant (Board.currentBoard() is then the gameData's board)
	public GameContext() {
		boardType = CurrentBoardType.Home;
	}
}
