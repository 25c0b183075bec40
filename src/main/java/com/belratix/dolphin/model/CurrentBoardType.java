/*
 * Kinds of board the player can currently be on.
 */
package com.belratix.dolphin.model;

public enum CurrentBoardType {
	Home,
	Foreign,
	RpgArea,
	Arena,
	Rival
}
