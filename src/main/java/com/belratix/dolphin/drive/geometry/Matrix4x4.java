package com.belratix.dolphin.drive.geometry;

import com.belratix.dolphin.drive.GLWrapper;

public class Matrix4x4 {
	public float[] data = new float[16];

	public Matrix4x4() {
		data[0] = data[5] = data[10] = data[15] = 1.0f;
	}

	public void zero() {
		for (int i = 0; i < 16; i++) {
			data[i] = 0.0f;
		}
	}

	/** Reads a matrix of the current GL state (e.g. GL_PROJECTION_MATRIX, GL_MODELVIEW_MATRIX). */
	public void loadFrom(int matrixName) {
		GLWrapper.gl.glGetFloatv(matrixName, data, 0);
	}

	/** Rotates, then translates the vertex. */
	public Vertex transformVertex4x4(Vertex v) {
		Vertex r = rotateVertex4x4(v);
		r.x += data[12];
		r.y += data[13];
		r.z += data[14];
		return r;
	}

	/** Applies the rotation part only (for direction vectors). */
	public Vertex rotateVertex4x4(Vertex v) {
		return Vertex.make(
				data[0] * v.x + data[4] * v.y + data[8] * v.z,
				data[1] * v.x + data[5] * v.y + data[9] * v.z,
				data[2] * v.x + data[6] * v.y + data[10] * v.z);
	}
}
