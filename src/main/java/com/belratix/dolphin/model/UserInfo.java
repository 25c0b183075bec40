/*
 * Holds the player's state for the session: currencies, experience, counters read by achievements,
 * quest and unlock lists, and sound and notification flags. Methods change these fields in place
 * and pass side effects on. Spending raises the spent totals and then asks UserAchievement to
 * raise ranks. Mastery gains pay rewards into the same fields and into the board store. Schedule
 * lookups read level tables from GameContext against getLevel. Flag changes made through setValue
 * are written to shared preferences.
 */
package com.belratix.dolphin.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;

import java.util.ArrayList;
import java.util.HashMap;

public class UserInfo {
	public String id;
	public String name;
	public String accountName;
	public String avatar;

	public long cash;
	public int favorAmount;
	public int experience;
	/**
	 * Trails experience while board rewards are still being collected; see setDisplayExperience.
	 */
	public int displayExperience;

	public int groupSize;
	public int karmaAmount;

	public int population;
	public int happiness;
	public int food;
	public int pendingFood;
	public int slotsUnlocked;

	public int tutorialState;
	public ArrayList<Integer> completedQuestIds;
	public StormHashMap questProgressMap;
	public ArrayList<Integer> unlockedItemIds;
	public StormHashMap achievementRanks;
	public int changeEventVersion;

	public int serverTime;
	/**
	 * Seconds since the epoch at construction, cut to an int.
	 */
	public int clientTime = (int) (System.currentTimeMillis() / 1000);

	public int totalSpentCash;
	public int totalSpentFavorPoints;
	public int totalCollectedGifts;
	public int totalHarvestings;
	public int totalWaterings;
	public int dailyBonusCount;

	public boolean isMusicSoundEnabled = true;
	public boolean isEffectsSoundEnabled = true;
	public boolean isNotifyCropsEnabled = true;
	public boolean isNotifyCropsWateredEnabled = true;
	public boolean isNotifyCommentsEnabled = true;
	public boolean showCrateInfoButton;

	// the outcome of gaining mastery points on an item
	public static class GainMasteryResult {
		public boolean success;
		public boolean rankedUp;
		public int itemId;
	}

	// levelSchedule[i] is the experience that reaches level i + 2
	public int getLevel() {
		ArrayList<Object> schedule = GameContext.instance().levelSchedule;
		int level = 1;
		if (schedule != null) {
			// Climbs one level for each schedule entry reached. E.g. with schedule [100, 250, 500]
			// and experience 300, it passes 100 and 250 and returns level 3. With no schedule the
			// level is 1.
			while (level < schedule.size() && experience >= ((Number) schedule.get(level - 1)).intValue()) {
				level++;
			}
		}
		return level;
	}

	// experience given at once: the header shows it too
	public void setExperience(int value) {
		experience = value;
		displayExperience = value;
	}

	// experience collected from the board (interactive rewards)
	public void setDisplayExperience(int value) {
		// Adds only the change since the last display value, so experience given directly in the
		// meantime is kept. E.g. experience 1000 and display 900, with display moved to 950, gives
		// experience 1050.
		experience += value - displayExperience;
		displayExperience = value;
	}

	public void adjustFavorAmount(int cost) {
		favorAmount -= cost;
		// The total is raised before the rank check because the spent-favor achievement reads it.
		totalSpentFavorPoints += cost;
		UserAchievement.increaseRankIfNeeded(Achievement.AchievementTypeSpentFavorPoints, true, true);
	}

	public void adjustCashAmount(int cost) {
		cash -= cost;
		totalSpentCash += cost;
		UserAchievement.increaseRankIfNeeded(Achievement.AchievementTypeSpentCash, true, true);
	}

