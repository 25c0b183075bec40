package com.belratix.dolphin.controllers.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.testing.CellTaps;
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
	public void newPlayersTutorialAdvancesOnlyOnTheStepsTapsAndIsSavedOnTheServer() {
		session.server.tutorial = true;
		GameActivity activity = session.launch();
		assertTrue(GameSession.idleUntil(() -> activity.tutorialLabel.isShown()
				&& activity.tutorialLabel.getText().toString().equals("Welcome! Tap the potted plant."), 10000));

		// a tap away from the arrow does nothing
		CellTaps.tap(cellAt(240, 240));
		GameSession.idleFor(1000);
		assertEquals("Welcome! Tap the potted plant.", activity.tutorialLabel.getText().toString());

		CellTaps.tap(cellAt(720, 720));
		GameSession.idleFor(1000);
		assertTrue(GameSession.idleUntil(() -> activity.tutorialLabel.getText().toString().equals("Now tap an empty spot."), 10000));
		assertTrue(GameSession.idleUntil(() -> ((Number) session.server.user.get("tutorialState")).intValue() == 1, 15000));

		SelectionHelper.instance().tappedCell(null, new CGPoint(GameSession.WIDTH / 2, GameSession.HEIGHT / 2 + 100));
		assertTrue(GameSession.idleUntil(() -> ((Number) session.server.user.get("tutorialState")).intValue() == 10, 15000));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tutorial_view).getVisibility());
	}

	private static Cell cellAt(int x, int z) {
		for (Cell cell : Board.currentBoard().getCells()) {
			if (cell.x == x && cell.z == z) {
				return cell;
			}
		}
		throw new AssertionError("no cell at " + x + "," + z);
	}

}
