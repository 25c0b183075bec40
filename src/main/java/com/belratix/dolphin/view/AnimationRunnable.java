/*
 * Runnable that makes one call to MarketItemViewAnimated.animation with the given Timer.
 */
package com.belratix.dolphin.view;

import java.util.Timer;

class AnimationRunnable implements Runnable {
	private final Timer timer;
	private final MarketItemViewAnimated view;

	AnimationRunnable(Timer timer, MarketItemViewAnimated view) {
		this.timer = timer;
		this.view = view;
	}

	public void run() {
		view.animation(timer);
	}
}
