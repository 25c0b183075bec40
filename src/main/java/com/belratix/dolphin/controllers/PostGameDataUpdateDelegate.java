package com.belratix.dolphin.controllers;

/**
 * Told by GameControllerBase.postUpdateGameData when the server's game data
 * brought a new value for a key it registered for (registerPostGameDataUpdateDelegate).
 */
public interface PostGameDataUpdateDelegate {
	void gameDataDidUpdate(String updatedDataName);
}
