/*
 * Models an avatar that walks across a board: it holds a position (x, z), a facing value and a
 * path, and moves along that path by a fixed step size each time step is called. setPath or
 * setDirectPath fill the path and set the target index to 1, and step then moves between
 * consecutive points and updates the facing from the direction of movement until it reaches the
 * last point. Animation timings are built lazily from the avatar's item. Helpers turn or place the
 * avatar relative to another avatar or a cell, using cell coordinates divided by 120. Several
 * hooks here only return false or do nothing.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.AvatarDriveStarBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AvatarBase extends DriveModel {
	public static final int ROTATION_SW = 0;
	public static final int ROTATION_SE = 1;
	public static final int ROTATION_NE = 2;
	public static final int ROTATION_NW = 3;

	public static enum AvatarEmotionState {
		None,
		Happy,
		Unhappy,
		Waiting,
		WaitingForDrink,
		Thinking,
		NoMirror,
		NoChangingRoom
	}

	public float x;
	public float z;
	public int avatarOrientation;
	/**
	 * Stays null until animationTimings() builds a non-empty map; after that the cached map is
	 * returned unchanged.
	 */
	public HashMap<String,ArrayList<StormHashMap>> animationTimings;
	protected PathFinder.Path path = new PathFinder.Path();
	protected float stepProgress;
	/**
	 * Index of the path point being walked toward; the previous point is the start of the current
	 * segment.
	 */
	protected int pathTarget;
	protected boolean reachedDestination;
	/**
	 * Fraction of the current segment covered by the last call to step.
	 */
	public float lastTravelDistance;
	public String action;
	private Board associatedBoard;

	public AvatarEmotionState emotionState = AvatarEmotionState.None;

	protected float stepSize;
	protected Item item;

	public boolean hide;

	public AvatarBase() {
		if (GameContext.instance().appConstants != null) {
			// The step is tripled under the ANIMAL_STORY check when isHighEndDevice returns 0. A
			// step size of 0 means stepProgress never reaches 1, so the avatar never moves.
			if (AppBase.ANIMAL_STORY() && GameContext.instance().isHighEndDevice() == 0) {
				stepSize = GameContext.instance().appConstants.avatarStepSize * 3;
			} else {
				stepSize = GameContext.instance().appConstants.avatarStepSize;
			}	
		} else {
			stepSize = 0;	
		}
		
	}

	public boolean walking() {
		return false;
	}

	public boolean isActive() {
		return false;
	}

	public boolean act() {
		return false;
	}

	public boolean processActionAnimation() {
		return false;
	}

	/**
	 * Only the board link is cleared; the path, position and facing are kept.
	 */
	public void reset() {
		associatedBoard = null;
	}

	/**
	 * Reads the field item directly rather than calling item(), so item must already be set. If
	 * the result is empty, the field stays null and the map is rebuilt on the next call.
	 */
	public HashMap<String,ArrayList<StormHashMap>> animationTimings() {
		if (animationTimings == null) {
			StormHashMap timingInfo = (StormHashMap)item.animationTimings;
			HashMap<String, ArrayList<StormHashMap>> mutableTimings = new HashMap<String, ArrayList<StormHashMap>>();
			if (timingInfo != null) {
				float defaultDuration = timingInfo.getFloat("defaultDuration");
				for (String key : timingInfo.keySet()) {
					if (key.equals("defaultDuration")) {
						continue;
					}
					ArrayList<StormHashMap> timings = (ArrayList) timingInfo.getArray(key);
					if (timings.size() == 0) {
						continue;
					}
					// A positive "frames" in the first entry replaces the list: a value of 4 gives
					// frameIds 0 to 3, each lasting defaultDuration. Otherwise the listed entries
					// are used as they are, with missing values filled in.
					int numFrames = timings.get(0).getInt("frames");
					ArrayList<StormHashMap> framesInfo = new ArrayList<StormHashMap>(numFrames);
					if (numFrames > 0) {
						for (int i=0; i<numFrames; i++) {
							StormHashMap info = new StormHashMap();
							info.put("frameId", i);
							info.put("duration", defaultDuration);
							framesInfo.add(info);
						}
					} else {
						for (StormHashMap frameInfo : timings) {
							if (frameInfo.get("duration") == null) {
								// Missing keys are written into the source entries themselves, not
								// into copies.
								frameInfo.put("duration", defaultDuration);
							}
							if (frameInfo.get("frameId") == null) {
								frameInfo.put("frameId", 0);
							}
							framesInfo.add(frameInfo);
						}

					}
					mutableTimings.put(key, framesInfo);
				}
			}
			if (mutableTimings.size() > 0) {
				animationTimings = mutableTimings;
			}
		}
		return animationTimings;
	}

	protected int itemId;
	public Item item() {
		// An itemId of 0 means there is no item. Otherwise the item is loaded once and then
		// cached.
		if (itemId == 0) {
			return null;
		}
		if (item == null) {
			item = Item.loadById(itemId);
		}
		return item;
	}

	public List<String> getTextures() {
		return new ArrayList<String>();
	}

	public Vertex getPathDestination() {
		Vertex destination = Vertex.make(0, 0, 0);
		if (path.points.size() != 0) {
			// The point's y holds the z coordinate. With an empty path the result is the origin.
			PathFinder.PathPoint P = path.get(path.points.size() - 1);
			destination.x = P.x;
			destination.z = P.y;
		}
		return destination;
	}

	public final Board associatedBoard() {
		return associatedBoard;
	}

	public boolean inFight() {
		return false;
	}

	public boolean step() {
		boolean madeStep = false;
		// Because walking() returns false here, step does nothing unless walking is overridden. A
		// path with fewer than two points counts as already arrived.
		if (!walking() || reachedDestination) {
			// nop
		} else if (path.points.size() < 2) {
			reachedDestination = true;
		} else {
			{
				PathFinder.PathPoint P = path.get(pathTarget);
				PathFinder.PathPoint oldP = path.get(pathTarget - 1);
				// The adjustment is the segment length, so each call covers stepSize divided by
				// that length. For example, a step size of 0.1 on a segment of length 2 adds 0.05,
				// which reaches the point in 20 calls. A zero-length segment uses 1 instead, which
				// avoids dividing by zero.
				float speedAdjustment = (float) stepSpeedAdjustment(P, oldP);
				if (speedAdjustment == 0) {
					speedAdjustment = 1.0f;
				}
				lastTravelDistance = stepSize / speedAdjustment;
				stepProgress += lastTravelDistance;
				float oldX = x;
				float oldY = z;
				// Once the target is reached, the avatar snaps to the point and progress resets to
				// 0, so any overshoot is dropped.
				if (stepProgress >= 1.0f) {
					stepProgress = 0.0f;
					pathTarget++;
					x = P.x;
					z = P.y;
					if (pathTarget < path.points.size()) {
						PathFinder.PathPoint Q = path.get(pathTarget);
						PathFinder.PathPoint oldQ = path.get(pathTarget - 1);
					}
				} else {
					x = oldP.x + (P.x - oldP.x) * stepProgress;
					z = oldP.y + (P.y - oldP.y) * stepProgress;
				}
				madeStep = true;
				float deltaX = x - oldX;
				float deltaZ = z - oldY;
                // Diagonal moves are checked first. For straight moves, the larger axis decides: a
                // move of deltaX 0 and deltaZ -0.3 gives NE. When nothing moved, the facing is
                // left as it was.
                if (deltaX > 0 && deltaZ < 0) {
                    avatarOrientation = ROTATION_SE;
                } else if (deltaX < 0 && deltaZ > 0) {
                    avatarOrientation = ROTATION_SW;
                } else if (deltaX > 0 && deltaZ > 0) {
                    avatarOrientation = ROTATION_SE;
                } else if (deltaX < 0 && deltaZ < 0) {
                    avatarOrientation = ROTATION_NE;
                } else if (Math.abs(x - oldX) > Math.abs(z - oldY)) {
					if (x > oldX) {
						avatarOrientation = ROTATION_SE;
					} else if (x < oldX) {
						avatarOrientation = ROTATION_NW;
					}
				} else if (z > oldY) {
					avatarOrientation = ROTATION_SW;
				} else if (z < oldY) {
					avatarOrientation = ROTATION_NE;
				}
				// After the last point, the index is clamped so path.get stays in range.
				// associatedView must be an AvatarDriveStarBase for this cast to work.
				if (pathTarget >= path.points.size()) {
					pathTarget = path.points.size() - 1;
					reachedDestination = true;
					((AvatarDriveStarBase)associatedView).forceAvatarUpdate();
				}
			}
		}
		return madeStep;
	}

	public double stepSpeedAdjustment(PathFinder.PathPoint point, PathFinder.PathPoint previousPoint) {
		float dx = point.x - previousPoint.x;
		float dy = point.y - previousPoint.y;
		return Math.sqrt(dx*dx + dy*dy);
	}

	/**
	 * V and dest are scaled in place, which changes the caller's vertices. Point 0 is dest and
	 * point 1 is V, so with pathTarget 1 step walks from dest toward V.
	 */
	public boolean setDirectPath(Vertex V, Vertex dest, PathFinder pathfinder) {
		float gridRatio = pathfinder.gridRatio();
		V.x *= gridRatio;
		V.z *= gridRatio;
		dest.x *= gridRatio;
		dest.z *= gridRatio;
		pathTarget = 1;
		path.clear();
		path.add(dest.x/gridRatio, dest.z/gridRatio);
		path.add(V.x/gridRatio, V.z/gridRatio);
		if (path.points.size() < 2) {
			path.clear();
			return false;
		}
		return true;
	}

	public boolean setPath(Vertex v, Vertex dest, PathFinder pathfinder) {
		v.x *= pathfinder.gridRatio();
		v.z *= pathfinder.gridRatio();
		dest.x *= pathfinder.gridRatio();
		dest.z *= pathfinder.gridRatio();
		// The start and end cells are marked open so that findPath can begin and end on them, even
		// if they are solid.
		boolean oldSolid1 = pathfinder.getMap((int)v.x, (int)v.z);
		boolean oldSolid2 = pathfinder.getMap((int)dest.x, (int)dest.z);
		pathfinder.setMap((int)v.x, (int)v.z, false);
		pathfinder.setMap((int)dest.x, (int)dest.z, false);
		pathTarget = 1;
		boolean ret = true;
		if (!pathfinder.findPath(v.x, v.z, dest.x, dest.z, path)) {
			if (v.x != dest.x || v.z != dest.z) {
				ret = false;
			} else {
				path.clear();
				float gridRatio = pathfinder.gridRatio();
				if (v.z != dest.z) {
					path.add(dest.x/gridRatio, dest.z/gridRatio);
				}
				if (v.x != dest.x) {
					path.add(v.x/gridRatio, v.z/gridRatio);
				}
				if (path.points.size() == 0) {
					path.clear();
					ret = false;
				}
			}
		}
		// Restores the original flags of both cells, so the map is left as it was before the call.
		pathfinder.setMap((int)v.x, (int)v.z, oldSolid1);
		pathfinder.setMap((int)dest.x, (int)dest.z, oldSolid2);
		return ret;
	}

	public void tapped() {
		// nop
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public boolean hide() {
		return hide;
	}

	public boolean isTappable() {
		return false;
	}

	public boolean isPromoter() {
		return false;
	}

	/**
	 * x is compared first and z breaks the tie. For example, with self at (1,1) and other at
	 * (2,3), x is smaller and z is no greater, so the facing is SE.
	 */
	public void turnToAvatar(AvatarBase other) {
		if(x < other.x)
			if(z <= other.z){
				avatarOrientation = ROTATION_SE;
			}	
			else{
				avatarOrientation = ROTATION_NE;
			}
		else if(x == other.x){
			if(z <= other.z){
				avatarOrientation = ROTATION_SW;
			}
			else{
				avatarOrientation = ROTATION_NE;
			}
		}
		else if(z < other.z){
			avatarOrientation = ROTATION_SW;
		}
		else{
			avatarOrientation = ROTATION_NW;
		}
	}

	public void turnToCell(CellBase cell) {
		// Only turns while a path exists. The cell's footprint is compared using its coordinates
		// divided by 120.
		if (path.points.size() != 0) {
			if(x < cell.x/120){
				avatarOrientation = ROTATION_SE;
			}
			else if(z < cell.z/120){
				avatarOrientation = ROTATION_SW;
			}
			else if(x >= (cell.x+cell.getItem().width)/120){
				avatarOrientation = ROTATION_NW;
			}
			else{
				avatarOrientation = ROTATION_NE;
			}
		}
	}

	public void setLocationToFaceCell(CellBase cell){
		// Places the avatar one item width or height beyond the side the item's rotation points
		// to, facing back toward the cell. Case 0 is the same as ROTATION_SW. Any other rotation
		// leaves the position and facing unchanged.
		switch(cell.getItem().getRotation()){
		case AvatarBase.ROTATION_SE:
			x = cell.x/120 + cell.getItem().width/120;
			z = cell.z/120;
			avatarOrientation = AvatarBase.ROTATION_NW;
			break;
		case AvatarBase.ROTATION_NE:
			x = cell.x/120;
			z = cell.z/120 - (cell.getItem().height/120);
			avatarOrientation = AvatarBase.ROTATION_SW;
			break;
		case AvatarBase.ROTATION_NW:
			x = cell.x/120 - (cell.getItem().width/120);
			z = cell.z/120;
			avatarOrientation = AvatarBase.ROTATION_SE;
			break;
		case 0:
			x = cell.x/120;
			z = cell.z/120 + cell.getItem().height/120;
			avatarOrientation = AvatarBase.ROTATION_NE;
			break;
		}
	}

	public static Vertex locationToFaceCell(CellBase cell){
		int x = 0;
		int z = 0;
		// The int locals show these sums are ints, so division by 120 truncates. For example, with
		// rotation SE, cell.x 240 and width 120, x is 2 + 1 = 3. An unmatched rotation returns the
		// origin.
		switch(cell.getItem().getRotation()){
		case AvatarBase.ROTATION_SE:
			x = cell.x/120 + cell.getItem().width/120;
			z = cell.z/120;
			break;
		case AvatarBase.ROTATION_NE:
			x = cell.x/120;
			z = cell.z/120 - (cell.getItem().height/120);
			break;
		case AvatarBase.ROTATION_NW:
			x = cell.x/120 - (cell.getItem().width/120);
			z = cell.z/120;
			break;
		case 0:
			x = cell.x/120;
			z = cell.z/120 + cell.getItem().height/120;
			break;
		}
		return Vertex.make(x, 0, z);
	}

	public int avatarOrientation() {
		return avatarOrientation;
	}

	public void randomizeType() {
		// nop
	}

	protected void openDoorToEnter(boolean entering) {
		// nop
	}

	/**
	 * Set here and cleared by reset, which is the only place the link is changed.
	 */
	public final void setAssociatedBoard(Board newBoard) {
		associatedBoard = newBoard;
	}
}
