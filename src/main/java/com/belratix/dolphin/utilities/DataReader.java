/*
 * Reads little-endian ints and floats, and newline-ended UTF-8 lines, from a DataInputStream.
 */
package com.belratix.dolphin.utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class DataReader {
	protected DataInputStream in;

	public DataReader(DataInputStream in) {
		this.in = in;
	}

	public int readInt() throws IOException {
		// data is stored little-endian
		return Integer.reverseBytes(in.readInt());
	}

	public float readFloat() throws IOException {
		// The float is rebuilt from the byte-swapped int bits.
		return Float.intBitsToFloat(readInt());
	}

	public String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		// EOF is thrown only when not one byte is left; a last line without a newline is still
		// returned.
		if (b == -1) {
			throw new EOFException();
		}
		while (b != -1 && b != '\n') {
			line.write(b);
			b = in.read();
		}
		String s = line.toString("UTF-8");
		// A trailing CR is dropped so CRLF lines read the same as LF lines.
		if (s.endsWith("\r")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
}
