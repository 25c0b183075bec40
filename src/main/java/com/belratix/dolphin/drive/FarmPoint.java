/*
 * A cell position on the farm grid as integer x and y; FarmPointUtil puts x on the board's x axis
 * and y on its z axis.
 */
package com.belratix.dolphin.drive;

public class FarmPoint {
	public int x;
	public int y;
}
