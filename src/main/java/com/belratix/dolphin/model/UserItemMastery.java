/*
 * Records a player's mastery level and progress on one item, and turns the levels reached into an
 * income multiplier.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;

import java.util.ArrayList;

public class UserItemMastery {
	public int itemId;
	public int masteryLevel;
	public int masteryProgress;

	// 1 plus the recurring bonus percents of the mastery levels the player has reached
	public static float incomeMultiplier(int itemId) {
		GameContext gc = GameContext.instance();
		float percent = 0;
		UserItemMastery userMastery = gc.userItemMastery().get(String.valueOf(itemId));
		ArrayList<ItemMastery> levels = gc.itemMastery != null ? gc.itemMastery.get(String.valueOf(itemId)) : null;
		if (userMastery != null && levels != null) {
			// Sums the percents of levels 0 to masteryLevel - 1; e.g. level 2 reached with
			// percents 5 and 10 gives 1.15, and no record gives 1.
			for (int i = 0; i < userMastery.masteryLevel && i < levels.size(); i++) {
				percent += levels.get(i).rewardRecurringPercent;
			}
		}
		return 1 + percent / 100.0f;
	}
}
