/*
 * drives the game from its HUD into the main menu under Robolectric and checks what the menu
 * offers. Each test launches a game through its own GameSession, and tearDown stops that session
 * afterwards. The first test follows the menu button to the menu, checks that every menu button
 * fits inside the window, opens help and returns to the menu. The second test checks that the menu
 * key starts the menu only while no message dialog is up.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.base.view.MessageDialogView;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
	/**
	 * JUnit makes a new test object for each test method, so every test gets a fresh session
	 */
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void menuButtonOpensTheMenuWhoseHelpShowsTheHelpPageAndGoesBackToTheMenu() {
		GameActivity game = session.launch();
		BoardTouches.tap(game.findViewById(R.id.main_menu_button));
		MainMenuActivity menu = Pages.next(game, MainMenuActivity.class);

		View screen = menu.getWindow().getDecorView();
		for (Button button : GameSession.findAll(screen, Button.class)) {
			// getLocationInWindow fills at[0] with x and at[1] with y; only the vertical extent is
			// checked, so a button at y 1700 with height 120 on an 1800-high window ends at 1820
			// and fails with its text in the message
			int[] at = new int[2];
			button.getLocationInWindow(at);
			assertTrue(button.getText() + " is cut off", at[1] >= 0 && at[1] + button.getHeight() <= screen.getHeight());
		}
		BoardTouches.tap(menu.findViewById(R.id.help_button));
		HelpActivity help = Pages.next(menu, HelpActivity.class);
		// the Robolectric shadow records the last URL the help page's web view was asked to load
		assertEquals(HelpActivity.HELP_URL, shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());

		help.findViewById(R.id.back_button).performClick();
		Pages.next(help, MainMenuActivity.class);
	}

	@Test
	public void menuKeyOpensTheMenuOnlyWhenNoDialogIsOpen() {
		GameActivity game = session.launch();
		MessageDialogView dialog = MessageDialogView.getViewWithSuccessMessage(game, "Hello");
		dialog.show();
		// the menu key reaches the game through onCreateOptionsMenu; passing null shows that the
		// game does not need the Menu object here
		game.onCreateOptionsMenu(null);
		// getNextStartedActivity returns null when nothing was started, so the open dialog blocked
		// the menu
		assertNull(shadowOf(game).getNextStartedActivity());

		dialog.dismiss();
		game.onCreateOptionsMenu(null);
		Pages.next(game, MainMenuActivity.class);
	}
}
