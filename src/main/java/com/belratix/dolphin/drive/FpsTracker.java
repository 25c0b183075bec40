package com.belratix.dolphin.drive;

import android.util.Log;

/** Collects the frame rate sampled once a second and logs its average every minute. */
public class FpsTracker {
	public static final FpsTracker instance = new FpsTracker();

	private static final int SAMPLES_PER_REPORT = 60;

	private float sum;
	private int count;

	public synchronized void addSample(float fps) {
		sum += fps;
		count++;
		if (count >= SAMPLES_PER_REPORT) {
			Log.d("Storm8", "FpsTracker: average fps " + (sum / count) + " over " + count + " samples");
			sum = 0.0f;
			count = 0;
		}
	}
}
