package com.belratix.dolphin.model;

// One level of an item's mastery (gameData.itemMastery[itemId][level - 1]).
public class ItemMastery {
	public int masteryThreshold;
	public int rewardCash;
	public int rewardExperience;
	public int rewardFavorPoints;
	public int rewardItemId;
	public int rewardRecurringPercent;
}
