/*
 * Tracks the player's rank for each achievement type in a map keyed by the type number as a
 * string. Ranks rise by comparing a live value, read from UserInfo or the board, with the
 * threshold of each next rank. Static entry points look up the Achievement for a type and act on
 * the shared instance from GameContext, and they do nothing when achievements are off or no user
 * is loaded. A rank-up can pay rewards into UserInfo and the board store and shows one unlocked
 * dialog per rank. Item-count rank-ups are also reported as a single change event, and
 * checkForServerUpdate merges in higher ranks sent by the server.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.AchievementUnlockedDialogView;

import java.util.HashMap;
import java.util.Map;

public class UserAchievement {
	private StormHashMap ranks;

	public UserAchievement(StormHashMap achievementRanks) {
		// A null map starts every type at whatever getInt reports for a missing key.
		ranks = achievementRanks != null ? achievementRanks : new StormHashMap();
	}

	public int rankForType(int type) {
		return ranks.getInt(String.valueOf(type));
	}

	// the value an achievement type counts
	public int currentValueForType(int type) {
		UserInfo userInfo = GameContext.instance().userInfo;
		switch (type) {
		case Achievement.AchievementTypeHarvestCount:
			return userInfo.totalHarvestings;
		case Achievement.AchievementTypeFriendCount:
			// The group includes the player, so a group of 5 counts as 4 friends.
			return userInfo.groupSize - 1;
		case Achievement.AchievementTypeCollectedGiftCount:
			return userInfo.totalCollectedGifts;
		case Achievement.AchievementTypeWateredCount:
			return userInfo.totalWaterings;
		case Achievement.AchievementTypeSpentFavorPoints:
			return userInfo.totalSpentFavorPoints;
		case Achievement.AchievementTypeSpentCash:
			return userInfo.totalSpentCash;
		case Achievement.AchievementTypeCollectedFoodCount:
			// Food held now, not a running total, so spending food can lower this value.
			return userInfo.food;
		default:
			Achievement achievement = Achievement.achievementForType(type);
			// Types not listed above count only when they are item-count achievements; any other
			// type gives 0.
			return achievement != null && achievement.isItemCountAchievement() ? itemCount(achievement) : 0;
		}
	}

	// items on and off the board that the achievement's categories count
	private int itemCount(Achievement achievement) {
		int count = 0;
		// Keys are item ids and values are counts; ids that load no item are skipped.
		HashMap<Integer, Integer> itemCounts = BoardManager.instance().onAndOffBoardItemCounts();
		for (Map.Entry<Integer, Integer> entry : itemCounts.entrySet()) {
			Item item = Item.loadById(entry.getKey());
			if (item != null && achievement.isItemCounted(item.category, item.subcategory)) {
				count += entry.getValue();
			}
		}
		return count;
	}

	// raises the rank while the value passes the next threshold; returns how many ranks were gained
	private int raiseRank(Achievement achievement, boolean showDialog, boolean giveReward) {
		int type = achievement.type();
		int rank = rankForType(type);
		int value = currentValueForType(type);
		int gained = 0;
		// Loops so that a value passing several thresholds climbs several ranks in one call. E.g.
		// with thresholds 10, 50 and 100 for ranks 1 to 3, rank 0 and value 60 reach rank 2 and
		// return 2. The loop stops at maxRank or at the first rank that doesn't exist.
		while (rank < achievement.maxRank() && achievement.achievementRank(rank + 1) != null
				&& value >= achievement.achievementRank(rank + 1).threshold) {
			rank++;
			gained++;
			ranks.put(String.valueOf(type), rank);
			if (giveReward) {
				// Every rank passed is paid, not only the last one.
				giveReward(achievement.achievementRank(rank));
			}
			// With no current activity the rank still rises, but no dialog shows.
			if (showDialog && AppBase.instance().currentActivity() != null) {
				ViewUtil.showOverlay(AchievementUnlockedDialogView.viewWithAchievement(AppBase.instance().currentActivity(), achievement, rank));
			}
		}
		return gained;
	}

	private static void giveReward(AchievementRank rank) {
		UserInfo userInfo = GameContext.instance().userInfo;
		userInfo.cash += rank.rewardCash;
		userInfo.favorAmount += rank.rewardFavorPoints;
		userInfo.setExperience(userInfo.experience + rank.rewardExperience);
		if (rank.rewardItemId > 0) {
			BoardManager.instance().storeItem(rank.rewardItemId, 1);
		}
	}

	public static void increaseRankIfNeeded(int type, boolean showDialog, boolean giveReward) {
		Achievement achievement = Achievement.achievementForType(type);
		if (Achievement.isEnabled() && achievement != null && GameContext.instance().userInfo != null) {
			GameContext.instance().userAchievements().raiseRank(achievement, showDialog, giveReward);
		}
	}

	// item count achievements; the ranks gained are reported to the server
	public static void increaseItemCountRankIfNeeded(boolean showDialog, boolean giveReward) {
		if (!Achievement.isEnabled() || GameContext.instance().userInfo == null) {
			return;
		}
		UserAchievement userAchievement = GameContext.instance().userAchievements();
		int newRanks = 0;
		// Every item-count achievement is checked, since one board change can touch several
		// categories.
		for (Achievement achievement : GameContext.instance().achievements.values()) {
			if (achievement.isItemCountAchievement()) {
				newRanks += userAchievement.raiseRank(achievement, showDialog, giveReward);
			}
		}
		// One event carries the total gained across all achievements; nothing is queued when no
		// rank rose.
		if (newRanks > 0) {
			ChangeEvent.CheckForItemCountAchievement event = new ChangeEvent.CheckForItemCountAchievement();
			event.time = GameContext.instance().now();
			event.newRanks = newRanks;
			GameContext.instance().addChangeEvent(event);
		}
	}

	// takes the ranks the server has granted (after social calls), showing the new ones
	public void checkForServerUpdate(boolean showDialog) {
		UserInfo userInfo = GameContext.instance().userInfo;
		// When the server map is the same object as the local one, there is nothing to merge.
		if (userInfo == null || userInfo.achievementRanks == null || userInfo.achievementRanks == ranks) {
			return;
		}
		for (String key : userInfo.achievementRanks.keySet()) {
			int serverRank = userInfo.achievementRanks.getInt(key);
			int localRank = ranks.getInt(key);
			// Only raises ranks: a lower server rank never lowers the local one, and unlike
			// raiseRank no reward is paid here.
			if (serverRank > localRank) {
				ranks.put(key, serverRank);
				// parseInt throws on a key that isn't numeric.
				Achievement achievement = Achievement.achievementForType(Integer.parseInt(key));
				if (showDialog && achievement != null && AppBase.instance().currentActivity() != null) {
					ViewUtil.showOverlay(AchievementUnlockedDialogView.viewWithAchievement(AppBase.instance().currentActivity(), achievement, serverRank));
				}
			}
		}
	}
}
