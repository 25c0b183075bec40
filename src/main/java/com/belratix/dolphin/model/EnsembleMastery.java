package com.belratix.dolphin.model;

// One mastery level of an Ensemble: reached after masteryThreshold redemptions, with its rewards.
public class EnsembleMastery {
	public int ensembleId;
	public int masteryLevel;
	public int masteryThreshold;
	public int rewardCash;
	public int rewardExperience;
	public int rewardFP;
	public int rewardItemId;
}
