package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class PathFinder {
	/** A point of a path: x is the column, y the row (the board's z). */
	public static class PathPoint extends Vertex {
		public PathPoint(float x, float y) {
			super(x, y, 0.0f);
		}
	}

	/** Points from the start (first) to the destination (last). */
	public static class Path {
		public List<Vertex> points = new ArrayList<Vertex>();

		public PathPoint get(int index) {
			return (PathPoint)points.get(index);
		}

		public void add(float x, float y) {
			points.add(new PathPoint(x, y));
		}

		public void clear() {
			points.clear();
		}
	}

	private static final int[][] STEPS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };

	private int width;
	private int height;
	private boolean[] solid = new boolean[0];

	public void createMap(int width, int height) {
		this.width = width;
		this.height = height;
		solid = new boolean[width * height];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Grid cells per board unit. */
	public float gridRatio() {
		return 1.0f;
	}

	public void setMap(int x, int z, boolean isSolid) {
		if (inside(x, z)) {
			solid[z * width + x] = isSolid;
		}
	}

	public boolean getMap(int x, int z) {
		return !inside(x, z) || solid[z * width + x];
	}

	private boolean inside(int x, int z) {
		return x >= 0 && z >= 0 && x < width && z < height;
	}

	/**
	 * Fills path with the shortest walk from the start to the destination cell through free cells: the start point
	 * itself, then each cell (its board coordinates) up to the destination. False (and an empty path) if there is none.
	 */
	public boolean findPath(float startX, float startZ, float destX, float destZ, Path path) {
		path.clear();
		int sx = (int)startX, sz = (int)startZ, dx = (int)destX, dz = (int)destZ;
		if (getMap(sx, sz) || getMap(dx, dz)) {
			return false;
		}
		int size = width * height;
		int[] cost = new int[size];
		int[] from = new int[size];
		Arrays.fill(cost, Integer.MAX_VALUE);
		Arrays.fill(from, -1);
		int start = sz * width + sx, goal = dz * width + dx;
		cost[start] = 0;
		// entries: { estimated total, cell }
		PriorityQueue<int[]> open = new PriorityQueue<int[]>(16, new Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
			}
		});
		open.add(new int[] { Math.abs(sx - dx) + Math.abs(sz - dz), start });
		while (!open.isEmpty()) {
			int cell = open.poll()[1];
			if (cell == goal) {
				break;
			}
			int cx = cell % width, cz = cell / width;
			for (int[] step : STEPS) {
				int nx = cx + step[0], nz = cz + step[1];
				if (getMap(nx, nz)) {
					continue;
				}
				int next = nz * width + nx;
				int c = cost[cell] + 1;
				if (c < cost[next]) {
					cost[next] = c;
					from[next] = cell;
					open.add(new int[] { c + Math.abs(nx - dx) + Math.abs(nz - dz), next });
				}
			}
		}
		if (cost[goal] == Integer.MAX_VALUE) {
			return false;
		}
		List<Integer> cells = new ArrayList<Integer>();
		for (int cell = goal; cell != start; cell = from[cell]) {
			cells.add(0, cell);
		}
		path.add(startX, startZ);
		for (int cell : cells) {
			path.add(cell % width, cell / width);
		}
		return true;
	}
}
