/*
 * Rotation quaternion that starts as the identity. It can be built from an axis and an angle in
 * degrees, and it can be turned into a column-major rotation matrix.
 */
package com.belratix.dolphin.drive.geometry;

public class Quaternion {
	public float x;
	public float y;
	public float z;
	public float w = 1.0f;

	public void create(float axisX, float axisY, float axisZ, float degrees) {
		double half = Math.toRadians(degrees) / 2.0;
		float s = (float)Math.sin(half);
		float len = (float)Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		// Dividing by the axis length normalises the axis. A zero axis is left as it is, which
		// gives x, y and z of zero. Example: axis (0,0,2) at 180 degrees gives s = 0.5, z = 1 and
		// w = 0.
		if (len != 0.0f) {
			s /= len;
		}
		w = (float)Math.cos(half);
		x = axisX * s;
		y = axisY * s;
		z = axisZ * s;
	}

	/** The rotation matrix of this quaternion (column by column). */
	public Matrix4x4 createMatrix() {
		Matrix4x4 m = new Matrix4x4();
		float[] d = m.data;
		d[0] = 1.0f - 2.0f * (y * y + z * z);
		d[1] = 2.0f * (x * y + z * w);
		d[2] = 2.0f * (x * z - y * w);
		d[4] = 2.0f * (x * y - z * w);
		d[5] = 1.0f - 2.0f * (x * x + z * z);
		d[6] = 2.0f * (y * z + x * w);
		d[8] = 2.0f * (x * z + y * w);
		d[9] = 2.0f * (y * z - x * w);
		d[10] = 1.0f - 2.0f * (x * x + y * y);
		return m;
	}
}
