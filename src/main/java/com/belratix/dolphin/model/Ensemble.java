/*
 * An ensemble definition with its items, quantities, masteries and rewards, plus lookups by
 * mastery level and by id over the game context's ensembles.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;

import java.util.ArrayList;

public class Ensemble {
	public int id;
	public String name;
	public ArrayList<Object> items;
	public ArrayList<Integer> quantities;
	public ArrayList<EnsembleMastery> masteries;
	public int rewardCash;
	public int rewardExperience;
	public int rewardFp;
	public int rewardItemId;

	public boolean containsItem(int itemId) {
		// contains autoboxes itemId, so only Integer elements with the same value match.
		return items != null && items.contains(itemId);
	}

	public EnsembleMastery getMasteryAtLevel(int level) {
		if (masteries != null) {
			// If levels repeat, the first mastery in list order is returned.
			for (EnsembleMastery mastery : masteries) {
				if (mastery.masteryLevel == level) {
					return mastery;
				}
			}
		}
		return null;
	}

	public EnsembleMastery getMasteryAtMaxLevel() {
		EnsembleMastery max = null;
		if (masteries != null) {
			for (EnsembleMastery mastery : masteries) {
				// Strict greater-than keeps the earliest of several masteries with the top level.
				if (max == null || mastery.masteryLevel > max.masteryLevel) {
					max = mastery;
				}
			}
		}
		return max;
	}


	/**
	 * Returns null when no ensembles are loaded or none has this id.
	 */
	public static Ensemble loadById(int id) {
		ArrayList<Ensemble> ensembles = GameContext.instance().ensembles;
		if (ensembles != null) {
			for (Ensemble ensemble : ensembles) {
				if (ensemble.id == id) {
					return ensemble;
				}
			}
		}
		return null;
	}
}
