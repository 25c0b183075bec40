/*
 * Sets the static C2DMBaseReceiver.deviceToken before launch and waits until the session server
 * has recorded that same token after the login.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertTrue;

import com.belratix.testing.GameSession;
import com.google.android.c2dm.C2DMBaseReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		// The token is static, so it is cleared here; later tests then start without one.
		C2DMBaseReceiver.deviceToken = null;
		session.stop();
	}

	@Test
	public void deviceTokenOfThePushRegistrationIsSentToTheServerAfterLogin() {
		C2DMBaseReceiver.deviceToken = "device-42";
		session.launch();
		assertTrue(GameSession.idleUntil(() -> "device-42".equals(session.server.deviceToken), 20000));
	}
}
