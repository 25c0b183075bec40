package com.belratix.dolphin.model;

// One rank of an Achievement: reached at threshold, with its rewards.
public class AchievementRank {
	public int rank;
	public int threshold;
	public int rewardCash;
	public int rewardExperience;
	public int rewardFavorPoints;
	public int rewardItemId;
}
