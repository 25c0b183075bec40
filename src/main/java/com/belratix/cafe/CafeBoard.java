/*
 * Keeps the cafe board's occupancy grid. The board's width and height are cut into 120-unit
 * squares, and for each square the code records the cell on it and whether an avatar holds it.
 * fillPathMapAndCellMap builds both grids and the PathFinder's walkable map in one pass.
 * getPathFinder runs that build lazily while the path finder is still 0 by 0. The isBoardTaken
 * queries and setBoardTakenByAvatar read and write flat arrays at index z * columns + x. The
 * serialized setters pass data on to the wall and ground features registered in the constructor.
 */
package com.belratix.cafe;

import android.util.Log;

import com.belratix.app.model.Cell;
import com.belratix.app.model.Land;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardBase;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.GroundFeature;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;

import java.util.List;

public class CafeBoard extends BoardBase
{
	/**
	 * One flag per grid square, indexed like cellsAtLocation. It stays null until the first
	 * fillPathMapAndCellMap, and it is kept across later rebuilds while the square count stays the
	 * same.
	 */
	private boolean[] boardTakenByAvatarFlags;
    private Land      land;
    /**
     * The cell on each grid square, or null where the square is empty or holds item id 2. Its
     * length matches boardSize once a grid has been built.
     */
    private Cell[]    cellsAtLocation;
    private int       boardSize;
    protected PathFinder pathFinder;

    public CafeBoard()
    {
    	super();
        this.land = new Land();
        this.pathFinder = new PathFinder();
        // The casts to WallFeature and GroundFeature further down fetch these two registrations by
        // type.
        this.addBoardFeature(new WallFeature(), BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        this.addBoardFeature(new GroundFeature(), BoardFeature.FeatureType.GROUND_FEATURE_TYPE);
    }

    
    @Override
    public void dealloc()
    {
    	pathFinder = null;
        if ( land != null)
            land.clearAssociatedView();
    	// Cells are walked only once a grid has been built, because boardSize stays 0 and
    	// cellsAtLocation stays null until then.
    	if (boardSize > 0)
        {
            for (Cell loc : cellsAtLocation)
                if ( loc != null)
                    loc.clearAssociatedView();
        }
    	
    	cellsAtLocation = null;
         // With the size back at 0, the next build reallocates the cell array.
         boardSize = 0;
    	
    	super.dealloc();
    }

    public Land getLand()
    {
        if (this.land == null)
            this.land = new Land();
        return this.land;
    }

    public PathFinder getPathFinder()
    {
        // A 0 by 0 map means no grid has been built yet, so the first caller builds it.
        if ( pathFinder.getWidth() == 0 && pathFinder.getHeight() == 0 )
        {
            fillPathMapAndCellMap();
        }
        return this.pathFinder;
    }
    
    @Override
    public PathFinder pathFinder()
    {
    	return getPathFinder();
    }
    
    protected void fillPathMapAndCellMap()
    {
        // Squares are 120 units wide, and integer division drops any remainder. A 1250 by 600
        // board gives 10 by 5 squares, 50 in all.
        int boardWidth = width / 120;
        int boardHeight = height / 120;
        int newBoardSize = boardWidth * boardHeight;
        
        pathFinder.createMap( boardWidth, boardHeight );
        // The cell array is replaced only when the square count changes. Otherwise the loop below
        // overwrites every slot.
        if (newBoardSize != boardSize)
        {
            cellsAtLocation = new Cell[ newBoardSize ];
            boardSize = newBoardSize;
        }
        
        for (int x = 0; x < boardWidth; x++)
        {
            for (int z = 0; z < boardHeight; z++)
            {
                Vertex location = Vertex.make(x, 0.0f, z);
                Cell cell = getCell(location);
                // Item id 2 counts as an empty square: it is marked false on the path map and left
                // out of the cell array.
                if (cell != null && cell.itemId != 2)
                {
                    getPathFinder().setMap(x, z, true);
                    cellsAtLocation[ (z * boardWidth) + x ] = cell;
                }
                else
                {
                    getPathFinder().setMap(x, z, false);
                    cellsAtLocation[ (z * boardWidth) + x ] = null;
                }
            }
        }
        
        // Avatar flags are reset only when the grid size changes, so rebuilding a same-size board
        // keeps existing claims. After a reset, every door square starts out claimed, using the
        // door location's x and y as grid x and z.
        if (this.boardTakenByAvatarFlags == null || this.boardTakenByAvatarFlags.length != newBoardSize)
        {
        	this.boardTakenByAvatarFlags = new boolean[newBoardSize];
        	WallFeature wallFeature = (WallFeature)boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        	List<Wall.RestaurantDoor> doors = wallFeature.doors();
        	if (doors != null)
        	{
	        	for (Wall.RestaurantDoor door : doors)
	        	{
	        		Vertex doorLocation = wallFeature.locationForDoor(door);
	        		this.setBoardTakenByAvatar(true, (int) doorLocation.x, (int) doorLocation.y);
	        	}
        	}
        }
    }

   
    public void refreshPathFindingInfo()
    {
        // The grids are rebuilt before the wall feature refreshes its door info.
        this.fillPathMapAndCellMap();
        
        ((WallFeature)boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE)).refreshDoorsInfo();
    }

