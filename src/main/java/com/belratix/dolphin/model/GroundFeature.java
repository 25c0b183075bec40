/*
 * Ground tiles of a board, parsed lazily from two serialized strings into a map from "x,z" to item
 * id. Setting either string marks the map stale. prepare then rebuilds the map from both strings,
 * so an expansion tile overrides a plain tile at the same spot.
 */
package com.belratix.dolphin.model;

import java.util.HashMap;

public class GroundFeature implements BoardFeature {
	private String serializedGroundTiles;
	private String serializedBlockExpandedGroundTiles;
	private boolean isReady;
	private HashMap<String, Integer> tiles = new HashMap<String, Integer>();

	public void setSerializedGroundTiles(String value) {
		serializedGroundTiles = value;
		isReady = false;
	}

	public void setSerializedBlockExpandedGroundTiles(String value) {
		serializedBlockExpandedGroundTiles = value;
		isReady = false;
	}

	private void addTiles(String serialized) {
		if (serialized == null || serialized.length() == 0) {
			return;
		}
		for (String entry : serialized.split(";")) {
			String[] parts = entry.split(",");
			if (parts.length >= 3) {
				// Example: "3,4,17;5,6,2" maps "3,4" to 17 and "5,6" to 2. Entries with fewer than
				// three parts are skipped, and a non-numeric third part throws
				// NumberFormatException.
				tiles.put(parts[0] + "," + parts[1], Integer.valueOf(parts[2]));
			}
		}
	}

	@Override
	public void prepare() {
		if (!isReady) {
			tiles.clear();
			addTiles(serializedGroundTiles);
			addTiles(serializedBlockExpandedGroundTiles);
			isReady = true;
		}
	}

	public void setGroundTile(int x, int z, int itemId) {
		// Preparing first runs any pending rebuild now, so that rebuild does not wipe this tile on
		// the next prepare.
		prepare();
		tiles.put(x + "," + z, itemId);
	}

	@Override
	public void refreshView() {
		prepare();
	}

	@Override
	public void clearAssociatedView() {
	}
}
