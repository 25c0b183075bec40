/*
 * Runs the board tutorial for a new player. startTutorial sets the stub server's tutorial flag,
 * launches the game and waits for the first prompt. The tests then tap board cells by column and
 * row and check both the tutorial label and the tutorialState the server stores. One test takes
 * the steps in order. The other shows that a tap the current step does not ask for leaves the
 * label, the started activities and the server state as they were.
 */
package com.belratix.dolphin.controllers.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialParserBaseTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void newPlayerTapsThroughTheTutorialOnTheBoardAndTheServerKeepsTheState() {
		GameActivity activity = startTutorial();

		BoardTouches.tapCell(activity, 6, 6); // the potted plant
		assertTrue(GameSession.idleUntil(() -> label(activity).equals("Now tap an empty spot."), 20000));
		// After the first step the server stores tutorialState 1.
		assertTrue(GameSession.idleUntil(() -> serverTutorialState() == 1, 15000));

		BoardTouches.tapCell(activity, 5, 4);
		// The empty-spot tap ends these steps: the server stores state 10 and the tutorial view is
		// set INVISIBLE.
		assertTrue(GameSession.idleUntil(() -> serverTutorialState() == 10, 15000));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tutorial_view).getVisibility());
	}

	@Test
	public void aTapOnAnythingElseThanTheStepAsksForDoesNothing() {
		GameActivity activity = startTutorial();
		BoardTouches.tapCell(activity, 1, 8); // a stove
		BoardTouches.tapCell(activity, 5, 4); // an empty spot
		assertEquals("Welcome! Tap the potted plant.", label(activity));

		BoardTouches.tapCell(activity, 6, 6);
		assertTrue(GameSession.idleUntil(() -> label(activity).equals("Now tap an empty spot."), 20000));
		// the stove's dish market stays closed while the step asks for an empty spot
		BoardTouches.tapCell(activity, 1, 8);
		// The stove tap started no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Now tap an empty spot.", label(activity));
		assertTrue(GameSession.idleUntil(() -> serverTutorialState() == 1, 15000));
	}

	private GameActivity startTutorial() {
		// Set before launch so that the session opens in the tutorial.
		session.server.tutorial = true;
		GameActivity activity = session.launch();
		assertTrue(GameSession.idleUntil(() -> activity.tutorialLabel.isShown()
				&& label(activity).equals("Welcome! Tap the potted plant."), 10000));
		return activity;
	}

	private static String label(GameActivity activity) {
		return activity.tutorialLabel.getText().toString();
	}

	/**
	 * Reads tutorialState from the server's user map under its monitor, widening whatever Number
	 * is stored there.
	 */
	private int serverTutorialState() {
		synchronized (session.server) {
			return ((Number) session.server.user.get("tutorialState")).intValue();
		}
	}
}
