/*
 * Marks a run of points by start index and count; release sets both to zero.
 */
package com.belratix.dolphin.drive;

public class MetaModelInfo {
	public int startIndex;
	public int numPoints;

	public void release() {
		startIndex = 0;
		numPoints = 0;
	}
}
