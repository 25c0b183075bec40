/*
 * Models one wall as an ordered list of tiles, each holding an item id, a decoration item id and
 * door open/toggle flags. Walls are usually built by deserializeWall from a semicolon-separated
 * string, one tile per entry, with ids shifted by offsets from the app constants. addExpandedWalls
 * can later lengthen the tile list. Opening or closing a tile's door sets a per-tile toggle flag
 * that doorsToggled collects and clears in one pass, and driveStarInstanceForThisModel hands the
 * wall to a WallDriveStar for display.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.view.WallDriveStar;

import java.util.ArrayList;
import java.util.List;

public class Wall extends DriveModel {
	/**
	 * Axis tags kept in wallType and in RestaurantDoor.wallType; wallTypeToString renders them as
	 * "x" and "z".
	 */
	public static final int WALL_TYPE_X = 1;
	public static final int WALL_TYPE_Z = 2;

	protected int wallType;
	protected int width;
	protected List<RestaurantWallTile> tiles;
	
	/**
	 * Fills the list with width blank (0,0) tiles so every index below width is valid for setItem;
	 * a negative width makes the ArrayList constructor throw IllegalArgumentException.
	 */
	public Wall(int wallType, int width) {
		this.wallType = wallType;
		this.width = width;
		this.tiles = new ArrayList<RestaurantWallTile>(width);
		
		for (int i = 0; i < width; i++) {
			this.tiles.add(RestaurantWallTile.getWallTile(0, 0));
		}
	}
	
	/**
	 * Only grows the wall: for example, width 5 expanded to 8 appends blank tiles at 5, 6 and 7
	 * and keeps existing tiles; an equal or smaller value changes nothing.
	 */
	public void addExpandedWalls(int expandedWallWidth) {
		if (expandedWallWidth > width) {
			for (int i = width; i < expandedWallWidth; i++) {
				this.tiles.add(RestaurantWallTile.getWallTile(0, 0));				
			}
			width = expandedWallWidth;
		}		
	}
	
	public int getWallType() {
		return wallType;
	}
	
	public int getWidth() {
		return width;
	}
	
	/**
	 * An index at or past the end yields null; a negative index still reaches List.get and throws.
	 */
	public RestaurantWallTile getWallTile(int idx) {
		return idx < tiles.size() ? tiles.get(idx) : null;
	}
	
	public int getItemId(int idx) {
		return tiles.get(idx).getItemId();
	}
	
	/**
	 * True for any index inside the tile list, whatever the tile holds.
	 */
	public boolean hasItemAt(int idx) {
		return idx >= 0 && idx < tiles.size();
	}
	
	/**
	 * Out-of-range indexes give 0, the same value a tile with no decoration holds.
	 */
	public int getDecorationItemId(int idx) {
		return (idx >= 0 && idx < tiles.size()) ? tiles.get(idx).getDecorationItemId() : 0;
	}
	
	public void setItem(int itemId, int decorationItemId, int idx) {
		RestaurantWallTile wallTile = tiles.get(idx);
		wallTile.setItemId(itemId);
		wallTile.setDecorationItemId(decorationItemId);
	}
	
	/**
	 * Reports whether any door changed since the last call and resets every set flag, so a second
	 * call with no new setOpenDoor change returns false; the loop does not stop early, so all
	 * flags get cleared.
	 */
	public boolean doorsToggled() {
		boolean toggled = false;
		for (RestaurantWallTile tile : tiles) {
			if (tile.doorToggled) {
				toggled = true;
				tile.setDoorToggled(false);
			}
		}
		return toggled;		
	}
	
	public List<RestaurantWallTile> getTiles() {
		return tiles;		
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new WallDriveStar(this);
	}
	
	/**
	 * Any value other than the two wall-type constants maps to "unknown".
	 */
	protected static String wallTypeToString(int wallType) {
		String type;
		switch (wallType) {
		case WALL_TYPE_X:
			type = "x";
			break;
			
		case WALL_TYPE_Z:
			type = "z";
			break;
			
		default:
			type = "unknown";
			break;
		}
		
		return type;
	}
	
	public String toString() {
		return "Wall[type=" + wallTypeToString(wallType) + ",width=" + width + ",tiles=" + tiles + "]";
	}
	
	public static class RestaurantWallTile {
		protected boolean openDoor;
		protected boolean doorToggled;
		protected int itemId;
		protected int decorationItemId;
		
		public RestaurantWallTile(int itemId, int decorationItemId) {
			this.itemId = itemId;
			this.decorationItemId = decorationItemId;
		}
	
		/**
		 * Marks the tile toggled only on a real change; setting the same state again leaves
		 * doorToggled as it is.
		 */
		public void setOpenDoor(boolean open) {
			if (open != openDoor) {
				openDoor = open;
				doorToggled = true;
			}
		}
		
		public void setItemId(int itemId) {
			this.itemId = itemId;
		}
	
		public int getItemId() {
			return itemId;
		}
		
		public void setDecorationItemId(int itemId) {
			this.decorationItemId = itemId;
		}
	
		public int getDecorationItemId() {
			return decorationItemId;
		}
	
		public boolean isOpenDoor() {
			return openDoor;
		}
	
		public void setDoorToggled(boolean toggled) {
			doorToggled = toggled;
		}
	
		public boolean isDoorToggled() {
			return doorToggled;
		}	
		
		public static RestaurantWallTile getWallTile(int itemId, int decorationItemId) {
			return new RestaurantWallTile(itemId, decorationItemId);
		}
		
		public String toString() {
			return "(" + itemId + "," + decorationItemId + ")";
		}		
	}
	
	/**
	 * Plain data holder; wallType takes a WALL_TYPE constant and indexOnWall is the tile index on
	 * that wall.
	 */
	public static class RestaurantDoor {
		public int itemId;
		public int wallType;
		public int indexOnWall;
		public boolean isBlocked;
		
		public String toString() {
			return "RestaurantDoor[itemId=" + itemId + ",wallType=" + wallTypeToString(wallType) + ",indexOnWall=" + indexOnWall + ",isBlocked=" + isBlocked + "]";
		}
	}
	
	/**
	 * Each ";" entry becomes one tile in order; its first "," field is the item id and an optional
	 * second field is the decoration id, each plus its offset. If the offsets were 100 and 200,
	 * "3,4;5" gives tiles (103,204) and (105,0). Null input returns null, and a non-numeric field
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public static Wall deserializeWall(String serializedWall, int wallType) {
		Wall wall = null;
		if (serializedWall == null) {
			wall = null;
		}
		else {
			String[] wallStrings = serializedWall.split(";");
			wall = new Wall(wallType, wallStrings.length);
			
			int idx = 0;
			for (String wallString : wallStrings) {
				String[] wallComponentStrings = wallString.split(",");
				if (wallComponentStrings.length > 0) {
					int itemId = Integer.valueOf(wallComponentStrings[0]) + GameContext.instance().appConstants.wallItemIdOffset;
					int decorationItemId = 0;
					if (wallComponentStrings.length > 1) {
						decorationItemId = Integer.valueOf(wallComponentStrings[1]) + GameContext.instance().appConstants.wallDecorationItemIdOffset; 
					}
					wall.setItem(itemId, decorationItemId, idx++);
				}
			}
		}
		
		return wall;
	}

	public List<Wall.RestaurantWallTile> tiles() {
		return this.tiles;
	}
}
