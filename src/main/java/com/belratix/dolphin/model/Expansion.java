/*
 * A board expansion's area, costs and requirements. rect turns x, z, width and height into a Rect,
 * with z as its y.
 */
package com.belratix.dolphin.model;

import com.belratix.dolphin.drive.geometry.Rect;

public class Expansion {
	public int id;
	public int x;
	public int z;
	public int width;
	public int height;
	public int cost;
	public int favorCost;
	public int fertilizeCost;
	public int groupSize;
	public int maturity;
	public int minLevel;
	public int numPermits;

	public Rect rect() {
		return new Rect(x, z, width, height);
	}
}
