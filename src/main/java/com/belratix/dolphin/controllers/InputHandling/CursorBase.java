/*
 * Lets the player drag one board cell under the pointer, then either commits it to a new board
 * position or puts it back where it started. setAttachedCell records the cell's starting point and
 * item id and lifts its billboards to layer 700 so the cell draws above the others. moveCursorTo
 * turns screen points into snapped world points, falling back to a wall intersection or the last
 * accepted point when the point is outside the board. doneMovingCellAt and cancelMovingCell finish
 * the drag by detaching. All these methods share the attached-cell fields, so a cell must be
 * attached before moves do anything.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.ConfigManager;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;
import com.belratix.dolphin.model.WallFeatureManager;
import com.belratix.dolphin.view.CursorDriveStar;
import com.belratix.dolphin.view.FarmDriveStar;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.WallDriveStar;

public class CursorBase extends DriveModel {

    /**
     * Created on the first call to instance() and reused after that.
     */
    private static Cursor _instance = null;

    public static Cursor instance() {
        if (_instance==null) {
            _instance = new Cursor();
        }
        return _instance;
    }

    protected Cell attachedCell = null;
    /**
     * Point the cell had when it was attached; cancelMovingCell and doneMovingCellAt put the cell
     * back here before restoring or moving it.
     */
    protected Vertex originalCellPosition;

    /**
     * Last point accepted during the drag; moveCursorTo falls back to it when a point outside the
     * board cannot be occupied.
     */
    protected Vertex previousPoint;
    /**
     * While true, a cell may be attached and dragged outside the allowed board; moveCursorTo
     * clears it as soon as the point lands inside, so it lasts only until the first inside move.
     */
    protected boolean allowedOutside;

    /**
     * Item id at attach time, used by cancelMovingCell to restore the item and by
     * NEW_ITEM_MOVE_MODE to detect a changed item.
     */
    public int originalCellItemId = 0;
    /**
     * Set by each move and cleared on attach and when the move is done.
     */
    public boolean currentlyMoving;
    
    // ----------------------------------------------------------------------
    // cursor movement methods
    // ----------------------------------------------------------------------

    public void setAttachedCell(Cell cell) {

        // The old cell is detached before the new one is checked, so a rejected cell leaves
        // nothing attached.
        if(attachedCell!=cell) {
            Cell oldCell = attachedCell;
            attachedCell = null;

            // A cell is accepted when outside placement is allowed, when it is null (a plain
            // detach), or when its item fits the allowed board; a rejected cell keeps the previous
            // originalCellPosition and item id.
            if (allowedOutside || (cell==null) || BoardManager.instance().insideAllowedBoardWithItem(cell.getItem(), cell.getPoint())) {
                GameController.instance().setSelectedCell(null);
                attachedCell = cell;
                if(attachedCell!=null) {
                    originalCellPosition = attachedCell.getPoint();
                    originalCellItemId = attachedCell.itemId;
                }
                currentlyMoving = false;
                // Resetting to the start point means the first rejected move snaps back to where
                // the drag began.
                previousPoint = originalCellPosition;
            }
            // Drops the old cell's billboards back to the normal layer.
            setOverrideLayerForCell(oldCell, 0);
            associatedView().refresh();
            if (oldCell!=null) {
                // Phantom cells lose their view instead of being redrawn.
                if (oldCell.phantom) {
                    oldCell.clearAssociatedView();
                } else {
                    oldCell.refreshView();
                }
            }
            // Layer overrides changed, so the billboard draw order must be sorted again.
            DriveEngine.currentScene.dirtyBillboardSort();
        }

        // Runs even when the cell did not change, so a failed attach also clears the moving-item
        // state.
        if (attachedCell==null) {
            CallCenter.getGameActivity().setMovingItem(false);
        }

        // A null cell makes this a no-op, so it is safe after a detach or a rejected attach.
        setOverrideLayerForCell(attachedCell, 700);

        refreshView(); // Ensure the cursor is drawn 
    }

    public Cell getAttachedCell() {
        return attachedCell;
    }

    /**
     * Applies the layer to every non-null billboard of the cell's view, plus the halo of a
     * FarmDriveStar, then redraws the cell; a null cell does nothing.
     */
    public void setOverrideLayerForCell(Cell oldCell, int layer) {
        if (oldCell!=null) {
            if (oldCell.associatedView()!=null) {
                BillboardPrimitive[] bList = oldCell.associatedView().billboardList();
                for (int i=0; bList!=null && i < bList.length;i++) {
                    BillboardPrimitive b = bList[i];
                    if (b!=null) {
                        b.overrideLayer = layer;
                    }
                }
                if (oldCell.associatedView() instanceof FarmDriveStar) {
                    ((FarmDriveStar)oldCell.associatedView()).halo().overrideLayer = layer;
                }
            }
            oldCell.refreshView();
        }
    }

    public boolean cursorValidAtCurrentPoint()
    {
        boolean b = false;
        if(attachedCell!=null) {
            // Wall tiles and wall decorations are valid at once if the wall accepts them at this
            // orientation, or if wall placement mode is off; otherwise they fall through to the
            // general checks below.
            if(attachedCell.getItem().isWallTile() || attachedCell.getItem().isWallDecoration()) {
                GroundAndWallDriveStar groundAndWallDriveStar = (GroundAndWallDriveStar)attachedCell.associatedView();
                int wallType = BoardManager.instance().wallTypeForItemRotation(groundAndWallDriveStar.getItemOrientation());

                if(WallFeatureManager.instance().canPlaceOnWall(attachedCell.point(), attachedCell.itemId, wallType) || !CallCenter.getGameActivity().isPlacingWallItems())
                    return true;
            }

            // An item whose denominator is 1 or less must sit on whole coordinates, e.g. x = 3.5
            // with denominator 1 is rejected.
            if(AppBase.ANIMAL_STORY()) {
                Item item = attachedCell.getItem();
                int xDenominator = item.getXWorldPointDenominator();
                Vertex point = attachedCell.point();
                if(xDenominator<=1) {
                    if (point.x!=(int)point.x) {
                        return false;
                    }
                }

                int zDenominator = item.getZWorldPointDenominator();
                if(zDenominator<=1) {
                    if (point.z!=(int)point.z) {
                        return false;
                    }
                }
            }
            // Valid if the item can occupy the point, can update the cell already there, or is a
            // ground tile being placed that lies on the board.
            if(BoardManager.instance().canOccupyCell(attachedCell.getPoint(), attachedCell.itemId, attachedCell)
               || BoardManager.instance().canUpdateCell(Board.currentBoard().getExactCell(attachedCell.getPoint()), attachedCell.itemId)
               || (CallCenter.getGameActivity().isPlacingGroundTile() && Board.currentBoard().isOnBoard(attachedCell.point(), attachedCell.getItem()))
               ) {
                b=true;
            } else {
                b=false;
            }
        }
        return b;
    }

    /**
     * Returns true only in RPG_STORY with a cell attached whose item has maturity above 0 and is
     * not next to a path; every other case returns false.
     */
    public boolean cursorWarningAtCurrentPoint()
    {
        // rpg-only method that determines whether or not a grown crop is away from any existing path
        boolean b = true;
        if(AppBase.RPG_STORY() && attachedCell!=null) {
            if(attachedCell.getItem().maturity>0) { // if it's a crop, check if it's adjacent to a path
                b = !Board.currentBoard().isAdjacentToPath(attachedCell, false);
            }
            else {
                b=false;
            }
        }
        else {
            b=false;
        }

        return b;
    }

    public void moveCursorTo(CGPoint screenPoint) {
        if (attachedCell != null) {
            Item item = attachedCell.getItem();
            Vertex point;
            // These stories pass the item's own denominators capped at 2, e.g. a denominator of 4
            // is passed as 2.
            if(AppBase.ANIMAL_STORY() || AppBase.CREATURE_STORY()) {
                int allowedWorldPointDenominatorX = item.getXWorldPointDenominator();
                int allowedWorldPointDenominatorZ = item.getZWorldPointDenominator();
                if(allowedWorldPointDenominatorX>2)
                    allowedWorldPointDenominatorX = 2;
                if(allowedWorldPointDenominatorZ>2)
                    allowedWorldPointDenominatorZ = 2;

                point = DriveEngine.currentScene.worldPointFromScreenPoint(screenPoint, allowedWorldPointDenominatorX, allowedWorldPointDenominatorZ, 0);
            }
            else if(AppBase.PET_HOTEL_STORY()) {
                point = DriveEngine.currentScene.worldPointFromScreenPoint(screenPoint, 1, 1, 0);
            } else {
                point = DriveEngine.currentScene.worldPointFromScreenPoint(screenPoint);
            }
            
            if(attachedCell!=null) {
                currentlyMoving = true;
                // Snaps to the grid first; the listed stories then snap again to the item's own
                // denominators.
                point.snapToGrid();
                boolean insideBoard = BoardManager.instance().insideAllowedBoardWithItem(item,point);
                // Once the point is inside the board, outside placement stays off for the rest of
                // the drag.
                if ( insideBoard) {
                    allowedOutside = false;
                }
                if (AppBase.RESTAURANT_STORY() || AppBase.TREASURE_STORY() || AppBase.NIGHTCLUB_STORY() ||
                    AppBase.FASHION_STORY() || AppBase.CITY_STORY() || AppBase.RPG_STORY()) {
                    int itemXDenominator = item.getXWorldPointDenominator();
                    int itemZDenominator = item.getZWorldPointDenominator();
                    point.snapToGrid(itemXDenominator, itemZDenominator);
                }
                // When outside the board with negative x or z, the point moves onto the x wall at
                // its hit index (z = 0); failing that, onto the z wall (x = 0). A result of -1
                // means no hit, and a missing z wall ends the move unchanged.
                if (!allowedOutside && !insideBoard) {
                    WallFeature wallFeature = (WallFeature)Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
                    if (wallFeature!=null && (point.x < 0 || point.z < 0)) {
                        Wall wallA = wallFeature.wallx();
                        int wallAIntersection = 0;
                        if (wallA!=null) {
                            WallDriveStar wallAView = (WallDriveStar)wallA.associatedView();                        
                            wallAIntersection = wallAView.wallIntersectionAt(screenPoint);
                        }
                        if (-1 != wallAIntersection) {
                            DriveScene.instance().screenCoordinatesForVertex(Vertex.make(wallAIntersection + 0.5f, 0, 0.5f));
                            point.x = wallAIntersection;
                            point.z = 0;
                        } else {
                            Wall wallB = wallFeature.wallz();
                            if (wallB==null) {
                                return;
                            }
                            WallDriveStar wallBView = (WallDriveStar)wallB.associatedView();
                            int wallBIntersection = wallBView.wallIntersectionAt(screenPoint);
                            if (-1 != wallBIntersection) {
                                DriveScene.instance().screenCoordinatesForVertex(Vertex.make(0.5f, 0, wallBIntersection + 0.5f));
                                point.x = 0;
                                point.z = wallBIntersection;
                            }

                        }
                    }
                    // If the point still cannot be occupied, the cell stays at the last accepted
                    // point.
                    if(BoardManager.instance().canOccupyCell(point, attachedCell.itemId, attachedCell)) {
                        // do nothing
                    } 
                    else {
                        point = previousPoint;
                    }
                }
                previousPoint = point;
                attachedCell.setPoint(point);
                attachedCell.refreshView();
                associatedView().refresh();
                
                DriveEngine.currentScene.dirtyBillboardSort();
            }
        }
    }

    /**
     * Restores both position and item id before detaching; the detach also resets the layer
     * override.
     */
    public void cancelMovingCell() {
        if(attachedCell!=null) {
            attachedCell.setPoint(originalCellPosition);
            attachedCell.setItemId(originalCellItemId);
            attachedCell.refreshView();
            this.setAttachedCell(null);
            associatedView().refresh();
        }
    }
    
    public void doneMovingCell() {
        if(attachedCell!=null) {
            doneMovingCellAt(attachedCell.getPoint());
        }
    }
    
    /**
     * The cell is put back at its original point first, so moveCell starts from the cell's
     * recorded position.
     */
    public void doneMovingCellAt(Vertex atPoint) {
        if (attachedCell!=null) {
            currentlyMoving = false;
            attachedCell.setPoint(originalCellPosition);
            
            int newItemId = 0;
            // In this mode a changed item id is passed to moveCell and the cell reverts to its
            // original id; 0 means the item was not changed.
            if (ConfigManager.instance().boolValue("NEW_ITEM_MOVE_MODE")) {
                if (attachedCell.itemId != originalCellItemId) {
                    newItemId = attachedCell.itemId;
                }
                attachedCell.setItemId(originalCellItemId);
            }

            // On success both the old and new cells are redrawn and a sound plays; on failure only
            // the attached cell is redrawn, and it is detached either way.
            if(BoardManager.instance().moveCell(attachedCell, atPoint, newItemId)) {
                Cell newCell = Board.currentBoard().getCell(atPoint);
                if (attachedCell!=null && attachedCell!=newCell) {
                    attachedCell.refreshView();
                }
                if (newCell!=null) {
                    newCell.refreshView();
                }
                AppBase.instance().playSound("plant_decoration");
            } else {
                attachedCell.refreshView();
            }
            this.setAttachedCell(null);
            associatedView().refresh();
        }
    }
    
    /**
     * Must be set before setAttachedCell for a cell outside the board to be accepted.
     */
    public void setAllowedOutside(boolean newAllowedOutside) {
        allowedOutside = newAllowedOutside;
    }

    public boolean getAllowedOutside()
    {
        return allowedOutside;
    }

    // View methods
    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return new CursorDriveStar(this);
    }
}
