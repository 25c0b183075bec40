/*
 * Plain record of a user's mastery level and progress for one ensemble.
 */
package com.belratix.dolphin.model;

public class UserEnsembleMastery {
	public int ensembleId;
	public int masteryLevel;
	public int masteryProgress;
}
