/*
 * One shared instance through which frame-rate samples are reported with addSample.
 */
package com.belratix.dolphin.drive;

public class FpsTracker {
	public static final FpsTracker instance = new FpsTracker();

	public void addSample(float fps) {
	}
}
