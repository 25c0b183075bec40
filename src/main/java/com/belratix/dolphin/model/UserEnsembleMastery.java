package com.belratix.dolphin.model;

// The player's mastery of an Ensemble (gameData.userEnsembleMastery).
public class UserEnsembleMastery {
	public int ensembleId;
	public int masteryLevel;
	public int masteryProgress;
}
