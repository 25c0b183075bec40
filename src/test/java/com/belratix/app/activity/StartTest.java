/*
 * Robolectric tests of startup. A normal launch logs in and shows the server's board, 5000 coins
 * and level 1. An activity that is only created shows the title screen. A failed first login shows
 * the connection error, whose button logs in again.
 */
package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.ViewUtil;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void launcherLogsInAndShowsTheServersBoardAndThePlayersCoinsAndLevel() {
		GameActivity activity = session.launch();

		// Both sides become sets of "item@x,z" strings, so they compare regardless of order.
		Set<String> onServer = new HashSet<String>();
		for (int[] cell : session.server.board.cells) {
			onServer.add(cell[2] + "@" + cell[0] + "," + cell[1]);
		}
		Set<String> onBoard = new HashSet<String>();
		for (Cell cell : Board.currentBoard().getCells()) {
			// Client points are cell indexes, scaled by 120 to match the server's coordinates.
			onBoard.add(cell.getItem().id + "@" + (int) cell.getPoint().x * 120 + "," + (int) cell.getPoint().z * 120);
		}
		assertEquals(onServer, onBoard);
		Button cash = (Button) activity.findViewById(R.id.cash_button);
		// The coins are shown with a thousands separator and may appear only after loading, so the
		// test polls.
		assertTrue(GameSession.idleUntil(() -> cash.getText().toString().equals("5,000"), 20000));
		assertEquals("1", ((Button) activity.findViewById(R.id.level_button)).getText().toString());
	}

	@Test
	public void launcherFirstShowsTheTitleScreenWithItsImage() {
		// Only create() runs, not the full setup, so the activity is still at its title screen.
		session.controller = Robolectric.buildActivity(GameActivity.class).create();
		android.widget.ImageView title = (android.widget.ImageView) session.activity().findViewById(R.id.title_image);
		assertTrue(title.getParent() instanceof com.belratix.dolphin.view.TitleScreenView);
		assertTrue(title.getDrawable() != null);
		assertTrue(session.activity().findViewById(R.id.progress_bar) != null);
	}

	@Test
	public void failedLoginShowsTheConnectionErrorWhoseTryAgainLogsIn() {
		// The next login fails, so the full setup ends at the connection error instead of the
		// board.
		session.server.failNextLogin();
		session.controller = Robolectric.buildActivity(GameActivity.class).setup();
		assertTrue(GameSession.idleUntil(ViewUtil::isConnectionErrorShowing, 20000));
		// Nothing has loaded while the error shows.
		assertFalse(RootAppBase.hasLoaded);

		// The error's main button logs in again; this second login succeeds and the error goes
		// away.
		session.activity().findViewById(R.id.main_button).performClick();
		assertTrue(GameSession.idleUntil(() -> RootAppBase.hasLoaded, 20000));
		assertTrue(GameSession.idleUntil(() -> !ViewUtil.isConnectionErrorShowing(), 10000));
	}
}
