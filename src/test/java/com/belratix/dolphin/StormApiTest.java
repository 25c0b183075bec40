/*
 * Queues a user-info change through ClientApi and sends it with applyChanges, then checks that the
 * server stored it and that no change events are left. A second login must then bring the stored
 * value back over a local edit. The count helper tells that second login apart from the first.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.utilities.ClientApi;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StormApiTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aChangeSentWithApplyChangesIsKeptAndComesBackAtTheNextLogin() {
		session.launch();
		ClientApi.instance().setUserInfo(false, "isMusicSoundEnabled");
		StormApi.instance().applyChanges(null);
		assertTrue(GameSession.idleUntil(() -> Boolean.FALSE.equals(session.server.user.get("isMusicSoundEnabled")), 20000));
		// After applyChanges, no change events remain queued in GameContext.
		assertFalse(GameContext.instance().hasChangeEvents());

		// Setting the flag back locally means it can only turn false again through the next
		// login's answer.
		GameContext.instance().userInfo.isMusicSoundEnabled = true;
		// Login calls are counted first, so the wait below recognizes the new login and does not
		// accept the first one.
		int logins = count("login");
		AppBase.instance().login();
		assertTrue(GameSession.idleUntil(() -> count("login") > logins && !GameContext.instance().userInfo.isMusicSoundEnabled, 20000));
	}


	/**
	 * Returns how many calls recorded by the server equal the method name exactly.
	 */
	private int count(String method) {
		int n = 0;
		for (String call : session.server.calls) {
			if (call.equals(method)) {
				n++;
			}
		}
		return n;
	}
}
