package com.belratix.dolphin.view;

import java.util.Timer;

/** One frame of a MarketItemViewAnimated's sparkle animation, run on the UI thread by its timer. */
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
