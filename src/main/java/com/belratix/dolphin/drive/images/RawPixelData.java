/*
 * Pixels stored as 16-bit shorts or as four bytes each; when both arrays are set, the 32-bit one
 * counts.
 */
package com.belratix.dolphin.drive.images;

public class RawPixelData {
	public short[] pixel16Data;
	public byte[] pixel32Data;

	public boolean is32Bit() {
		return pixel32Data != null;
	}

	/** Number of pixels. */
	public int length() {
		if (pixel32Data != null) return pixel32Data.length / 4;
		if (pixel16Data != null) return pixel16Data.length;
		return 0;
	}
}
