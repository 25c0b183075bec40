package com.belratix.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/** Follows the game's page changes: Robolectric records a started activity; this creates it as the system would. */
public class Pages {
	/** The page the activity started last, created, started and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> page) {
		GameSession.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no page was started from " + from.getClass().getSimpleName(), intent);
		assertEquals(page.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(page, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
