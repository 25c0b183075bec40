package com.belratix.dolphin.utilities;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;

public class ItemUpgradeHelper {
	static ItemUpgradeHelper instance = null;

	public static ItemUpgradeHelper instance() {
		if (instance == null) instance = new ItemUpgradeHelper();
		return instance;
	}

	// the item that upgrades the given one, or null
	public Item upgradedItem(int itemId) {
		GameContext gc = GameContext.instance();
		if (gc.items == null) {
			return null;
		}
		for (Item item : gc.items.values()) {
			// Only unrotated items match, so rotated variants are skipped; the first match in map
			// order wins.
			if (item.requirementItemId == itemId && item.id == item.getUnrotatedItemId()) {
				return item;
			}
		}
		return null;
	}

	// the item the given one is upgraded from, or null
	public Item baseItem(int itemId) {
		Item item = Item.loadById(itemId);
		if (item == null || item.requirementItemId == 0) {
			return null;
		}
		return Item.loadById(item.requirementItemId);
	}

	public int itemLevel(int itemId) {
		if (Item.loadById(itemId) == null) {
			return 0;
		}
		// Each base step adds one: for A upgraded to B and then to C, C is level 3. An unknown
		// item is level 0.
		int level = 1;
		Item base = baseItem(itemId);
		while (base != null) {
			level++;
			base = baseItem(base.getUnrotatedItemId());
		}
		return level;
	}

	// level of the item the given one is upgraded from (0 if it has none)
	public int baseItemLevel(int itemId) {
		Item base = baseItem(itemId);
		// The base's level is found through its unrotated id.
		return base == null ? 0 : itemLevel(base.getUnrotatedItemId());
	}
}
