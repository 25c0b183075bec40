/*
 * Byte mask for a pixel buffer, with its size and dimensions. create keeps the existing array when
 * it is at least size bytes long.
 */
package com.belratix.dolphin.drive.images;

public class PixelBufferBitMask {
	public int size;
	public int width;
	public int height;
	public byte[] mask;

	public void create(int width, int height) {
		this.width = width;
		this.height = height;
		if (mask == null || mask.length < size) {
			mask = new byte[size];
		}
	}

	public void reset() {
		size = 0;
		width = 0;
		height = 0;
		mask = null;
	}

	public void set(PixelBufferBitMask other) {
		// A null argument leaves this mask unchanged.
		if (other == null) return;
		size = other.size;
		width = other.width;
		height = other.height;
		// The array is cloned, so the two masks do not share bytes.
		mask = other.mask == null ? null : other.mask.clone();
	}
}
