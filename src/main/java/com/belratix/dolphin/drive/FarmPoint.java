package com.belratix.dolphin.drive;

/** A cell of the board (column x, row y). */
public class FarmPoint {
	public int x;
	public int y;
}
