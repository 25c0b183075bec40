/*
 * Formats numbers and durations as US-style English text: grouped amounts, clock-style times,
 * "ago" phrases and "left" phrases.
 */
package com.belratix.base.util;

import java.text.NumberFormat;
import java.util.Locale;

public class StringUtil {

	// 1234567 -> "1,234,567"
	public static String stringWithAmount(long amount) {
		return NumberFormat.getIntegerInstance(Locale.US).format(amount);
	}

	// seconds -> "1:02:03", or "2:03" under an hour
	public static String stringWithTimeFormat(int seconds) {
		// For example, 3723 seconds gives 1 hour, 2 minutes and 3 seconds, so "1:02:03". Without
		// an hour part the minutes are not zero-padded, so 65 gives "1:05".
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	// how long ago, for dates of posts and gifts: "5 minutes ago"
	public static String friendlyStringForTimeInterval(int seconds) {
		// Counts round down, so 7199 seconds is "1 hour ago"; any negative input gives "just now".
		if (seconds < 60) {
			return "just now";
		} else if (seconds < 3600) {
			return ago(seconds / 60, "minute");
		} else if (seconds < 86400) {
			return ago(seconds / 3600, "hour");
		}
		return ago(seconds / 86400, "day");
	}

	private static String ago(int count, String unit) {
		return count + " " + unit + (count != 1 ? "s" : "") + " ago";
	}

	// time left, rounded up to its largest unit: "3 hrs left"
	public static String shortTimeRemainingString(double seconds) {
		int time;
		String unit;
		// Each branch rounds up in its unit. For example, 61 seconds gives 2, so "2 mins left",
		// and 59.2 seconds gives "60 secs left".
		if (seconds < 60) {
			time = (int) Math.ceil(seconds);
			unit = time != 1 ? "secs" : "sec";
		} else if (seconds < 3600) {
			time = (int) Math.ceil(seconds / 60);
			unit = time != 1 ? "mins" : "min";
		} else if (seconds < 86400) {
			time = (int) Math.ceil(seconds / 3600);
			unit = time != 1 ? "hrs" : "hr";
		} else {
			time = (int) Math.ceil(seconds / 86400);
			unit = time != 1 ? "days" : "day";
		}
		return time + " " + unit + " left";
	}
}