	/**
	 * An item that isn't stored is ignored; the entry is removed once its count reaches zero or
	 * below, rather than kept at zero.
	 */
	public void unstoreItem(int itemId, int quantity) {
		UserItem userItem = GameContext.instance().storedItems().get(String.valueOf(itemId));
		if (userItem != null) {
			userItem.count -= quantity;
			if (userItem.count <= 0) {
				GameContext.instance().storedItems().remove(String.valueOf(itemId));
			}
		}
	}

	// adds mastery points to an item; on reaching the next mastery level the level's rewards are given
	public GainMasteryResult gainMastery(int itemId, int points) {
		GainMasteryResult result = new GainMasteryResult();
		result.itemId = itemId;
		GameContext gc = GameContext.instance();
		Item item = Item.loadById(itemId);
		// Any of these cases returns success false, and no progress is recorded.
		if (item == null || gc.itemMastery == null || getLevel() < gc.appConstants.minimumLevelForItemMastery) {
			return result;
		}
		ArrayList<ItemMastery> levels = gc.itemMastery.get(String.valueOf(itemId));
		if (levels == null || levels.isEmpty()) {
			return result;
		}
		HashMap<String, UserItemMastery> masteries = gc.userItemMastery();
		UserItemMastery mastery = masteries.get(String.valueOf(itemId));
		if (mastery == null) {
			// New records start at level 0 and go straight into the shared map.
			mastery = new UserItemMastery();
			mastery.itemId = itemId;
			masteries.put(String.valueOf(itemId), mastery);
		}
		// levels[i] is the step from level i to i + 1; at levels.size() the item is fully mastered
		// and success stays false.
		if (mastery.masteryLevel >= levels.size()) {
			return result;
		}
		result.success = true;
		mastery.masteryProgress += points;
		ItemMastery next = levels.get(mastery.masteryLevel);
		// At most one level per call, with leftover points carried over. E.g. threshold 100,
		// progress 90 and 30 more points gives one level up and progress 20.
		if (mastery.masteryProgress >= next.masteryThreshold) {
			mastery.masteryProgress -= next.masteryThreshold;
			mastery.masteryLevel++;
			result.rankedUp = true;
			cash += next.rewardCash;
			favorAmount += next.rewardFavorPoints;
			setExperience(experience + next.rewardExperience);
			if (next.rewardItemId > 0) {
				BoardManager.instance().storeItem(next.rewardItemId, 1);
			}
		}
		return result;
	}

	// counts one redemption of an ensemble; returns the mastery level reached by it, or null
	public EnsembleMastery gainMasteryForEnsemble(Ensemble ensemble, int points) {
		HashMap<String, UserEnsembleMastery> masteries = GameContext.instance().userEnsembleMastery;
		if (masteries == null) {
			masteries = new HashMap<String, UserEnsembleMastery>();
			GameContext.instance().userEnsembleMastery = masteries;
		}
		UserEnsembleMastery mastery = masteries.get(String.valueOf(ensemble.id));
		if (mastery == null) {
			mastery = new UserEnsembleMastery();
			mastery.ensembleId = ensemble.id;
			masteries.put(String.valueOf(ensemble.id), mastery);
		}
		mastery.masteryProgress += points;
		// Ensemble levels are looked up by the level to be reached, unlike item mastery whose list
		// is indexed by the current level.
		EnsembleMastery next = ensemble.getMasteryAtLevel(mastery.masteryLevel + 1);
		// Progress isn't reduced on a level up, so it keeps adding up toward each next threshold.
		// Only one level can be gained per call.
		if (next != null && mastery.masteryProgress >= next.masteryThreshold) {
			mastery.masteryLevel++;
			cash += next.rewardCash;
			favorAmount += next.rewardFP;
			setExperience(experience + next.rewardExperience);
			if (next.rewardItemId > 0) {
				BoardManager.instance().storeItem(next.rewardItemId, 1);
			}
			return next;
		}
		return null;
	}

