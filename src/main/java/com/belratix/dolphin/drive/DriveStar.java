/*
 * Base class for an item placed in a drive model that holds a world position and reports billboard
 * primitives for ray picking. Subclasses supply billboards by filling an array through
 * billboardList(array); the base fills none, so picking finds nothing by default. Both ray methods
 * and the array-returning billboardList use that fill call with a MAX_BILLBOARD_COUNT-slot array.
 * position() copies the stored position into one reused cached vertex.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

public class DriveStar {
	/**
	 * Size of the scratch arrays passed to billboardList(array); a fill that writes more entries
	 * than this throws an index exception.
	 */
	protected static final int MAX_BILLBOARD_COUNT = 25;
	public Vertex cachedPosition = null;
	public DriveModel model = null;
	protected final Vertex position = Vertex.make();

	protected boolean taggedForRemoval;

	public DriveStar(DriveModel model_) {
		this.setModel(model_);
		taggedForRemoval = false;
	}

	// clears model and tags for removal
	public void dealloc() {
		this.model = null;
		taggedForRemoval = true;
	}
	
	public float progress() {
		return 1.0f;
	}

	public void refresh() {

	}

	public void clear() {
		model = null;
	}

	/**
	 * After the first call, this returns the same cached vertex each time, overwritten from
	 * position, so callers keeping it should copy it.
	 */
	public Vertex position() {
		if (cachedPosition == null) {
			cachedPosition = Vertex.make(this.position);
		} else {
			cachedPosition.x = this.position.x;
			cachedPosition.y = this.position.y;
			cachedPosition.z = this.position.z;
		}
		return cachedPosition;

	}

	/**
	 * Adds every hit billboard to the caller's list; a fresh vertex per test discards each
	 * intersection point.
	 */
	public void intersectsWithRay(Line ray, List<BillboardPrimitive> billboards) {
		BillboardPrimitive[] billboardList = billboardList();
		if (billboardList != null) {
			for (BillboardPrimitive bb : billboardList) {
				if (bb != null && bb.intersectsWithRay(ray, Vertex.make())) {
					billboards.add(bb);
				}
			}
		}	
	}
	
	/**
	 * Stops at the first hit, so billboards after it are not tested.
	 */
	public boolean intersectsWithRay(Line ray, Vertex intersectionPoint) {
		boolean result = false;
		BillboardPrimitive[] billboards = new BillboardPrimitive[MAX_BILLBOARD_COUNT];
		int billboardCount = billboardList(billboards);
		for (int i = 0; i < billboardCount; i++) {
			BillboardPrimitive bb = billboards[i];
			if (bb != null && bb.intersectsWithRay(ray, intersectionPoint)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void billboardClearedByGLRefresh(BillboardPrimitive billboard) {
	}

	/**
	 * Returns how many leading slots were filled; the base fills none and returns 0.
	 */
	public int billboardList(BillboardPrimitive[] newBillboards) {
		return  0;
	}

	/**
	 * Trims the scratch array to the filled count, e.g. 3 filled of 25 gives a length-3 array.
	 */
	public BillboardPrimitive[] billboardList() {
		BillboardPrimitive[] currentBillboards = new BillboardPrimitive[MAX_BILLBOARD_COUNT];
		int billboardCount = billboardList(currentBillboards);
		BillboardPrimitive[] result = new BillboardPrimitive[billboardCount];
		System.arraycopy(currentBillboards, 0, result, 0, billboardCount);
		return result;
	}

	public void setModel(DriveModel model) {
		this.model = model;
	}

	public DriveModel getModel() {
		return model;
	}

	public void setPosition(Vertex p) {
		this.position.set(p);
	}

	public void setPosition(float x, float y, float z) {
		this.position.set(x, y, z);
	}

	public Vertex getPosition() {
		return this.position();
	}

}
