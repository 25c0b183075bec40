/*
 * Holds one board action: its action code, item id, rotation, target cell and target point. The
 * point passes through Vertex.make both when stored and when returned by getTargetPoint, while the
 * other fields are public and can be changed at any time.
 */
package com.belratix.dolphin.controllers.helpers;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ActionWrapper {
	public int action;
	public int itemId;
	public int itemRotation;
	/** the board cell the action was queued on (null for empty land) */
	public Cell cell;
	protected final Vertex targetPoint;

	public ActionWrapper(int action, Vertex targetPoint, int itemId) {
		this.action = action;
		this.itemId = itemId;
		this.targetPoint = Vertex.make(targetPoint);
	}

	/**
	 * Same as the constructor; itemRotation starts at 0 and cell at null.
	 */
	public static ActionWrapper wrapperWithAction(int action, Vertex targetPoint, int itemId) {
		return new ActionWrapper(action, targetPoint, itemId);
	}

	public Vertex getTargetPoint() {
		return Vertex.make(targetPoint);
	}

	@Override
	public String toString() {
		return "[action=" + action + ",itemId=" + itemId + ",point=" + targetPoint + "]";
	}
}