	// coins a favor point buys at the player's level (cashRedemptionSchedule {"<level>": coins})
	public int cashRedemptionBasisAtCurrentLevel() {
		StormHashMap schedule = GameContext.instance().cashRedemptionSchedule;
		if (schedule == null) {
			return 0;
		}
		// Walks down to the nearest level listed. E.g. with entries for levels 1 and 10, a player
		// at level 7 gets level 1's coins; no entry at or below the level gives 0.
		for (int level = getLevel(); level > 0; level--) {
			if (schedule.get(String.valueOf(level)) != null) {
				return schedule.getInt(String.valueOf(level));
			}
		}
		return 0;
	}

	// factories allowed at the player's level (factorySchedule {"<level>": count}), slots bought aside
	public int maxFactories() {
		StormHashMap schedule = GameContext.instance().factorySchedule;
		int max = 0;
		if (schedule != null) {
			int level = getLevel();
			int bestLevel = 0;
			for (String key : schedule.keySet()) {
				int scheduleLevel = Integer.parseInt(key);
				// Keeps the highest listed level at or below the player's, whatever the key order.
				// E.g. {"1":1,"5":2,"12":3} at level 8 gives 2.
				if (scheduleLevel <= level && scheduleLevel >= bestLevel) {
					bestLevel = scheduleLevel;
					max = schedule.getInt(key);
				}
			}
		}
		return max;
	}

	// the next level that allows more factories, or -1
	public int nextFactoryIncreaseLevel() {
		StormHashMap schedule = GameContext.instance().factorySchedule;
		int next = -1;
		if (schedule != null) {
			int level = getLevel();
			int current = maxFactories();
			for (String key : schedule.keySet()) {
				int scheduleLevel = Integer.parseInt(key);
				// Considers only levels above the player's that raise the count past the current
				// maximum, and keeps the smallest of them; with the example above, level 8 gives
				// 12.
				if (scheduleLevel > level && schedule.getInt(key) > current && (next < 0 || scheduleLevel < next)) {
					next = scheduleLevel;
				}
			}
		}
		return next;
	}

	// the header's rating face: happiness_icon_1 (sad) .. happiness_icon_4 (very happy)
	public static String happinessIconForRatio(float ratio) {
		AppConstants constants = GameContext.instance().appConstants;
		int face = 1;
		// Checked from the highest threshold down; a ratio below happinessNeutral gets face 1.
		if (ratio >= constants.happinessVeryHappy) {
			face = 4;
		} else if (ratio >= constants.happinessHappy) {
			face = 3;
		} else if (ratio >= constants.happinessNeutral) {
			face = 2;
		}
		return "happiness_icon_" + face + ".png";
	}

	public boolean isNeighborProfile(ProfileInfo profile) {
		ArrayList<StormHashMap> members = GameContext.instance().groupMembers;
		if (profile != null && members != null) {
			for (StormHashMap member : members) {
				// Matches on the profileId string, so a profile with a null profileId never
				// matches.
				if (profile.profileId != null && profile.profileId.equals(member.getString("profileId"))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isEffectsSoundEnabled() {
		return isEffectsSoundEnabled;
	}

	// a settings flag by its name, as ClientApi sends it
	public void setValue(String setting, boolean value) {
		try {
			// Finds a public field of this class by name through reflection, so the setting must
			// be a field name such as isMusicSoundEnabled. An unknown name, or a field that isn't
			// boolean, is logged and skipped, and the settings are cached either way.
			UserInfo.class.getField(setting).setBoolean(this, value);
		} catch (Exception e) {
			Log.d("Storm8", "unknown user setting " + setting);
		}
		cacheSettings();
	}

	// keeps the sound settings for the start of the next session
	public void cacheSettings() {
		SharedPreferences preferences = AppBase.preferences();
		if (preferences != null) {
			// Only the two sound flags are kept; commit writes the change synchronously.
			preferences.edit()
				.putBoolean("isMusicSoundEnabled", isMusicSoundEnabled)
				.putBoolean("isEffectsSoundEnabled", isEffectsSoundEnabled)
				.commit();
		}
	}
}
