/*
 * Lays a floor tile on the current board. It first checks that the tile can be taken from storage
 * or bought, then takes or buys it. The change is recorded as a ReplaceGround event carrying the
 * charge result, and only then is the tile set and redrawn.
 */
package com.belratix.app.model;

import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GroundFeature;

public class GroundFeatureManager {
	private static GroundFeatureManager instance = null;

	public static GroundFeatureManager instance() {
		if (instance == null) {
			instance = new GroundFeatureManager();
		}
		return instance;
	}

	// Lays the floor tile itemId on the square at target (in cells), taken from storage or bought.
	public void replaceGround(int itemId, Vertex target) {
		Board board = Board.currentBoard();
		// Nothing happens without a board, or when the tile can be neither unstored nor bought.
		if (board == null || !BoardManager.instance().canUnstoreOrBuyItemId(itemId)) {
			return;
		}
		GroundFeature ground = (GroundFeature)board.boardFeatureForType(BoardFeature.FeatureType.GROUND_FEATURE_TYPE);
		// Coordinates are truncated to ints, so 3.7 becomes 3.
		int x = (int)target.x;
		int z = (int)target.z;

		ChangeEvent.ReplaceGround e = new ChangeEvent.ReplaceGround();
		e.time = GameContext.instance().now();
		e.x = x;
		e.z = z;
		e.itemId = itemId;
		// The take-or-buy happens here, after the check above, and its result is stored as
		// charged.
		e.charged = BoardManager.instance().unstoreOrBuyItemId(itemId);
		GameContext.instance().addChangeEvent(e);

		ground.setGroundTile(x, z, itemId);
		ground.refreshView();
	}
}
