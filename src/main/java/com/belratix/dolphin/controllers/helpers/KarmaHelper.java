/*
 * Maps a karma point total onto a level of the karma rating schedule held in the game context's
 * app constants. It also reports the highest level and the progress towards the next threshold. If
 * there is no context, no constants or no schedule, the level and the highest level are 0 and the
 * progress is 1.
 */
package com.belratix.dolphin.controllers.helpers;

import com.belratix.app.model.GameContext;

import java.util.List;

public class KarmaHelper {

	private static List<Object> schedule() {
		GameContext gc = GameContext.instance();
		if (gc == null || gc.appConstants == null) {
			return null;
		}
		return gc.appConstants.karmaRatingSchedule;
	}

	private static int threshold(List<Object> schedule, int index) {
		Object value = schedule.get(index);
		// A schedule entry may be a number or numeric text; any other text makes parseInt throw
		// NumberFormatException.
		return (value instanceof Number) ? ((Number)value).intValue() : Integer.parseInt(value.toString());
	}

	public static int getKarmaLevel(int karmaPoints) {
		List<Object> schedule = schedule();
		int level = 0;
		if (schedule != null) {
			// The level counts thresholds from the start until the first one not reached; with
			// schedule [10, 30, 60], 35 points give level 2.
			while (level < schedule.size() && karmaPoints >= threshold(schedule, level)) {
				level++;
			}
		}
		return level;
	}

	public static int getKarmaMaxLevel() {
		List<Object> schedule = schedule();
		return schedule == null ? 0 : schedule.size();
	}

	public static boolean isKarmaLevelAtMax(int karmaLevel) {
		return karmaLevel >= getKarmaMaxLevel();
	}

	public static float getKarmaPercentToNextLevel(int karmaPoints) {
		List<Object> schedule = schedule();
		int level = getKarmaLevel(karmaPoints);
		if (schedule == null || level >= schedule.size()) {
			return 1.0f;
		}
		int previous = level == 0 ? 0 : threshold(schedule, level - 1);
		int next = threshold(schedule, level);
		// Equal or falling thresholds would divide by zero or go negative, so they count as full
		// progress.
		if (next <= previous) {
			return 1.0f;
		}
		float percent = (float)(karmaPoints - previous) / (float)(next - previous);
		// With [10, 30, 60] and 35 points, this is (35 - 30) / (60 - 30), about 0.17, clamped to
		// 0..1.
		return Math.max(0.0f, Math.min(1.0f, percent));
	}
}
