/*
 * Holds one quest's definition from the game data's quests map, keyed by quest id as a string, and
 * answers questions about it using QuestManager's progress records and the game clock. Quests link
 * forward through childIds. A chain is the run of linked quests that share a chainName, walked
 * back with chainParent and forward with chainChild to find a quest's place in the chain, the
 * chain's length and its reward item. Newness, hiding and expiry read QuestManager state on every
 * call.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;
import java.util.Comparator;

public class Quest {
	public enum CustomType {
		None
	}

	// quests shown as buttons on the game screen come first by externalPriority
	public static class ExternalPriorityComparator implements Comparator<Quest> {
		public static final ExternalPriorityComparator instance = new ExternalPriorityComparator();

		public int compare(Quest a, Quest b) {
			// Ascending, so a lower externalPriority sorts first, and the default -1 comes before
			// any non-negative priority.
			return a.externalPriority - b.externalPriority;
		}
	}

	public int questId;
	public String title;
	public StormHashMap tasks;
	public ArrayList<Integer> childIds;
	public int minLevel;
	public String chainName;
	public CustomType customType = CustomType.None;
	public int expirationTime;
	public int timeLimit;
	public int externalPriority = -1;
	public StormHashMap introView;
	public StormHashMap detailsView;
	public StormHashMap rewardView;
	public int rewardCash;
	public int rewardExperience;
	public int rewardFavorPoints;
	public int rewardFood;
	public int rewardItemId;
	public int rewardItemQuantity;
	public int rewardUnlockItemId;
	public String icon;
	public boolean tutorial;
	public boolean guided;
	public boolean autoStart;
	public String expiredChainImage;
	public int expiredChainRewardCost;
	public String expiredChainRewardText;

	public static Quest loadById(int questId) {
		StormHashMap quests = GameContext.instance().quests;
		return quests != null ? (Quest) quests.get(String.valueOf(questId)) : null;
	}

	// the quests no other quest opens
	public static ArrayList<Quest> rootQuests() {
		ArrayList<Quest> roots = new ArrayList<Quest>();
		StormHashMap quests = GameContext.instance().quests;
		if (quests != null) {
			// Collects every id that appears as a child anywhere, so a quest opened by any other
			// quest is left out, whatever that parent's own state.
			ArrayList<Integer> children = new ArrayList<Integer>();
			for (Object obj : quests.values()) {
				Quest quest = (Quest) obj;
				if (quest.childIds != null) {
					children.addAll(quest.childIds);
				}
			}
			for (Object obj : quests.values()) {
				Quest quest = (Quest) obj;
				if (!children.contains(quest.questId)) {
					roots.add(quest);
				}
			}
		}
		return roots;
	}

	public QuestTask taskAtIndex(int index) {
		// Tasks are keyed by their index as a string, e.g. index 0 under "0".
		return tasks != null ? (QuestTask) tasks.get(String.valueOf(index)) : null;
	}

	public String icon() {
		return icon;
	}

	public boolean isTutorial() {
		return tutorial;
	}

	public boolean isGuided() {
		return guided;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public boolean isNew() {
		return !QuestManager.instance().isQuestStarted(this) && !QuestManager.instance().isCompletedQuest(this);
	}

	public boolean isHidden() {
		ArrayList<Integer> hidden = QuestManager.instance().hiddenQuestIds;
		return hidden != null && hidden.contains(questId);
	}

	// past its expiration time, or past its time limit since it started
	public boolean isExpired() {
		// A completed quest never counts as expired.
		if (QuestManager.instance().isCompletedQuest(this)) {
			return false;
		}
		int now = GameContext.instance().now();
		// When set, an absolute expirationTime wins and the start time isn't read. Otherwise, e.g.
		// startTime 1000 and timeLimit 600, the quest expires once now >= 1600; a start time of 0
		// or below, or no time limit, never expires this way.
		if (expirationTime > 0) {
			return now >= expirationTime;
		}
		int startTime = QuestManager.instance().startTimeForQuest(this);
		return timeLimit > 0 && startTime > 0 && now >= startTime + timeLimit;
	}

	public boolean isChain() {
		return chainName != null;
	}

	private Quest chainParent() {
		StormHashMap quests = GameContext.instance().quests;
		if (chainName != null && quests != null) {
			for (Object obj : quests.values()) {
				Quest quest = (Quest) obj;
				// Returns the first match in the map's iteration order; if several quests of the
				// chain list this one as a child, which one wins depends on that order.
				if (chainName.equals(quest.chainName) && quest.childIds != null && quest.childIds.contains(questId)) {
					return quest;
				}
			}
		}
		return null;
	}

	private Quest chainChild() {
		if (chainName != null && childIds != null) {
			for (Integer childId : childIds) {
				Quest child = loadById(childId);
				// Only a child with the same chainName continues the chain; other children are
				// skipped.
				if (child != null && chainName.equals(child.chainName)) {
					return child;
				}
			}
		}
		return null;
	}

	// the parts of the chain before this quest
	public int chainPart() {
		int part = 0;
		// Capped at 100 steps so that linked parents which loop back can't run forever; e.g. the
		// third quest of a chain returns 2.
		for (Quest quest = chainParent(); quest != null && part < 100; quest = quest.chainParent()) {
			part++;
		}
		return part;
	}

	public int chainLength() {
		int length = chainPart() + 1;
		// Starts from the quests before this one plus itself, then adds those after it. E.g. the
		// second quest of four gives 1 + 1, then 2 more, for 4.
		for (Quest quest = chainChild(); quest != null && length < 100; quest = quest.chainChild()) {
			length++;
		}
		return length;
	}

	// the reward of the chain is the item of its last quest
	public int chainRewardItemId() {
		Quest last = this;
		// For a quest without a chainName, chainChild is null and the quest's own rewardItemId is
		// returned.
		for (Quest quest = chainChild(); quest != null; quest = quest.chainChild()) {
			last = quest;
		}
		return last.rewardItemId;
	}

	public String chainRewardImageName() {
		Item item = Item.loadById(chainRewardItemId());
		return item != null ? item.imagePath : null;
	}

	public String expiredChainImage() {
		return expiredChainImage;
	}

	public int expiredChainRewardCost() {
		return expiredChainRewardCost;
	}

	public String expiredChainRewardText() {
		// Never returns null, so callers can show it as it is.
		return expiredChainRewardText != null ? expiredChainRewardText : "";
	}

	public boolean isCostlessExpiredQuest() {
		// A cost of zero or below counts as costless.
		return expiredChainRewardCost <= 0;
	}
}