    public boolean isBoardTakenByCell(int positionX, int positionZ)
    {
        assert(positionX < 120 && positionZ < 120);

        int boardWidth = width / 120;
        int boardHeight = height / 120;

        // Squares outside the grid count as taken. On a 5 by 4 grid, (5,0) returns true, while
        // (4,3) reads index 3 * 5 + 4 = 19.
        if (positionX < 0 || positionX >= boardWidth|| positionZ < 0 || positionZ >= boardHeight)
            return true;
        if (cellsAtLocation[(positionZ * boardWidth) + positionX] != null)
            return true;

        return false;
    }
    
    public boolean isBoardTakenByAvatar(int positionX, int positionZ)
    {
    	assert(positionX < 120 && positionZ < 120);

        int boardWidth = width / 120;
        int boardHeight = height / 120;

        if (positionX < 0 || positionX >= boardWidth|| positionZ < 0 || positionZ >= boardHeight)
            return true;
        
        return boardTakenByAvatarFlags[(positionZ * boardWidth) + positionX];
    }
    
    public boolean isBoardTakenByAny(int positionX, int positionZ)
    {
    	assert(positionX < 120 && positionZ < 120);

        int boardWidth = width / 120;
        int boardHeight = height / 120;
        
        if (positionX < 0 || positionX >= boardWidth|| positionZ < 0 || positionZ >= boardHeight)
            return true;

        int position = (positionZ * boardWidth) + positionX;
        
        // A square is taken by anything when it holds a cell, an avatar flag, or both.
        return cellsAtLocation[position] != null || boardTakenByAvatarFlags[position] == true;
    }
    
    public void setBoardTakenByAvatar(boolean value, int positionX, int positionZ)
    {
    	assert(positionX < 120 && positionZ < 120);

        // Before the first grid build there are no flags, and the call does nothing.
        if (this.boardTakenByAvatarFlags != null)
        {
	        int boardWidth = width / 120;
	        int boardHeight = height / 120;
	        
	        // Out-of-range squares are logged and ignored, not written.
	        if (positionX < 0 || positionX >= boardWidth|| positionZ < 0 || positionZ >= boardHeight)
	        {
	        	Log.e("Storm8", String.format("Tried to set illegal coordinates %d,%d", positionX, positionZ));
	            return;
	        }
	        
	        boardTakenByAvatarFlags[(positionZ * boardWidth) + positionX] = value;
        }
    }
   
    /**
     * These setters hand the serialized strings to the wall or ground feature without parsing them
     * here.
     */
    public void setSerializedWallx(String serializedWallx)
    {
    	((WallFeature)boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE)).setSerializedWallx(serializedWallx);
    }
    
    public void setSerializedWallz(String serializedWallz)
    {
    	((WallFeature)boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE)).setSerializedWallz(serializedWallz);
    }
    
    public void setSerializedGroundTiles(String serializedGroundTiles)
    {
    	((GroundFeature)boardFeatureForType(BoardFeature.FeatureType.GROUND_FEATURE_TYPE)).setSerializedGroundTiles(serializedGroundTiles);
    }
    
    public void setSerializedBlockExpandedGroundTiles(String serializedBlockExpandedGroundTiles)
    {
    	((GroundFeature)boardFeatureForType(BoardFeature.FeatureType.GROUND_FEATURE_TYPE)).setSerializedBlockExpandedGroundTiles(serializedBlockExpandedGroundTiles);
    }
}
