/*
 * A 3x3 matrix stored column by column that starts as the identity. transformVertex3x3 multiplies
 * it with a vertex and returns the result as a new vertex.
 */
package com.belratix.dolphin.drive.geometry;

public class Matrix3x3 {
	public float[] data = new float[9];

	public Matrix3x3() {
		data[0] = data[4] = data[8] = 1.0f;
	}

	public Vertex transformVertex3x3(Vertex v) {
		return Vertex.make(
				data[0] * v.x + data[3] * v.y + data[6] * v.z,
				data[1] * v.x + data[4] * v.y + data[7] * v.z,
				data[2] * v.x + data[5] * v.y + data[8] * v.z);
	}
}
