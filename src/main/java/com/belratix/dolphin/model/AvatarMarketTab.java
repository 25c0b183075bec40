/*
 * Market tab whose subcategories are maps, looked up either by their position in the list or by
 * their id key.
 */
package com.belratix.dolphin.model;

import com.belratix.base.StormHashMap;

import java.util.ArrayList;

public class AvatarMarketTab extends MarketTab {
	public ArrayList<StormHashMap> subcategories;

	/**
	 * A null list or an index outside the list gives null, so callers return a null path or an id
	 * of 0.
	 */
	private StormHashMap subcategoryAt(int index) {
		return (subcategories != null && index >= 0 && index < subcategories.size()) ? subcategories.get(index) : null;
	}

	public String imagePathForIndex(int index) {
		StormHashMap subcategory = subcategoryAt(index);
		return subcategory != null ? subcategory.getString("imagePath") : null;
	}

	public int subcategoryForIndex(int index) {
		StormHashMap subcategory = subcategoryAt(index);
		return subcategory != null ? subcategory.getInt("id") : 0;
	}

	public String locationForSubcategory(int subcategoryId) {
		if (subcategories != null) {
			// Returns the location of the first subcategory with that id, or null when none
			// matches.
			for (StormHashMap subcategory : subcategories) {
				if (subcategory.getInt("id") == subcategoryId) {
					return subcategory.getString("location");
				}
			}
		}
		return null;
	}
}
