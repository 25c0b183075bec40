package com.belratix.base.util;

import android.util.Log;

public class StormUtil {

	// a failed assertion is logged, the game goes on
	public static void S8Assert(boolean condition, String message) {
		// Never throws, so the caller has to cope with the failed condition itself.
		if (!condition) {
			Log.e("Storm8", "Assertion failed: " + message);
		}
	}
}
