/*
 * Holds tapped board actions in FIFO order and runs them through the selection manager delegate,
 * either one per handleFrame call or all at once via instantlyCompleteQueue. Each wrapper gets its
 * target cell when it is enqueued. refreshView compares the cells of the wrappers still queued
 * with those marked last time, and flips only the queued flags that changed. The dirty flag is set
 * on enqueue and perform, so refreshView does that work only after a change.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.InputHandling.SelectionManagerDelegate;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ActionQueue {
	private static ActionQueue instance = null;

	private final LinkedList<ActionWrapper> queue = new LinkedList<ActionWrapper>();
	/**
	 * Cells currently flagged as queued, remembered so their flags can be cleared once their
	 * actions leave the queue.
	 */
	private final List<Cell> queuedCells = new ArrayList<Cell>();
	private boolean dirty = false;

	public static ActionQueue instance() {
		if (instance == null) {
			instance = new ActionQueue();
		}
		return instance;
	}

	private ActionQueue() {
	}

	public void enqueueWrapper(ActionWrapper wrapper) {
		wrapper.cell = ActionTransitions.getTargetCellForWrapper(wrapper);
		queue.add(wrapper);
		dirty = true;
		TutorialParser.instance().wrapperEnqueued(wrapper);
	}

	public void handleFrame() {
		ActionWrapper wrapper = queue.poll();
		if (wrapper != null) {
			perform(wrapper);
		}
	}

	public void instantlyCompleteQueue() {
		ActionWrapper wrapper;
		while ((wrapper = queue.poll()) != null) {
			perform(wrapper);
		}
		refreshView();
	}

	protected void perform(ActionWrapper wrapper) {
		dirty = true;
		SelectionManagerDelegate delegate = SelectionHelper.instance().managerDelegate;
		// Without a delegate the polled action is dropped, not put back in the queue.
		if (delegate == null) {
			return;
		}
		// in the tutorial the caller plays the sound when it queues the action
		if (!TutorialParser.instance().isUserInTutorial() && ActionTransitions.isValidAction(wrapper)) {
			delegate.playActionSound(wrapper);
		}
		delegate.performAction(wrapper);
	}

	/** marks the cells with a pending action as queued, and unmarks the others */
	public void refreshView() {
		if (!dirty) {
			return;
		}
		dirty = false;
		List<Cell> pending = new ArrayList<Cell>();
		for (ActionWrapper wrapper : queue) {
			if (wrapper.cell != null && !pending.contains(wrapper.cell)) {
				pending.add(wrapper.cell);
			}
		}
		for (Cell cell : queuedCells) {
			if (!pending.contains(cell)) {
				cell.setQueued(false);
			}
		}
		// Example: with {A,B} marked and {B,C} pending, A is unmarked, C is marked and B is left
		// untouched.
		for (Cell cell : pending) {
			if (!queuedCells.contains(cell)) {
				cell.setQueued(true);
			}
		}
		queuedCells.clear();
		queuedCells.addAll(pending);
	}
}
