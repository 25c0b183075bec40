/*
 * Callback given the name of a piece of game data after that data has been updated.
 */
package com.belratix.dolphin.controllers;

public interface PostGameDataUpdateDelegate {
	void gameDataDidUpdate(String updatedDataName);
}
