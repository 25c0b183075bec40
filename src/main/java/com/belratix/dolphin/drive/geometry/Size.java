/*
 * Plain width and height pair, both public floats.
 */
package com.belratix.dolphin.drive.geometry;

public class Size {
	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
