package com.belratix.app.model;

import java.util.List;

public class Waiter {
	private static Waiter instance = null;

	public static Waiter instance() {
		if (instance == null) {
			instance = new Waiter();
		}
		return instance;
	}

	// some counter holds a serving
	public boolean canServeCustomer() {
		return !BoardManager.instance().nonEmptyCounters().isEmpty();
	}

	// Takes one serving from a counter to the table; returns the dish, or null if the counters are empty.
	public Item orderFood(Cell table) {
		List<Cell> counters = BoardManager.instance().nonEmptyCounters();
		if (counters.isEmpty() || table == null) {
			return null;
		}
		Cell counter = counters.get((int)(Math.random() * counters.size()));
		Item dish = counter.getSecondaryItem();
		BoardManager.instance().updateCounter(counter, counter.getState() - 1);

		table.setState(1);
		return dish;
	}

	// clears the dish and the dirty plates from a table the customer left
	public void cleanup(Cell table) {
		if (table != null) {
			table.setState(0);
			table.flags &= ~Cell.CELL_FLAG_DIRTY;
			table.refreshView();
		}
	}
}
