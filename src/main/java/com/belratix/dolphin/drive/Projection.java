/*
 * Maps an object-space point to window coordinates the way gluProject does: through the modelview
 * matrix, then the projection matrix, then a perspective divide and the viewport transform.
 */
package com.belratix.dolphin.drive;

public class Projection {
	/** Window coordinates of an object point; returns 0 if the point has no projection (w == 0), else 1. */
	public static int glhProjectf(float objx, float objy, float objz, float[] modelview, float[] projection, int[] viewport, float[] windowCoordinate) {
		// The matrices are read column-major, with element [column*4+row], so indices 12 to 14
		// hold the translation.
		float ex = modelview[0] * objx + modelview[4] * objy + modelview[8] * objz + modelview[12];
		float ey = modelview[1] * objx + modelview[5] * objy + modelview[9] * objz + modelview[13];
		float ez = modelview[2] * objx + modelview[6] * objy + modelview[10] * objz + modelview[14];
		float ew = modelview[3] * objx + modelview[7] * objy + modelview[11] * objz + modelview[15];
		float cx = projection[0] * ex + projection[4] * ey + projection[8] * ez + projection[12] * ew;
		float cy = projection[1] * ex + projection[5] * ey + projection[9] * ez + projection[13] * ew;
		float cz = projection[2] * ex + projection[6] * ey + projection[10] * ez + projection[14] * ew;
		float cw = projection[3] * ex + projection[7] * ey + projection[11] * ez + projection[15] * ew;
		// A clip w of 0 cannot be divided by, so windowCoordinate is left untouched.
		if (cw == 0.0f) {
			return 0;
		}
		cx /= cw;
		cy /= cw;
		cz /= cw;
		// Normalised x in [-1,1] is stretched over the viewport: with a viewport of (0,0,800,480)
		// and x = 0 the window x is 400.
		windowCoordinate[0] = (cx * 0.5f + 0.5f) * viewport[2] + viewport[0];
		windowCoordinate[1] = (cy * 0.5f + 0.5f) * viewport[3] + viewport[1];
		// Depth maps normalised z from [-1,1] to [0,1]; for example, z = 0 gives 0.5.
		windowCoordinate[2] = (1.0f + cz) * 0.5f;
		return 1;
	}
}
