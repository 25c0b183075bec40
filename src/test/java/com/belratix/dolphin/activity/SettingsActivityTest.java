/*
 * opens settings from the HUD through the main menu, turns the music switch, and checks that the
 * client's music flag turns off at once and the server's copy follows. Going back from settings
 * returns to the main menu.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.GameContext;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void musicSwitchInTheMenusSettingsTurnsMusicOffAndTheServerKeepsIt() {
		GameActivity game = session.launch();
		BoardTouches.tap(game.findViewById(R.id.main_menu_button));
		MainMenuActivity menu = Pages.next(game, MainMenuActivity.class);
		menu.findViewById(R.id.settings_button).performClick();
		SettingsActivity settings = Pages.next(menu, SettingsActivity.class);

		// one click toggles the switch, which started on, as the false that follows shows
		settings.findViewById(R.id.music_switch).performClick();
		assertFalse(GameContext.instance().userInfo.isMusicSoundEnabled);
		// the server's isMusicSoundEnabled becomes Boolean.FALSE only after the change has been
		// sent, hence the wait
		assertTrue(GameSession.idleUntil(() -> Boolean.FALSE.equals(session.server.user.get("isMusicSoundEnabled")), 15000));

		// back closes settings and the menu page is expected next
		settings.onBackPressed();
		Pages.next(settings, MainMenuActivity.class);
	}
}
