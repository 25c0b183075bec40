/*
 * Timer polled by the game loop: fireIfReady() runs the runnable once wall-clock time reaches the
 * next fire time, which starts at creation plus the delay in seconds. A repeating timer
 * reschedules itself on each firing; a one-shot timer marks itself invalid before running.
 */
package com.belratix.base.controllers.helpers;

public class GameLoopTimerSelector {
	public String name;
	public boolean isValid;

	private final Runnable runnable;
	private final long intervalMillis;
	private final boolean repeats;
	private long nextFireTime;

	public GameLoopTimerSelector(String name, Runnable runnable, double delay, double interval, boolean repeat) {
		this.name = name;
		this.runnable = runnable;
		this.intervalMillis = (long) (interval * 1000);
		// An interval under one millisecond makes the timer one-shot; for example, 0.0005 seconds
		// becomes 0 ms.
		this.repeats = repeat && intervalMillis > 0;
		this.nextFireTime = System.currentTimeMillis() + (long) (delay * 1000);
		this.isValid = true;
	}

	public static GameLoopTimerSelector timerSelector(String name, Runnable runnable, double delay, double interval, boolean repeat) {
		return new GameLoopTimerSelector(name, runnable, delay, interval, repeat);
	}

	public void fireIfReady() {
		if (isValid && System.currentTimeMillis() >= nextFireTime) {
			fire();
		}
	}

	public void fire() {
		if (repeats) {
			// The next time counts from now, not from the missed due time, so late polls push
			// later firings back.
			nextFireTime = System.currentTimeMillis() + intervalMillis;
		} else {
			isValid = false;
		}
		runnable.run();
	}
}
