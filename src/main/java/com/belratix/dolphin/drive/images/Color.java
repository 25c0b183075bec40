/*
 * RGBA colour whose channels are stored as shorts; the three-argument constructor makes it opaque
 * by setting alpha to 255.
 */
package com.belratix.dolphin.drive.images;

public class Color {
	public short r;
	public short g;
	public short b;
	public short a;

	public Color(int r, int g, int b) {
		this(r, g, b, 255);
	}

	public Color(int r, int g, int b, int a) {
		set(r, g, b, a);
	}

	public void set(int r, int g, int b, int a) {
		this.r = (short)r;
		this.g = (short)g;
		this.b = (short)b;
		this.a = (short)a;
	}

	public void set(Color c) {
		set(c.r, c.g, c.b, c.a);
	}

	/** The colour as an android.graphics.Color int. */
	public int toARGB() {
		// Each channel is masked to 8 bits and packed from the top byte down as alpha, red, green,
		// blue.
		return ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
	}
}
