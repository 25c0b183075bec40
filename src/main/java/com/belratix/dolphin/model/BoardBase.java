/*
 * Holds one board's cells, size, user expansions and features, and answers spatial queries about
 * them. Cells sit in one list, and every lookup scans it in order, so the first match wins.
 * Point-space vertices are multiplied by 120 before they are compared with cell coordinates and
 * item sizes. A screen tap is resolved first by ray-testing cell, cursor and confirm-model views,
 * then by projecting the tap onto the ground. The bounding box of the base board plus completed
 * expansions is cached and only rebuilt when userExpansionsChanged is set; isOnBoard and
 * updateRoadCells read it.
 */
package com.belratix.dolphin.model;

import android.graphics.Point;
import android.graphics.RectF;
import android.util.Pair;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Citizen;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BoardBase {
	public static final int BoardTypeHome= 1;
	public static final int BoardTypeNeighbor = 2;
	public static final int BoardTypeCommunity = 3;
	public static final int BoardTypeTreasureIsland = 4;
	public static final int BoardTypeRpgArea = 5;
	
    public static final int CurrentWeatherDay = 0;
    public static final int CurrentWeatherNight = 1;
    
    public String background;
    public Map<String,Citizen> citizens;
    public int weather;// CurrentWeatherDay or CurrentWeatherNight
    
    protected static Board currentBoard = null;
    
    public int width;
    public int height;

    /**
     * Scanned linearly by every lookup below; when several cells match the same query, the one
     * added earliest is returned.
     */
    protected List<Cell> cells;
    
    public boolean hasLoaded;
    
    /**
     * Set only by prepare; nothing in this class resets it.
     */
    protected boolean isReady;

    /**
     * Holds one feature per type; adding another feature of the same type replaces the earlier
     * one.
     */
    private Map<BoardFeature.FeatureType,BoardFeature> boardFeatures;
    
    /**
     * userExpansionsChanged starts true so the first boundingBox call computes the box instead of
     * returning the still-null cache.
     */
    public BoardBase() {
        cells = new LinkedList<Cell>();
        hasLoaded = false;
        isReady = false;
        boardFeatures = new HashMap<BoardFeature.FeatureType,BoardFeature>();
        userExpansionsChanged = true;
        userExpansions = new StormHashMap();
    }
    
    /**
     * True only when the rects share an edge segment of positive length. Either their vertical
     * edges touch and their y-ranges overlap strictly, or their horizontal edges touch and their
     * x-ranges overlap strictly. For example, (0,0,10,10) and (10,5,5,10) give true, but
     * (0,0,10,10) and (10,10,5,5) meet only at a corner and give false.
     */
    public static boolean rectAdjacentRect(Rect me, Rect other) {
        if (((me.x + me.width == other.x) || (me.x == other.x + other.width))
            && (me.y < other.y + other.height)
            && (me.y + me.height > other.y)) {
            
            return true;
        }
        if (((me.y + me.height == other.y) || (me.y == other.y + other.height))
                && (me.x < other.x + other.width)
                && (me.x + me.width > other.x)) {
                return true;
            }
        return false;
    }
    
    public PathFinder pathFinder() {
        return null;
    }

    /**
     * The vertex's x and z are tested against the rect's x and y. RectF.contains includes the left
     * and top edges, excludes the right and bottom edges, and is false for an empty rect.
     */
    public static boolean rectContainsPoint(Rect me, Vertex point) {
        RectF rf = new RectF(me.x,me.y,me.x+me.width,me.y+me.height);
        return rf.contains(point.x,point.z);
    }

    /**
     * RectF.intersect uses strict comparisons, so rects that only touch along an edge give false;
     * the rf1 it reshapes is a local copy.
     */
    public static boolean rectIntersectsRect(Rect rect1, Rect rect2) {
        RectF rf1 = new RectF(rect1.x,rect1.y,rect1.x+rect1.width,rect1.y+rect1.height);
        RectF rf2 = new RectF(rect2.x,rect2.y,rect2.x+rect2.width,rect2.y+rect2.height);
        return rf1.intersect(rf2);
    }    
    /**
     * RectF.contains(RectF) is inclusive on all sides, so a zero-size rect lying on the far edge
     * of me still counts as contained; an empty me always gives false.
     */
    public static boolean rectContainsRect(Rect me, Rect other) {
    	RectF rf1 = new RectF(me.x,me.y,me.x+me.width,me.y+me.height);
    	RectF rf2 = new RectF(other.x,other.y,other.x+other.width,other.y+other.height);
        return rf1.contains(rf2);
    }
    
    /**
     * Returns the live list, so callers that add or remove through it change the board directly.
     */
    public List<Cell> getCells() {
        return cells;
    }
    public void addCell(Cell cell) {
        cells.add(cell);
    }
    
    public void removeCell(Cell cell) {
        cells.remove(cell);
    }
    
    /**
     * The old list is cleared before the swap, so anyone still holding it from getCells sees it
     * emptied; passing the current list itself leaves the board with no cells.
     */
    public void setCells(List<Cell> cells) {
        
        if (this.cells != null) {
            this.cells.clear();
        }
        this.cells = cells;
    }

    /** Return a cell for the given coordinates.
     */
    public Cell getCell(int x, int z) {
        // Matches only a cell anchored exactly at (x,z); a cell whose footprint merely covers that
        // spot is not found.
        Cell aCell;
        for (Iterator<Cell> iter = cells.iterator(); iter.hasNext();) {
            aCell = iter.next();
            if (x == aCell.x && z == aCell.z) {
                return aCell;
            }
        }
        return null;
    }
    
    /** Return a cell for the given point (in block space).
     */
    public Cell getCell(Vertex point){
        // Builds a 0.5-unit probe square at the scaled point and returns the first cell whose item
        // footprint overlaps it. For example, point (2,3) probes from (240,360): it matches a cell
        // at (120,360) with a 240-wide item (footprint to 360), but not one at (0,360) of the same
        // width, because that footprint ends exactly at 240 and RectF.intersects is strict.
        float sqSizeInPixels = .5f;
    	float pointX = point.x * 120;
    	float pointZ = point.z * 120;
        RectF newItemRect = new RectF(pointX, pointZ, pointX+sqSizeInPixels, pointZ+sqSizeInPixels);
        Cell worldCell;
        Iterator<Cell> itr = cells.iterator();
        while (itr.hasNext()) {
            worldCell = itr.next();
            Item boardGraph = worldCell.getItem();
            boolean intersects = newItemRect.intersects(worldCell.x, worldCell.z, worldCell.x+boardGraph.width, worldCell.z+boardGraph.height);
            if (intersects)
            {
                return worldCell;
            }
        }
        return null;
    }

    // for a given touch point (x,y) in *screen* coords, look across the entire
    // world to try to find a "clicked" cell target based on 3D hit detection logic
    static Cell sceneSelectAtScreenPoint(CGPoint p) {
    	// A factor of 1 leaves the screen coordinates unchanged apart from truncation to int.
    	float scaleFactor = 1.0f;
    	
        // create a line segment based on our hit point into the scene
    	Point touchPoint = new Point();
    	touchPoint.set((int) (p.x*scaleFactor), (int) (p.y*scaleFactor));
        Line ray = DriveEngine.currentScene.camera.getRay(touchPoint);
        
        // test all cell objects, including "virtual" cells
        List<BillboardPrimitive> hitPrims = new LinkedList<BillboardPrimitive>();
        for (Cell cell : Board.currentBoard().getCells()) {
            if (cell.associatedView() != null) {
                cell.associatedView().intersectsWithRay(ray, hitPrims);
            }
        }
        
        // test the cursor's attached cell
        Cell attachedCell = Cursor.instance().getAttachedCell();
        if (attachedCell != null && attachedCell.associatedView() != null) {
            attachedCell.associatedView().intersectsWithRay(ray, hitPrims);
        }
        
        // test the cursor
        if (Cursor.instance().associatedView() != null) {
            Cursor.instance().associatedView().intersectsWithRay(ray, hitPrims);
        }
        
        // test the confirm model's attached cell
       attachedCell = ConfirmModel.instance().getAttachedCell();
        if (attachedCell != null && attachedCell.associatedView() != null) {
            attachedCell.associatedView().intersectsWithRay(ray, hitPrims);
        }
        
    	Cell hitCell = null;
    	if (hitPrims.size() == 0)
    		return hitCell; 
   	
    	// After sorting with DriveScene.billBoardComparator the last primitive is taken as the
    	// hit, so that comparator's ordering decides which of several overlapping objects is
    	// selected.
    	Collections.sort(hitPrims, DriveScene.billBoardComparator);
    	BillboardPrimitive lastHit = hitPrims.get(hitPrims.size()-1);
    	// get the model (otherwise the cell object) belonging to the billboard
    	DriveModel gotObj = null;
    	if (lastHit.owner != null)
    	{
    		gotObj = lastHit.owner.model;
    	}
		
    	// A hit on the cursor's own billboard is redirected to the cell the cursor carries, which
    	// may be null.
    	if (gotObj == Cursor.instance())
    	{
    		return Cursor.instance().getAttachedCell();
    	}
		
		// Any owner model other than the cursor must be a Cell for this cast; a primitive without
		// an owner gives null.
		hitCell = (Cell) gotObj;
    	
    	return hitCell;
    }

    /**
     * Prefers the 3D hit. Otherwise the tap is projected onto the ground and the result is the
     * cursor's attached cell when the ground point equals its point exactly, or else the
     * getCell(Vertex) match when its item is non-null and not virtual.
     */
    public static Cell selectAtScreenPoint(CGPoint p) {
        Cell result = null;
        
        Cell sceneResult = sceneSelectAtScreenPoint(p);
        if (sceneResult != null) {
            result = sceneResult;
        }
    	else {
            Vertex touchOnGroundPoint = DriveEngine.currentScene.worldPointFromScreenPoint(p);
            Cell attachedCell = Cursor.instance().getAttachedCell();
            if (!(attachedCell != null && touchOnGroundPoint.equals(attachedCell.getPoint()))) {
                Cell calculatedCell = Board.currentBoard().getCell(touchOnGroundPoint);
                if ((calculatedCell != null && calculatedCell.getItem() != null && !calculatedCell.getItem().isVirtual())) {
                    result = calculatedCell;
                }
            }
            else {
                result = attachedCell;
            }
        }
        return result;
    }
    /**
     * Unlike getCell(Vertex), matches only a cell whose anchor point equals the vertex, as judged
     * by Vertex.equals.
     */
    public Cell getExactCell(Vertex point) {
        Cell checkCell;
        for (Iterator<Cell> iter = cells.iterator(); iter.hasNext();) {
        	checkCell = iter.next();
            if (checkCell.getPoint().equals(point))
            {
                return checkCell;
            }
        }
        return null;
    }
    /**
     * Adding the item id picks one cell among several anchored at the same point;
     * targetCellAtPoint uses this for fences.
     */
    public Cell getExactCell(Vertex point, int itemId) {
    	Cell checkCell;
        for (Iterator<Cell> iter = cells.iterator(); iter.hasNext();) {
        	checkCell = iter.next();
            if (checkCell.getPoint().equals(point) && checkCell.itemId == itemId) {
                return checkCell;
            } 
        }
        return null;
    }
    /**
     * Compares raw cell coordinates, not scaled vertex coordinates.
     */
    public Cell getExactCell(int x, int z, int itemId) {
    	Cell aCell;
        for (Iterator<Cell> iter = cells.iterator(); iter.hasNext();) {
        	aCell = iter.next();
            if (aCell.x == x && aCell.z == z && aCell.itemId == itemId) {
                return aCell;
            }
        }
        return null;
    }

    /** Find the first cell that has an item with the given itemid (which can be rotated).
     */
    public Cell firstCellWithItemId(int itemId) {
        // Both the requested id and each cell's item id are reduced to the unrotated id, so any
        // rotation of the same item matches. The id must load an item, because the result is
        // dereferenced at once.
        Item checkingItem = Item.loadById(itemId);
        
        itemId = checkingItem.getUnrotatedItemId();
        Cell aCell;
        for (Iterator<Cell> iter = cells.iterator(); iter.hasNext();) {
        	aCell = iter.next();
            if (aCell.getItem().getUnrotatedItemId() == itemId) {
                return aCell;
            }
        }
        return null;
    }
    /**
     * Exact float equality against height/120, so only a point exactly on that line counts; a
     * height of 1200 puts this edge at z 10. The right edge below uses width and x instead.
     */
    public boolean isOnLeftEdgeOfBoard(Vertex point) {
        return point.z == (float)height/120.0F;
    }
    public boolean isOnRightEdgeOfBoard(Vertex point) {
        return point.x == (float)width/120.0F;
    }
    /**
     * Uses a zero-size dummy item so only the point is tested. Because rectContainsRect is
     * inclusive, a point exactly on the far edge of the bounding box still counts as on the board.
     */
    public boolean isOnBoard(Vertex point) {
        Item dummyItem = new Item();
        dummyItem.width = 0;
        dummyItem.height = 0;
        return isOnBoard(point, dummyItem);
    }
    /**
     * The scaled point plus the item's width and height (0 when item is null) must fit inside
     * boundingBox. When USE_BLOCK_EXPANSION is on, that footprint must also not overlap any
     * catalogue expansion the user has not completed; the overlap test is strict, so only touching
     * an incomplete expansion's edge still passes.
     */
    public boolean isOnBoard(Vertex point, Item item) {
    	Rect aRect = new Rect(point.x*120.0F, point.z*120.0F, (item != null) ? item.width : 0, (item != null) ? item.height : 0);
    	
    	// first check if we're within the board and its completed expansions
    	Rect rect = this.boundingBox();
        if (Board.rectContainsRect(rect, aRect)) {
            // we're within the board; now check if we're overlapping any incomplete expansions
        	if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) {
        		StormHashMap expansions = GameContext.instance().expansions;
        		if (expansions != null) { 
        			for (Object key : expansions.keySet()) {
        				Expansion expansion = (Expansion) expansions.get(key);
        				// Catalogue keys are parsed as decimal ids, matching the string keys
        				// setSerializedUserExpansions puts into userExpansions.
        				int expansionId = Integer.valueOf((String) key);

        				UserExpansion userExpansion = userExpansion(expansionId);
        				
        				if (userExpansion != null && userExpansion.isComplete())
        					continue;
        				
                        if (BoardBase.rectIntersectsRect(aRect, expansion.rect())) {
                        	return false;
                        }
        				
        			}
        		}
        	}
            return true;
        }
    	return false;
    }

    public boolean isValidWallPoint(Vertex point) {
    	return false;
    }

    boolean extendedCGRectContainsPoint(Rect r, CGPoint pt) {
    	// correct for bias error on up/left edges due to partial comparison of block rects
    	Rect bias = new Rect(r.x, r.y, r.width+1, r.height+1);
    	return bias.contains(pt);
    }
    
	/**
	 * Covers the base board only; boundingBox adds the completed expansions.
	 */
	public Rect rect() {
		return new Rect(0, 0, width, height);
	}
	
    // return the bounding box of the base board + any complete expansions
    private Rect cachedBoundingBox;
    /**
     * Dirty flag for cachedBoundingBox. Anything that changes userExpansions, an expansion's
     * completion, or width and height must set it, or boundingBox keeps returning the old box.
     */
    public boolean userExpansionsChanged;
    public StormHashMap userExpansions;
    
    /**
     * Starts from (0,0,width,height) and grows to the union with each completed expansion. Base
     * 1200x1200 plus a completed expansion at x -600, z 0, 600x1200 gives Rect(-600,0,1800,1200).
     * While the flag is clear, the same cached instance is handed to every caller.
     */
    public Rect boundingBox() {
    	int x0 = 0;
    	int z0 = 0;
    	int x1 = width;
    	int z1 = height;
    	if (!userExpansionsChanged)
    		return cachedBoundingBox;
    	
    	// With expansions disabled, the base rect is still cached and the flag is still cleared.
    	if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) { 
    		// calculate the bounds of the completed user expansions
    		if (userExpansions != null) { 
    			for (Object key : userExpansions.keySet()) {
    				UserExpansion val = (UserExpansion) userExpansions.get(key);
    				if (val.isComplete()) {
    					Expansion exp = val.expansion();
    					x0 = Math.min(x0, exp.x);
    					z0 = Math.min(z0, exp.z);
    					x1 = Math.max(exp.x+exp.width, x1);
    					z1 = Math.max(exp.z+exp.height, z1);
    				}
    			}
    		}
    	}
    	userExpansionsChanged = false;
    	cachedBoundingBox = new Rect(x0, z0, x1 - x0, z1 - z0);
    	return cachedBoundingBox;
    }
    
    public boolean isLineSegmentOnBoardPeripheral(Vertex p1, Vertex p2) {
    	// returns true if both ends of the line segment lie in exactly one block (the base board or a completed expansion)
    	CGPoint p1cg = new CGPoint(p1.x*120.0F, p1.z*120.0F);
    	CGPoint p2cg = new CGPoint(p2.x*120.0F, p2.z*120.0F);
    	
    	// Counts the blocks (the base rect and each completed expansion) that hold both scaled
    	// endpoints under the widened containment test.
    	int countOfBlocksWithBothPoints = 0;
    	
    	if (extendedCGRectContainsPoint(rect(), p1cg) && 
    		extendedCGRectContainsPoint(rect(), p2cg))
    		++countOfBlocksWithBothPoints;
    	
    	if (userExpansions != null && userExpansions.values() != null) {
    		for (Object key : userExpansions.values()) { 
    			UserExpansion ue = (UserExpansion) key;
    			if (ue.isComplete()) {
    				Expansion exp = ue.expansion();
    				if (extendedCGRectContainsPoint(exp.rect(), p1cg) &&
    	                extendedCGRectContainsPoint(exp.rect(), p2cg))
    					++countOfBlocksWithBothPoints;
    				// Returns false as soon as a second block holds both ends; the final check
    				// also gives false when no block does.
    				if (countOfBlocksWithBothPoints >= 2)
    					return false;
    			}
    		}
    	}
    	
    	return (countOfBlocksWithBothPoints == 1);
    }
    
    /**
     * A fence needs a cell anchored exactly at the point with the same item id. Any other item, or
     * an id that loads no item, uses the footprint search of getCell(Vertex).
     */
    public Cell targetCellAtPoint(Vertex point, int itemId) {
        Cell targetCell;
        Item item = Item.loadById(itemId);
        if (item != null && item.isFence()) {
            targetCell = getExactCell(point, itemId);
        }
        else {
            targetCell = getCell(point);
        }
        return targetCell;
    }

    /**
     * Parses ';'-separated records of ','-separated integers: x, z, itemId, startTime, an optional
     * bits field, then secondaryItemId and state only when seven or more fields exist. Records
     * with fewer than four fields are skipped. For example, '0,0,7,10,3,9,1' becomes
     * Cell(0,0,7,9,1,10,3), and a six-field record keeps bits but ignores the sixth field.
     * Existing cells are cleared before parsing starts.
     */
    public void setSerializedCells(String serializedCells) {
    	Cell cell;
        cells.clear();
        String[] cellsArray = serializedCells.split(";");
        int secondaryItemId = 0;
        int state = 0;
        for (String serializedCell : cellsArray) {
        	String[] itemsArray = serializedCell.split(",");
            if (itemsArray.length >= 4)
            {
                int x = new Integer(itemsArray[0]);
                int z = new Integer(itemsArray[1]);
                int itemId = new Integer(itemsArray[2]);
                int startTime = new Integer(itemsArray[3]);
                int bits = 0;
                // These are declared outside the loop, so they are reset here to keep one record's
                // secondary id and state from carrying into the next.
                state = 0;
                secondaryItemId = 0;
                if (itemsArray.length >=5) {
                    bits = new Integer(itemsArray[4]);
                    if (itemsArray.length >= 7) {
                    	secondaryItemId = new Integer(itemsArray[5]);
                    	state = new Integer(itemsArray[6]);
                    }
                }
                cell = new Cell(x,z,itemId,secondaryItemId,state,startTime,bits);
  
                cells.add(cell);
            }
        }
        
    }
    
    /**
     * Each record is 'expansionId,matureTime' and records are ';'-separated; empty records are
     * skipped, so empty input leaves no expansions. Entries are keyed by the decimal id string
     * that userExpansion(int) looks up, and a repeated id replaces the earlier entry.
     */
    public void setSerializedUserExpansions(String serializedUserExpansions) {
        userExpansions.clear();
        String[] uexpsArray = serializedUserExpansions.split(";");
        for (String uexpEntry : uexpsArray) {
        	if (uexpEntry.length() == 0)
        		continue;
        	String[] uexpArray = uexpEntry.split(","); 
           
            int expansionId =  Integer.valueOf(uexpArray[0]);
            int matureTime = Integer.valueOf(uexpArray[1]);
        
            UserExpansion ue = UserExpansion.userExpansion(expansionId,matureTime);
        
            userExpansions.put(String.valueOf(expansionId),ue);
        }
        // Forces the next boundingBox call to rebuild the box from the new set.
        userExpansionsChanged = true;
    }
    
    /**
     * Two passes. First, each road or river cell marks its four orthogonal neighbour positions in
     * a map keyed "x"+"x"+"z", one map for roads and another for rivers, so roads and rivers never
     * count each other. Second, each road or river cell copies the mask stored under its own key.
     * For example, a road at (240,240) sets bit 3 (value 8) under "360x240", so a road at
     * (360,240) ends up with 8 set, meaning a road one step lower in x.
     */
    public void updateRoadCells() {
        StormHashMap nearbyRoadCells = new StormHashMap();

        StormHashMap nearbyRiverCells = new StormHashMap();

        for (Cell cell : cells) {
            // Every cell is reset first, so cells that are neither road nor river keep 0.
            cell.roadNeighbors = 0;
            cell.riverNeighbors = 0;
            
            StormHashMap dictionaryToUpdate;
            if (cell.isRoad()) {
                dictionaryToUpdate = nearbyRoadCells;
            }
            else if (cell.isRiver()) {
                dictionaryToUpdate = nearbyRiverCells;
            }
            else {
                // only interested in river and road cells
                continue;
            }

            int[] indices = null;
            if (AppBase.RPG_STORY()) {
                // Under RPG story, neighbours are two steps of 120 away instead of one.
                indices = new int[] { -2, 2 };
            } else {
                indices = new int[] { -1, 1 };
            }
            
            for (int i = 0; i< 2; i++) {
                for (int j = 0; j< 2; j++) {
                    // With i=0 only z moves, by plus or minus one step; with i=1 only x moves, so
                    // the two loops visit exactly four neighbours.
                    int newx = cell.x + indices[j] * 120 * i;
                    int newz = cell.z + indices[j] * 120 * (i-1);
                    Rect boardRect = boundingBox();
                    // The bounds use only the box's width and height measured from 0, so neighbour
                    // positions below 0 are always skipped, even when a completed expansion
                    // extends there.
                    if (!(newx >= 0 && newx <= boardRect.width - 120.0F && newz >= 0 && newz <= boardRect.height - 120.0F)) {
                        continue;

                    }
                    String newKey = String.valueOf(newx) + "x" + String.valueOf(newz);
                    int currentRoadNeighbors = dictionaryToUpdate.getInt(newKey);
                    currentRoadNeighbors |= (1 <<  getIndex(cell,newx,newz));
                    dictionaryToUpdate.put(newKey,new Integer(currentRoadNeighbors));
                }
            }
        }
       
        for (Cell cell : cells) {
            if (!cell.isRoad() && !cell.isRiver()) {
                continue;
            }
            String thisCellKey = String.valueOf(cell.x) + "x" + String.valueOf(cell.z);
            if (cell.isRoad())  {
                cell.roadNeighbors = nearbyRoadCells.getInt(thisCellKey);
            }
            else if (cell.isRiver()) {
                cell.riverNeighbors = nearbyRiverCells.getInt(thisCellKey);
            }
        }
    }
    
    
    /**
     * Probes four 0.5-unit squares placed one item footprint away from the target's anchor: 0
     * beyond +z, 1 beyond +x, 2 toward -z, 3 toward -x. A 240-wide item at point (1,1) probes x
     * 360 for direction 1 and x -120 for direction 3. The sorted result can repeat a direction
     * when several roads overlap the same probe.
     */
    public List<Integer> neighborRoadCellsRotation(Cell targetCell) {
        Vertex targetPoint = targetCell.getPoint();
        float cellWidth = (float)targetCell.getItem().width/120.0F;
        float cellHeight = (float)targetCell.getItem().height/120.0F;
        
        float targetPointX = targetPoint.x*120.0F;
        float targetPointZ = targetPoint.z*120.0F;
        RectF testRect0 = new RectF(targetPointX,(targetPoint.z+cellHeight)*120.0F,targetPointX+.5f,(targetPoint.z+cellHeight)*120.0F+.5f);
        RectF testRect1 = new RectF((targetPoint.x+cellWidth)*120.0F,targetPointZ,(targetPoint.x+cellWidth)*120.0F+.5f,(targetPointZ+.5f));
        RectF testRect2 = new RectF(targetPointX,(targetPoint.z-cellHeight)*120.0F,targetPointX+.5f,((targetPoint.z-cellHeight)*120.0F)+.5f);
        RectF testRect3 = new RectF((targetPoint.x-cellWidth)*120.0F,targetPointZ,((targetPoint.x-cellWidth)*120.0F)+.5f, targetPointZ+.5f);
        List<Integer> roadRotation = new ArrayList<Integer>();
       
        for (Cell cell : cells) {
            if (!cell.isRoad()) {
                continue;
            }
            Item gobj = cell.getItem();
            boolean intersects = testRect0.intersects(cell.x,cell.z,cell.x+gobj.width,cell.z+gobj.height);
            if (intersects) {
                roadRotation.add(0);
            }
            intersects = testRect1.intersects(cell.x,cell.z,cell.x+gobj.width,cell.z+gobj.height);
            if (intersects) {
                roadRotation.add(1);
            }
            intersects = testRect2.intersects(cell.x,cell.z,cell.x+gobj.width,cell.z+gobj.height);
            if (intersects) {
                roadRotation.add(2);
            }
            intersects = testRect3.intersects(cell.x,cell.z,cell.x+gobj.width,cell.z+gobj.height);
            if (intersects) {
                roadRotation.add(3);
            }
                        
        }
    	Collections.sort(roadRotation);
    	
        return roadRotation;
    }
    
    /**
     * Direction code of (xval,zval) seen from the cell: 1 for lower x, 3 for higher x; otherwise 0
     * for lower z and 2 for equal or higher z. The x test wins, and the cell's own position yields
     * 2.
     */
    private int getIndex(Cell cell,int xval,int zval) {
        if (xval < cell.x) {
            return 1;
        }
        else if (xval > cell.x) {
            return 3;
        }
        if (zval < cell.z) {
            return 0;
        }
        else {
            return 2;
        }
    }
    
	/**
	 * Does nothing until AppBase.hasLoaded is set; after that, only cells whose item reports
	 * updatesFrame are refreshed.
	 */
	public void checkForUpdatedFrame() {
		if (AppBase.hasLoaded) {
			for (Cell cell : cells) {
				// If the cell wants its frame updated, then animate it
				if (cell.getItem().updatesFrame()) {
					cell.refreshView();
				}
			}
		}
	}
	
	// refresh the view of every cell on this board
	public void addToWorld() {
		for (Cell cell : cells) {
			cell.refreshView();
		}
	}
	
	// clear the associated view of every cell on this board
	public void removeFromWorld() {
		for (Cell cell : cells) {
			cell.clearAssociatedView();
		}
	}
	
	/**
	 * Performs the same per-cell refresh as addToWorld.
	 */
	public void refreshAll() {
		for (Cell cell : cells) {
			cell.refreshView();
		}
	}
	
	/**
	 * The early return makes repeated calls do nothing once the board is ready.
	 */
	public void prepare() {
		if (isReady)
			return;
		
		isReady = true;
	}
	
	// refresh the view of all the board's features
	public void refreshView() {
		// Acts on board features only; cell views are handled by addToWorld and refreshAll.
		for (BoardFeature bf : boardFeatures.values())
			bf.refreshView();
	}
	
	// nullify the board's feature views
	public void clearAssociatedView() {
		for (BoardFeature bf : boardFeatures.values())
			bf.clearAssociatedView();
	}
	
	// hit-test all board items and return the closest one
	// to the eye, if any
	public Pair<Cell, Float> getBestCell(Line ray) {
		Cell bestCell = null;
		float bestDistance = 0;
		for (Cell cell : cells) {
			Vertex pt = Vertex.make();
			if (cell.associatedView() != null && cell.associatedView().intersectsWithRay(ray, pt)) {
				float distance = pt.distance(ray.start);
				if (bestCell == null || distance < bestDistance) {
					bestCell = cell;
					bestDistance = distance;
				}
			}
		}
		return Pair.create(bestCell, (Float)bestDistance);
	}
	
	public void dealloc() {
	}
	
	/**
	 * Applies one board type to every cell currently held; cells added later keep their own value.
	 */
	public void setCellsToBoardType(CurrentBoardType cbt) {
		for (Cell c : cells) {
			c.cellBoardType = cbt;
		}
	}

	public void setGroundFlags(int x, int z) {
		
	}
	
	public void reconstructScene() {
		
	}

	public boolean isAdjacentToPath(Cell cell, boolean cached) {
		return true;
	}
	
    /**
     * Counts the user expansions whose isComplete is true.
     */
    public int completedUserExpansionCount() {
    	int count = 0;
    	for (Object val : userExpansions.values()) {
    		UserExpansion ue = (UserExpansion) val;
    		if (ue.isComplete())
    			++count;
    	}
    	return count;
    }
    
    /**
     * Returns the first incomplete entry the map's iteration reaches; with several incomplete
     * entries, this code does not fix which one is returned.
     */
    public UserExpansion incompleteUserExpansion() {
    	for (Object val : userExpansions.values()) {
    		UserExpansion ue = (UserExpansion) val;
    		if (!ue.isComplete())
    			return ue;
    	}
    	return null;
    }
    
    public UserExpansion userExpansion(int expansionId) {
    	return (UserExpansion) userExpansions.get(String.valueOf(expansionId));
    }
    
    public Expansion nextExpansion() {
    	// the expansion with the lowest id that the user doesn't have yet
    	Expansion nextExpansion = null;
    	StormHashMap expansions = GameContext.instance().expansions;
    	if (expansions != null) {
    		for (Object key : expansions.keySet()) {
    			Expansion expansion = (Expansion) expansions.get(key);
    			// Any catalogue entry the user holds, complete or not, is skipped. With catalogue
    			// ids 3, 5 and 8 and the user holding 3, the result is 5; with no catalogue, it is
    			// null.
    			if (userExpansion(expansion.id) == null &&
    				(nextExpansion == null || expansion.id < nextExpansion.id))
    						nextExpansion = expansion;
    		}
    	}
    	return nextExpansion;
    }
    
    /**
     * Counts cells per unrotated item id, so rotated variants are pooled and cells under
     * construction are left out. Two cells of one item in different rotations plus a third under
     * construction give a count of 2.
     */
    public HashMap<Integer, Integer> itemCounts() {
    	HashMap<Integer,Integer> itemCounts = new HashMap<Integer,Integer>();
    	Iterator<Cell> itr1 = cells.iterator();
        while (itr1.hasNext()) {
            Cell cell = itr1.next();
            if (!cell.isUnderConstruction()) {
            	Integer itemId = new Integer(cell.getItem().getUnrotatedItemId());
            	int count = 1;
            	if (itemCounts.containsKey(itemId)) {
            		count += itemCounts.get(itemId).intValue();
            	}
            	itemCounts.put(itemId, count);
            }
        }
        return itemCounts;
    }
	public void setupPathfinder()
	{
	}

	public Cell bank()
	{
		return null;
	}

	/**
	 * Stores under featureKey, replacing any feature already registered for that type.
	 */
	public void addBoardFeature(BoardFeature feature, BoardFeature.FeatureType featureKey) {
		boardFeatures.put(featureKey, feature);
	}
	public BoardFeature boardFeatureForType(BoardFeature.FeatureType featureType) {
		return boardFeatures.get(featureType);
	}

}
