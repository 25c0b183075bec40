package com.belratix.dolphin.drive.geometry;

public class Rect {
	public float x;
	public float y;
	public float width;
	public float height;

	public Rect() {
	}

	public Rect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Whether the point lies in the rectangle (left and top edges included, right and bottom excluded). */
	public boolean contains(CGPoint p) {
		return p.x >= x && p.x < x + width && p.y >= y && p.y < y + height;
	}

	public void set(Rect r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}
}
