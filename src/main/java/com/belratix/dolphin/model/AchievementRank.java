/*
 * One achievement rank: its threshold and the rewards it grants.
 */
package com.belratix.dolphin.model;

public class AchievementRank {
	public int rank;
	public int threshold;
	public int rewardCash;
	public int rewardExperience;
	public int rewardFavorPoints;
	public int rewardItemId;
}
