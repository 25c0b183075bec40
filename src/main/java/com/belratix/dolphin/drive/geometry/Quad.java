/*
 * Four corners with per-corner texture coordinates; the constructor fills each corner with a zero
 * vertex.
 */
package com.belratix.dolphin.drive.geometry;

public class Quad {
	public Vertex[] vertex = new Vertex[4];
	public float[] u = new float[4];
	public float[] v = new float[4];

	public Quad() {
		for (int i = 0; i < 4; i++) {
			vertex[i] = Vertex.make();
		}
	}
}
