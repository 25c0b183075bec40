/*
 * Mastery threshold of an item and the rewards it pays.
 */
package com.belratix.dolphin.model;

public class ItemMastery {
	public int masteryThreshold;
	public int rewardCash;
	public int rewardExperience;
	public int rewardFavorPoints;
	public int rewardItemId;
	public int rewardRecurringPercent;
}
