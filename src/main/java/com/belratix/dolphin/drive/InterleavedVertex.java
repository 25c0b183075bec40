/*
 * Holds one vertex's position, texture coordinates and RGBA colour side by side.
 */
package com.belratix.dolphin.drive;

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
