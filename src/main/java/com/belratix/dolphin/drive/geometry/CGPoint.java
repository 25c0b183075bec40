/*
 * Mutable 2D float point. equals compares the coordinates exactly with ==, and hashCode combines
 * the raw float bit patterns of x and y.
 */
package com.belratix.dolphin.drive.geometry;

public class CGPoint {
	public float x;
	public float y;

	public CGPoint() {
	}

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public CGPoint(CGPoint p) {
		this(p.x, p.y);
	}

	public void set(CGPoint p) {
		x = p.x;
		y = p.y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CGPoint)) return false;
		CGPoint p = (CGPoint)o;
		return x == p.x && y == p.y;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
	}
}
