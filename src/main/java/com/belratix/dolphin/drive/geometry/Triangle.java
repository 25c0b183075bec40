/*
 * Three corners with per-corner texture coordinates. getUVFromVertex interpolates those
 * coordinates at a point, using barycentric weights solved from edge dot products.
 */
package com.belratix.dolphin.drive.geometry;

public class Triangle {
	public Vertex[] vertex = new Vertex[3];
	public float[] u = new float[3];
	public float[] v = new float[3];

	public Triangle() {
		for (int i = 0; i < 3; i++) {
			vertex[i] = Vertex.make();
		}
	}

	/** Texture coordinates (x = u, y = v) of a point of the triangle, interpolated by its barycentric weights. */
	public Vertex getUVFromVertex(Vertex p) {
		Vertex e1 = vertex[1].subtract(vertex[0]);
		Vertex e2 = vertex[2].subtract(vertex[0]);
		Vertex ep = p.subtract(vertex[0]);
		float d11 = e1.dot(e1), d12 = e1.dot(e2), d22 = e2.dot(e2);
		float dp1 = ep.dot(e1), dp2 = ep.dot(e2);
		float denom = d11 * d22 - d12 * d12;
		// A degenerate triangle, with collinear or coincident corners, has no weights, so the
		// first corner's coordinates are returned.
		if (denom == 0.0f) {
			return Vertex.make(u[0], v[0], 0.0f);
		}
		// Example: the midpoint of edge 0-1 gives w1 = 0.5, w2 = 0 and w0 = 0.5, which averages
		// corners 0 and 1.
		float w1 = (d22 * dp1 - d12 * dp2) / denom;
		float w2 = (d11 * dp2 - d12 * dp1) / denom;
		float w0 = 1.0f - w1 - w2;
		return Vertex.make(w0 * u[0] + w1 * u[1] + w2 * u[2], w0 * v[0] + w1 * v[1] + w2 * v[2], 0.0f);
	}
}
