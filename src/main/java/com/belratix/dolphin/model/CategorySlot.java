/*
 * Finds a category slot in the game context by its id field, or null if there are no slots or none
 * matches.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;

import java.util.HashMap;

public class CategorySlot {
	public int id;
	public StormHashMap subcategories;
	public String headerImagePath;

	public static CategorySlot loadById(int id) {
		HashMap<String, CategorySlot> slots = GameContext.instance().categorySlots;
		if (slots != null) {
			// This matches each slot's id field, not the map's keys.
			for (CategorySlot slot : slots.values()) {
				if (slot.id == id) {
					return slot;
				}
			}
		}
		return null;
	}
}
