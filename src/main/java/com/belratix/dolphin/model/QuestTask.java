/*
 * One task of a quest, whose criteria are a list of maps matched against items or mission ids.
 * Progress, target and completion come from the QuestManager singleton, and quest() loads the
 * owning quest by its id. Each of the three criteria checks treats a null or empty list as
 * matching anything. Otherwise a check needs only one criterion to match.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

public class QuestTask {
	public int questId;
	public int taskIndex;
	public QuestTaskType taskType;
	public int value;
	public ArrayList<StormHashMap> criteria;
	public int delta;
	public int skipCost;
	public String text;
	public String hint;
	public String action;
	public String actionButtonText;
	public String image;

	public Quest quest() {
		return Quest.loadById(questId);
	}

	public String image() {
		return image;
	}

	public boolean displayComplete() {
		return QuestManager.instance().isCompleteTask(this);
	}

	public int displayProgress() {
		return QuestManager.instance().progressForTask(this);
	}

	public int displayTarget() {
		return QuestManager.instance().targetForTask(this);
	}

	// an item matches a criterion when every key it names (itemId, category, subcategory) agrees;
	// with unrotated the criterion's item also matches its rotations
	public boolean criteriaMatchesItem(Item item, boolean unrotated) {
		if (criteria == null || criteria.isEmpty()) {
			return true;
		}
		for (StormHashMap criterion : criteria) {
			if (matches(criterion, item, unrotated)) {
				return true;
			}
		}
		return false;
	}

	// a criterion with "level" also needs that level (an evolution's stage)
	public boolean criteriaMatchesItem(Item item, int level) {
		if (criteria == null || criteria.isEmpty()) {
			return true;
		}
		for (StormHashMap criterion : criteria) {
			// A criterion without "level" matches any level. Rotations always count here, because
			// unrotated is passed as true.
			if (matches(criterion, item, true) && (criterion.get("level") == null || criterion.getInt("level") == level)) {
				return true;
			}
		}
		return false;
	}

	public boolean criteriaMatchesMissionId(int missionId) {
		if (criteria == null || criteria.isEmpty()) {
			return true;
		}
		for (StormHashMap criterion : criteria) {
			// Here a criterion's itemId is compared with the mission id; category and subcategory
			// are not checked.
			if (criterion.getInt("itemId") == missionId) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(StormHashMap criterion, Item item, boolean unrotated) {
		if (item == null) {
			return false;
		}
		// Each key present must agree, so a criterion with none of the three keys matches every
		// non-null item.
		if (criterion.get("itemId") != null) {
			int itemId = criterion.getInt("itemId");
			// Example: a criterion with itemId 50 and an item with id 51 whose unrotated id is 50
			// match only when unrotated is true.
			if (item.id != itemId && !(unrotated && item.getUnrotatedItemId() == itemId)) {
				return false;
			}
		}
		if (criterion.get("category") != null && criterion.getInt("category") != item.category) {
			return false;
		}
		if (criterion.get("subcategory") != null && criterion.getInt("subcategory") != item.subcategory) {
			return false;
		}
		return true;
	}
}
