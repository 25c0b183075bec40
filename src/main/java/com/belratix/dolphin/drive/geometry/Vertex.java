package com.belratix.dolphin.drive.geometry;

public class Vertex {
	public static final float SERVER_UNITS_PER_CELL = 120.0f;

	public float x;
	public float y;
	public float z;

	public Vertex() {
	}

	public Vertex(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vertex make() {
		return new Vertex();
	}

	public static Vertex make(float x, float y, float z) {
		return new Vertex(x, y, z);
	}

	public static Vertex make(Vertex v) {
		return new Vertex(v.x, v.y, v.z);
	}

	/** Board position of a server point (x, z in server units). */
	public static Vertex serverPointToVertex(float x, float z) {
		return new Vertex(x / SERVER_UNITS_PER_CELL, 0.0f, z / SERVER_UNITS_PER_CELL);
	}

	public void setWithServerPoint(float x, float y, float z) {
		set(x / SERVER_UNITS_PER_CELL, y / SERVER_UNITS_PER_CELL, z / SERVER_UNITS_PER_CELL);
	}

	/** Snaps x and z down to whole cells. */
	public void snapToGrid() {
		snapToGrid(1, 1);
	}

	/** Snaps x down to 1/xDenominator of a cell and z to 1/zDenominator (an axis with a denominator below 1 is left alone). */
	public void snapToGrid(int xDenominator, int zDenominator) {
		if (xDenominator > 0) {
			x = (float)Math.floor(x * xDenominator) / xDenominator;
		}
		if (zDenominator > 0) {
			z = (float)Math.floor(z * zDenominator) / zDenominator;
		}
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vertex v) {
		set(v.x, v.y, v.z);
	}

	public void reset() {
		set(0.0f, 0.0f, 0.0f);
	}

	public Vertex add(Vertex v) {
		return new Vertex(x + v.x, y + v.y, z + v.z);
	}

	public void add(Vertex v, Vertex result) {
		result.set(x + v.x, y + v.y, z + v.z);
	}

	public Vertex subtract(Vertex v) {
		return new Vertex(x - v.x, y - v.y, z - v.z);
	}

	public void subtract(Vertex v, Vertex result) {
		result.set(x - v.x, y - v.y, z - v.z);
	}

	public Vertex multiply(float f) {
		return new Vertex(x * f, y * f, z * f);
	}

	public void multiply(float f, Vertex result) {
		result.set(x * f, y * f, z * f);
	}

	public float dot(Vertex v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public Vertex cross(Vertex v) {
		return new Vertex(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public float length() {
		return (float)Math.sqrt(x * x + y * y + z * z);
	}

	/** Scales the vector to the given length (a zero vector stays zero). */
	public void setLength(float length) {
		float l = length();
		if (l != 0.0f) {
			float f = length / l;
			set(x * f, y * f, z * f);
		}
	}

	public void normalize() {
		setLength(1.0f);
	}

	public float distance(Vertex v) {
		float dx = x - v.x, dy = y - v.y, dz = z - v.z;
		return (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Rotates about the x axis by angle degrees. */
	public void rotateX(float angle) {
		double r = Math.toRadians(angle);
		float c = (float)Math.cos(r), s = (float)Math.sin(r);
		set(x, y * c - z * s, y * s + z * c);
	}

	/** Rotates about the y axis by angle degrees. */
	public void rotateY(float angle) {
		double r = Math.toRadians(angle);
		float c = (float)Math.cos(r), s = (float)Math.sin(r);
		set(x * c + z * s, y, -x * s + z * c);
	}

	/** Rotates about the z axis by angle degrees. */
	public void rotateZ(float angle) {
		double r = Math.toRadians(angle);
		float c = (float)Math.cos(r), s = (float)Math.sin(r);
		set(x * c - y * s, x * s + y * c, z);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vertex)) return false;
		Vertex v = (Vertex)o;
		return x == v.x && y == v.y && z == v.z;
	}

	@Override
	public int hashCode() {
		return (Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
