/*
 * Edits the two walls, x and z, of the current board's wall feature, one tile index at a time. It
 * buys a wall tile or decoration, sells or stores a decoration, checks placement, and maps a touch
 * on a wall to the ground in front of it. Each change updates the Wall model, adjusts the player's
 * money in UserInfo and queues a ChangeEvent in GameContext, then refreshes the feature's doors
 * info and the wall's view. One lazily created instance is shared, and every call looks up the
 * current board again.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.WallDriveStar;

public class WallFeatureManager {
	private static WallFeatureManager instance = null;

	public static WallFeatureManager instance() {
		if (instance == null) {
			instance = new WallFeatureManager();
		}
		return instance;
	}

	private WallFeature wallFeature() {
		Board board = Board.currentBoard();
		return board != null ? (WallFeature) board.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE) : null;
	}

	private Wall wall(int wallType) {
		WallFeature feature = wallFeature();
		if (feature == null) {
			return null;
		}
		// Any type other than WALL_TYPE_X is treated as the z wall.
		return wallType == Wall.WALL_TYPE_X ? feature.wallx() : feature.wallz();
	}

	public void replaceWallWithItemIdAtX(int itemId, int x) {
		// The event is queued only when replaceWall succeeds, so a failed purchase sends nothing.
		if (replaceWall(itemId, x, Wall.WALL_TYPE_X)) {
			ChangeEvent.ReplaceWallx event = new ChangeEvent.ReplaceWallx();
			event.time = GameContext.instance().now();
			event.x = x;
			event.itemId = itemId;
			event.charged = true;
			GameContext.instance().addChangeEvent(event);
		}
	}

	public void replaceWallWithItemIdAtZ(int itemId, int z) {
		if (replaceWall(itemId, z, Wall.WALL_TYPE_Z)) {
			ChangeEvent.ReplaceWallz event = new ChangeEvent.ReplaceWallz();
			event.time = GameContext.instance().now();
			event.z = z;
			event.itemId = itemId;
			event.charged = true;
			GameContext.instance().addChangeEvent(event);
		}
	}

	// puts a wall tile or a decoration at index idx, paying its price
	private boolean replaceWall(int itemId, int idx, int wallType) {
		Wall wall = wall(wallType);
		Item item = Item.loadById(itemId);
		UserInfo userInfo = GameContext.instance().userInfo;
		// Nothing changes unless the index holds a tile and both prices can be paid.
		if (wall == null || item == null || !wall.hasItemAt(idx) || userInfo.cash < item.cost || userInfo.favorAmount < item.favorCost) {
			return false;
		}
		// setItem takes the tile id, the decoration id and the index. A decoration keeps the tile
		// already there, and a new tile keeps the decoration already there.
		if (item.isWallDecoration()) {
			wall.setItem(wall.getItemId(idx), itemId, idx);
		} else {
			wall.setItem(itemId, wall.getDecorationItemId(idx), idx);
		}
		userInfo.cash -= item.cost;
		userInfo.favorAmount -= item.favorCost;
		// Totals are raised before the achievement checks below, which read them.
		userInfo.totalSpentCash += (int) item.cost;
		userInfo.totalSpentFavorPoints += item.favorCost;
		QuestManager.instance().placeItem(item);
		UserAchievement.increaseRankIfNeeded(Achievement.AchievementTypeSpentCash, true, true);
		UserAchievement.increaseRankIfNeeded(Achievement.AchievementTypeSpentFavorPoints, true, true);
		wallFeature().refreshDoorsInfo();
		wall.refreshView();
		return true;
	}

	// a wall item may go at a point of its own wall; a decoration only where there is none yet
	public boolean canPlaceOnWall(Vertex point, int itemId, int wallType) {
		Wall wall = wall(wallType);
		Item item = Item.loadById(itemId);
		if (wall == null || item == null) {
			return false;
		}
		// Along the x wall the index is the point's x and the point must lie at z 0; along the z
		// wall the roles swap. Coordinates are cut to int.
		int idx = wallType == Wall.WALL_TYPE_X ? (int) point.x : (int) point.z;
		boolean onWall = wallType == Wall.WALL_TYPE_X ? point.z == 0 : point.x == 0;
		if (!onWall || idx < 0 || idx >= wall.getWidth()) {
			return false;
		}
		// A wall tile passes once the point is on the wall; a decoration also passes where the
		// same decoration already hangs.
		return !item.isWallDecoration() || wall.getDecorationItemId(idx) == 0 || wall.getDecorationItemId(idx) == itemId;
	}

	// a touch on a wall tile counts as a touch on the ground cell in front of it (screen points)
	public CGPoint pointForGroundNextToWall(CGPoint point) {
		WallFeature feature = wallFeature();
		if (feature == null || DriveEngine.currentScene == null) {
			return point;
		}
		Wall wallx = feature.wallx();
		Wall wallz = feature.wallz();
		// The x wall is tried first and the z wall only when the touch misses it; a miss on both
		// returns the point unchanged.
		int idx = wallx != null && wallx.associatedView() != null ? ((WallDriveStar) wallx.associatedView()).wallIntersectionAt(point) : -1;
		Vertex ground = null;
		if (idx >= 0) {
			ground = Vertex.make();
			// E.g. index 2 on the x wall gives the ground point (300, 0, 60).
			ground.setWithServerPoint(idx * 120 + 60, 0, 60);
		} else {
			idx = wallz != null && wallz.associatedView() != null ? ((WallDriveStar) wallz.associatedView()).wallIntersectionAt(point) : -1;
			if (idx >= 0) {
				ground = Vertex.make();
				ground.setWithServerPoint(60, 0, idx * 120 + 60);
			}
		}
		return ground != null ? DriveEngine.currentScene.screenCoordinatesForVertex(ground) : point;
	}

	public boolean sellWallDecoration(int idx, int wallType) {
		Wall wall = wall(wallType);
		// Returns false when no item loads for the decoration id at the index.
		Item item = wall != null && wall.hasItemAt(idx) ? Item.loadById(wall.getDecorationItemId(idx)) : null;
		if (item == null) {
			return false;
		}
		// The tile stays and the decoration is cleared to 0. The sale pays sellingPrice without
		// touching any spent total or achievement.
		wall.setItem(wall.getItemId(idx), 0, idx);
		GameContext.instance().userInfo.cash += item.sellingPrice;

		ChangeEvent.SellWallDecoration event = new ChangeEvent.SellWallDecoration();
		event.time = GameContext.instance().now();
		event.x = idx;
		event.wallType = wallType;
		GameContext.instance().addChangeEvent(event);

		wallFeature().refreshDoorsInfo();
		wall.refreshView();
		return true;
	}

	public boolean storeWallDecorationAtX(int idx, int wallType) {
		Wall wall = wall(wallType);
		int itemId = wall != null && wall.hasItemAt(idx) ? wall.getDecorationItemId(idx) : 0;
		// Storing comes first, and if it fails the wall is left untouched; a decoration id of 0
		// means there is nothing to store.
		if (itemId == 0 || !BoardManager.instance().storeItem(itemId, 1)) {
			return false;
		}
		wall.setItem(wall.getItemId(idx), 0, idx);

		ChangeEvent.StoreWallDecoration event = new ChangeEvent.StoreWallDecoration();
		event.time = GameContext.instance().now();
		event.x = idx;
		event.wallType = wallType;
		GameContext.instance().addChangeEvent(event);

		wallFeature().refreshDoorsInfo();
		wall.refreshView();
		return true;
	}
}
