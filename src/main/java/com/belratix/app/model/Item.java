package com.belratix.app.model;

import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.UserItemMastery;

public class Item extends ItemBase {
	public static final int CATEGORY_DINING_TABLE   = 1;
	public static final int CATEGORY_CHAIR          = 2;
	public static final int CATEGORY_DECORATION     = 3;
	public static final int CATEGORY_GROUND_TILE    = 4;
	public static final int CATEGORY_WALL_TILE      = 5;
	public static final int CATEGORY_WALL_DECORATION = 6;	// subcategory SUBCATEGORY_DOOR: doors
	public static final int CATEGORY_STOVE          = 7;	// the appliances that cook dishes
	public static final int CATEGORY_SERVING        = 8;	// counters and host tables
	public static final int CATEGORY_DISH           = 10;	// the contracts a stove cooks
	public static final int CATEGORY_COLLECTION     = 23;	// the parts of a collection (an Ensemble), found in play

	public static final int SUBCATEGORY_DOOR        = 1;
	public static final int SUBCATEGORY_COUNTER     = 1;
	public static final int SUBCATEGORY_HOST_TABLE  = 2;

	public boolean isDiningTable() {
		return category == CATEGORY_DINING_TABLE;
	}

	public boolean isChair() {
		return category == CATEGORY_CHAIR;
	}

	public boolean isGroundTile() {
		return category == CATEGORY_GROUND_TILE;
	}

	public boolean isWallTile() {
		return category == CATEGORY_WALL_TILE;
	}

	public boolean isWallDecoration() {
		return category == CATEGORY_WALL_DECORATION;
	}

	public boolean isDoor() {
		return category == CATEGORY_WALL_DECORATION && subcategory == SUBCATEGORY_DOOR;
	}

	public boolean isStove() {
		return category == CATEGORY_STOVE;
	}

	public boolean isAppliance() {
		return isStove();
	}

	public boolean isFactory() {
		return isStove();
	}

	public boolean isContract() {
		return category == CATEGORY_DISH;
	}

	public boolean isCollection() {
		return category == CATEGORY_COLLECTION;
	}

	public boolean isCounter() {
		return category == CATEGORY_SERVING && subcategory == SUBCATEGORY_COUNTER;
	}

	public boolean isHostTable() {
		return category == CATEGORY_SERVING && subcategory == SUBCATEGORY_HOST_TABLE;
	}

	// a visitor helps at the stoves (the watered flag adds the bonus when the owner serves)
	public boolean canWater() {
		return isStove();
	}

	// A dish is cooked as `quantity` servings; its income (with the mastery bonus) is shared among them.
	public long getIncomePerUnit() {
		long dishIncome = (long)(income * UserItemMastery.incomeMultiplier(id));
		return quantity > 0 ? dishIncome / quantity : dishIncome;
	}
}
