package com.belratix.dolphin.drive;

/** Where a model's vertices sit in a TextureModelGroup's vertex array. */
public class MetaModelInfo {
	public int startIndex;
	public int numPoints;

	public void release() {
		startIndex = 0;
		numPoints = 0;
	}
}
