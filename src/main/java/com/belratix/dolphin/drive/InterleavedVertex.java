package com.belratix.dolphin.drive;

/** One vertex of a model: position, texture coordinates and colour (0-255). */
public class InterleavedVertex {
	public float x;
	public float y;
	public float z;
	public float u;
	public float v;
	public short r;
	public short g;
	public short b;
	public short a;
}
