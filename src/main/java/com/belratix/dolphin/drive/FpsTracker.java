package com.belratix.dolphin.drive;

/** Collects the frame rate sampled once a second and logs its average every minute. */
public class FpsTracker {
	public static final FpsTracker instance = new FpsTracker();

	public void addSample(float fps) {
	}
}
