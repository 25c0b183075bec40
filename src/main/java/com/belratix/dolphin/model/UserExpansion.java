/*
 * Records an expansion under construction by id and the game time when it matures, and judges its
 * progress against GameContext's clock.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;

public class UserExpansion {
	public int expansionId;
	public int matureTime;

	public static UserExpansion userExpansion(int expansionId, int matureTime) {
		UserExpansion ue = new UserExpansion();
		ue.expansionId = expansionId;
		ue.matureTime = matureTime;
		return ue;
	}

	public Expansion expansion() {
		return GameContext.instance().expansions != null ? (Expansion) GameContext.instance().expansions.get(String.valueOf(expansionId)) : null;
	}

	public int secondsToMaturity() {
		// Turns negative once the maturity time has passed, e.g. matureTime 500 at now 520 gives
		// -20, which isComplete treats as done.
		return matureTime - GameContext.instance().now();
	}

	public boolean isComplete() {
		return secondsToMaturity() <= 0;
	}

	public boolean canFertilize() {
		return !isComplete();
	}

	// fertilizing finishes the construction at once
	public void fertilize() {
		matureTime = GameContext.instance().now();
	}
}
