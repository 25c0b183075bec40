/*
 * Bonus cash, daily bonus count and suggestions that belong to a login.
 */
package com.belratix.dolphin.model;

import com.belratix.base.StormHashMap;

public class LoginInfo {
	public int bonusCash;
	public int baseBonusCash;
	public int dailyBonusCount;
	public boolean suggestsFertilizeAll;
	public StormHashMap dailyGiftSuggestion;
}
