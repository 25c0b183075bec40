package com.belratix.dolphin.drive.geometry;

public class Line {
	private static final float EPSILON = 0.000001f;

	public Vertex start = Vertex.make();
	public Vertex end = Vertex.make();

	/** Sets result to the point where the line (extended) meets the plane; false if it runs parallel to it. */
	public boolean intersectsPlane(Plane plane, Vertex result) {
		Vertex dir = end.subtract(start);
		float denom = plane.normal.dot(dir);
		if (Math.abs(denom) < EPSILON) {
			return false;
		}
		float t = -plane.distanceFromPoint(start) / denom;
		result.set(start.add(dir.multiply(t)));
		return true;
	}

	/** Sets result to the point where the segment crosses the triangle (Moller-Trumbore). */
	public boolean intersectsTriangle(Triangle triangle, Vertex result) {
		Vertex dir = end.subtract(start);
		Vertex e1 = triangle.vertex[1].subtract(triangle.vertex[0]);
		Vertex e2 = triangle.vertex[2].subtract(triangle.vertex[0]);
		Vertex p = dir.cross(e2);
		float det = e1.dot(p);
		if (Math.abs(det) < EPSILON) {
			return false;
		}
		float inv = 1.0f / det;
		Vertex s = start.subtract(triangle.vertex[0]);
		float a = s.dot(p) * inv;
		if (a < 0.0f || a > 1.0f) {
			return false;
		}
		Vertex q = s.cross(e1);
		float b = dir.dot(q) * inv;
		if (b < 0.0f || a + b > 1.0f) {
			return false;
		}
		float t = e2.dot(q) * inv;
		if (t < 0.0f || t > 1.0f) {
			return false;
		}
		result.set(start.add(dir.multiply(t)));
		return true;
	}

	/** Tests both triangles of the quad (0,1,2 and 0,2,3); the one hit is copied, with its texture coordinates, into hit. */
	public boolean intersectsQuad(Quad quad, Vertex result, Triangle hit) {
		int[][] corners = { { 0, 1, 2 }, { 0, 2, 3 } };
		for (int[] c : corners) {
			for (int i = 0; i < 3; i++) {
				hit.vertex[i].set(quad.vertex[c[i]]);
				hit.u[i] = quad.u[c[i]];
				hit.v[i] = quad.v[c[i]];
			}
			if (intersectsTriangle(hit, result)) {
				return true;
			}
		}
		return false;
	}
}
