package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

public class Frustum {
	public float nearPlane;
	public float farPlane;
	public float fovD;

	/** a, b, c, d of the right, left, bottom, top, far and near planes, normals pointing inwards. */
	private final float[][] planes = new float[6][4];

	public float fovR() {
		return (float)Math.toRadians(fovD);
	}

	/** Extracts the clip planes from the projection and modelview matrices (column by column). */
	public void calculate(float[] projection, float[] modelview) {
		float[] clip = new float[16];
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 4; r++) {
				float s = 0.0f;
				for (int k = 0; k < 4; k++) {
					s += projection[k * 4 + r] * modelview[c * 4 + k];
				}
				clip[c * 4 + r] = s;
			}
		}
		setPlane(0, clip, 0, -1);
		setPlane(1, clip, 0, 1);
		setPlane(2, clip, 1, 1);
		setPlane(3, clip, 1, -1);
		setPlane(4, clip, 2, -1);
		setPlane(5, clip, 2, 1);
	}

	private void setPlane(int index, float[] clip, int row, int sign) {
		float[] p = planes[index];
		for (int c = 0; c < 4; c++) {
			p[c] = clip[c * 4 + 3] + sign * clip[c * 4 + row];
		}
		float len = (float)Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
		if (len != 0.0f) {
			for (int c = 0; c < 4; c++) {
				p[c] /= len;
			}
		}
	}

	/** False only if the sphere lies wholly outside one of the planes. */
	public boolean intersectsSphere(Vertex center, float radius) {
		for (float[] p : planes) {
			if (p[0] * center.x + p[1] * center.y + p[2] * center.z + p[3] < -radius) {
				return false;
			}
		}
		return true;
	}
}
