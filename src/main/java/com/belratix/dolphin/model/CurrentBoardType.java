package com.belratix.dolphin.model;

// Which board the player is looking at: the own one or a neighbor's (areas and arenas belong to other game types).
public enum CurrentBoardType {
	Home,
	Foreign,
	RpgArea,
	Arena,
	Rival
}
