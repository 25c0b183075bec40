/*
 * Holds the two serialized walls of a board, parses them lazily into an x wall and a z wall, and
 * derives door records from wall decorations. The setters store raw strings and clear isReady;
 * wallx() and wallz() call prepare(), so while either string fails to parse, each access parses
 * again and builds new Wall objects. refreshDoorsInfo rebuilds the door list from decorations that
 * load as door items and marks each door blocked from the board cell at its position, and the door
 * finders then pick from that list. View refresh and clearing pass straight through to both walls.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class WallFeature implements BoardFeature {
	private String serializedWallx;
	private String serializedWallz;
	private boolean isReady;
	private Wall wallx;
	private Wall wallz;
	private List<Wall.RestaurantDoor> doors = new ArrayList<Wall.RestaurantDoor>();
	
	/**
	 * A point is on a wall when it lies on the x=0 line with z below the board height divided by
	 * 120, or on the z=0 line with x below the board width divided by 120.
	 */
	public boolean isValidWallPoint(Vertex point) {
		return (point.x == 0 && point.z < GameContext.instance().board.height / 120) ||
			(point.z == 0 && point.x < GameContext.instance().board.width / 120);		
	}
	
	/**
	 * Any point past either wall's width is rejected first, whatever wallType is asked for. After
	 * that, the chosen wall's decoration at the point's index must load as an Item, and the point
	 * must lie on that wall's line. For example, type X at (3,0,0) is true when wallx's decoration
	 * 3 loads; an unknown type gives false.
	 */
	public boolean isWallDecorationAtPoint(Vertex point, int wallType) {
		boolean isWallDecorationAtPoint = true;
		if ((wallz() != null && point.z >= wallz().getWidth()) || (wallx() != null && point.x >= wallx().getWidth())) {
			isWallDecorationAtPoint = false;
		}
		else {
			if (wallType == Wall.WALL_TYPE_X) {
				isWallDecorationAtPoint = (wallx() != null && Item.loadById(wallx().getDecorationItemId((int)point.x)) != null && point.z == 0);
			}
			else if (wallType == Wall.WALL_TYPE_Z) {
				isWallDecorationAtPoint = (wallz() != null && Item.loadById(wallz().getDecorationItemId((int)point.z)) != null && point.x == 0);
			}
			else {
				isWallDecorationAtPoint = false;
			}
		}		
		return isWallDecorationAtPoint;
	}
	
	public void setSerializedWallx(String serializedWall) {
		serializedWallx = serializedWall;
		isReady = false;
	}
	
	public void setSerializedWallz(String serializedWall) {
		serializedWallz = serializedWall;
		isReady = false;
	}
	
	/**
	 * isReady becomes true only when both walls parse, so a null string keeps re-parsing on each
	 * access.
	 */
	@Override
	public void prepare() {
		if (!isReady) {
			wallx = Wall.deserializeWall(serializedWallx, Wall.WALL_TYPE_X);
			wallz = Wall.deserializeWall(serializedWallz, Wall.WALL_TYPE_Z);
			if (wallx != null && wallz != null) {
				isReady = true;
			}
		}
	}
	
	/**
	 * X-wall doors sit at (index,0,0) and every other type at (0,0,index), the same cells that
	 * refreshDoorsInfo checks for blocking.
	 */
	public Vertex locationForDoor(Wall.RestaurantDoor door) {
		Vertex vertex = null;
		if (door.wallType == Wall.WALL_TYPE_X) {
			vertex = Vertex.make(door.indexOnWall, 0, 0);
		}
		else {
			vertex = Vertex.make(0, 0, door.indexOnWall);
		}		
		return vertex;
	}
	
	/**
	 * Picks in list order, which puts x-wall doors by index before z-wall doors; returns null when
	 * the list is empty or every door is blocked.
	 */
	public Wall.RestaurantDoor findFirstUsableDoor() {
		int doorCount = doors == null ? 0 : doors.size();

		if (doorCount > 0) {
			for (int i = 0; i < doorCount; i++) {
				Wall.RestaurantDoor door = doors.get(i);
				if (!door.isBlocked) {
					return door;
				}
			}
			
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Starts at a random index in [0, doorCount) and scans forward with wraparound, so each door
	 * is checked once; with 4 doors and start 2 the order is 2, 3, 0, 1.
	 */
	public Wall.RestaurantDoor findARandomUsableDoor() {
		int doorCount = doors == null ? 0 : doors.size();

		if (doorCount > 0) {
			int idx = (int) (Math.random() * doorCount);
			
			for (int i = 0; i < doorCount; i++) {
				Wall.RestaurantDoor door = doors.get((idx + i) % doorCount);
				if (!door.isBlocked) {
					return door;
				}
			}
			
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * The list is a snapshot, so call again after wall decorations or board cells change. A door
	 * is blocked when its cell exists and holds any item id other than 2; a missing cell counts as
	 * open.
	 */
	public void refreshDoorsInfo() {
		doors.clear();
		
		if (wallx() != null) {
			for (int i = 0; i < wallx().getWidth(); i++) {
				int itemId = wallx().getDecorationItemId(i);
				if (itemId > 0) {
					Item item = Item.loadById(itemId);
					if (item != null && item.isDoor()) {
						Wall.RestaurantDoor door = new Wall.RestaurantDoor();
						door.itemId = itemId;
						door.wallType = Wall.WALL_TYPE_X;
						door.indexOnWall = i;
						
						Vertex vertex = Vertex.make(i, 0, 0);
						Cell cell = GameContext.instance().currentBoard().getCell(vertex);
						door.isBlocked = cell != null && cell.itemId != 2;
						
						doors.add(door);
					}
				}
			}
		}

		if (wallz() != null) {
			for (int i = 0; i < wallz().getWidth(); i++) {
				int itemId = wallz().getDecorationItemId(i);
				if (itemId > 0) {
					Item item = Item.loadById(itemId);
					if (item != null && item.isDoor()) {
						Wall.RestaurantDoor door = new Wall.RestaurantDoor();
						door.itemId = itemId;
						door.wallType = Wall.WALL_TYPE_Z;
						door.indexOnWall = i;
						
						Vertex vertex = Vertex.make(0, 0, i);
						Cell cell = GameContext.instance().currentBoard().getCell(vertex);
						door.isBlocked = cell != null && cell.itemId != 2;
						
						doors.add(door);
					}
				}
			}
		}		
	}
	
	/**
	 * Counts the same door decorations as refreshDoorsInfo but scans the walls directly, so the
	 * count reflects current walls even before a refresh.
	 */
	public int doorCount() {
		int cnt = 0;
		
		for (int i = 0; i < wallx().getWidth(); i++) {
			int itemId = wallx().getDecorationItemId(i);
			if (itemId > 0) {
				Item item = Item.loadById(itemId);
				if (item != null && item.isDoor()) {
					cnt++;
				}
			}
		}

		for (int i = 0; i < wallz().getWidth(); i++) {
			int itemId = wallz().getDecorationItemId(i);
			if (itemId > 0) {
				Item item = Item.loadById(itemId);
				if (item != null && item.isDoor()) {
					cnt++;
				}
			}
		}

		return cnt;		
	}
	
	/**
	 * Each call runs prepare() first, which re-parses while the feature is not ready.
	 */
	public Wall wallx() {
		prepare();
		return wallx;
	}
	
	public Wall wallz() {
		prepare();
		return wallz;
	}
	
	public void refreshView() {
		if (wallx() != null) {
			wallx().refreshView();
		}
		if (wallz() != null) {
			wallz().refreshView();
		}
	}
	
	public void clearAssociatedView() {
		if (wallx() != null) {
			wallx().clearAssociatedView();
		}
		if (wallz() != null) {
			wallz().clearAssociatedView();
		}
	}

	public List<Wall.RestaurantDoor> doors() {
		return doors;
	}
}
