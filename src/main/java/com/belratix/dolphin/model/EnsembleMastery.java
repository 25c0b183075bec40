/*
 * Mastery level of one ensemble, with its threshold and its rewards.
 */
package com.belratix.dolphin.model;

public class EnsembleMastery {
	public int ensembleId;
	public int masteryLevel;
	public int masteryThreshold;
	public int rewardCash;
	public int rewardExperience;
	public int rewardFP;
	public int rewardItemId;
}
