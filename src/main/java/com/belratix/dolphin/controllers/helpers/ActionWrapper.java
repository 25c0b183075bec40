package com.belratix.dolphin.controllers.helpers;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * One board action waiting in the ActionQueue: what to do (the codes of
 * RestaurantSelectionManager.performAction: 2/7 place, 3 serve/harvest, 5 start a dish,
 * 6 prepare, 8 clean, 10 unstore, 11 fertilize, 12 water), where, and with which item.
 */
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
