package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

public class FarmPointUtil {
	/** The board position of a cell: its column on x, its row on z. */
	public static Vertex convertToVertex(FarmPoint point) {
		return Vertex.make(point.x, 0.0f, point.y);
	}
}
