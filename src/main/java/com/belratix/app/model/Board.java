package com.belratix.app.model;

import com.belratix.cafe.CafeBoard;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;

import java.util.ArrayList;
import java.util.List;

public class Board extends CafeBoard {

	// the board shown now (home or foreign), or null before login
	public static Board currentBoard() {
		return GameContext.instance().currentBoard();
	}

	// a board about to be shown finds its doors and free floor, as closing the market does (GameActivity.hideMarketTabMode)
	@Override
	public void prepare() {
		if (!isReady) {
			refreshPathFindingInfo();
		}
		super.prepare();
	}

	public int hostTableCount() {
		int count = 0;
		for (Cell cell : cells) {
			if (cell.getItem().isHostTable()) {
				count++;
			}
		}
		return count;
	}

	// the host table nearest to a point (in cells), where arriving customers wait
	public Cell findClosestHostTable(Vertex point) {
		Cell closest = null;
		float closestDistance = 0;
		for (Cell cell : cells) {
			if (cell.getItem().isHostTable() && !cell.isUnderConstruction() && !cell.isBeingBuilt()) {
				float distance = cell.getPoint().distance(point);
				if (closest == null || distance < closestDistance) {
					closest = cell;
					closestDistance = distance;
				}
			}
		}
		return closest;
	}

	// Every chair standing beside a dining table, as {chair, table}, that a customer can walk to from the door.
	public List<Cell[]> tablesWithChairs(Wall.RestaurantDoor door) {
		List<Cell[]> tablesWithChairs = new ArrayList<Cell[]>();
		Vertex doorLocation = null;
		if (door != null) {
			WallFeature wallFeature = (WallFeature)boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
			doorLocation = wallFeature.locationForDoor(door);
		}

		for (Cell chair : cells) {
			if (!chair.getItem().isChair() || chair.isUnderConstruction() || chair.isBeingBuilt()) {
				continue;
			}
			Cell table = tableBesideChair(chair);
			if (table != null && (doorLocation == null || canWalk(doorLocation, chair))) {
				tablesWithChairs.add(new Cell[] { chair, table });
			}
		}
		return tablesWithChairs;
	}

	// a dining table sharing a side with the chair's square
	protected Cell tableBesideChair(Cell chair) {
		int chairX = chair.x / 120;
		int chairZ = chair.z / 120;
		for (Cell table : cells) {
			Item item = table.getItem();
			if (!item.isDiningTable() || table.isUnderConstruction() || table.isBeingBuilt()) {
				continue;
			}
			int x0 = table.x / 120;
			int z0 = table.z / 120;
			int x1 = x0 + Math.max(1, item.width / 120);
			int z1 = z0 + Math.max(1, item.height / 120);
			boolean besideX = chairZ >= z0 && chairZ < z1 && (chairX == x0 - 1 || chairX == x1);
			boolean besideZ = chairX >= x0 && chairX < x1 && (chairZ == z0 - 1 || chairZ == z1);
			if (besideX || besideZ) {
				return table;
			}
		}
		return null;
	}

	// whether a path leads from a point (in cells) to the cell; both ends are free for the search, as in AvatarBase.setPath
	protected boolean canWalk(Vertex from, Cell to) {
		PathFinder pathFinder = pathFinder();
		float ratio = pathFinder.gridRatio();
		int startX = (int)(from.x * ratio);
		int startZ = (int)(from.z * ratio);
		int destX = (int)(to.x / 120 * ratio);
		int destZ = (int)(to.z / 120 * ratio);
		boolean startSolid = pathFinder.getMap(startX, startZ);
		boolean destSolid = pathFinder.getMap(destX, destZ);
		pathFinder.setMap(startX, startZ, false);
		pathFinder.setMap(destX, destZ, false);
		boolean found = pathFinder.findPath(startX, startZ, destX, destZ, new PathFinder.Path());
		pathFinder.setMap(startX, startZ, startSolid);
		pathFinder.setMap(destX, destZ, destSolid);
		return found;
	}
}
