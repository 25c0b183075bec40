package com.belratix.dolphin.model;

import com.belratix.base.StormHashMap;

// What the login brings besides the game state: the daily bonus and suggestions.
public class LoginInfo {
	public int bonusCash;
	public int baseBonusCash;
	public int dailyBonusCount;
	public boolean suggestsFertilizeAll;
	public StormHashMap dailyGiftSuggestion;
}
