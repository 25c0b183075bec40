// Stand-in for Google's C2DM push client library, which can't be had: push registration is a host service.
// Only the members the game calls: it registers nothing and hands out no device token unless a test's own call sets one.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBaseReceiver extends BroadcastReceiver {
	/** The device token registration hands out: none unless a test's own call sets it. */
	public static String deviceToken;

	public C2DMBaseReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	/** Asks for push registration; the stand-in has no push service, so there is no device token unless a test set one. */
	public static String registerC2DM(Context context, String senderId) {
		return deviceToken;
	}

	public static void gameStarted(Context context) {
	}

	public static void gameStopped(Context context) {
	}
}
