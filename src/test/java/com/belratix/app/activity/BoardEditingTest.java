/*
 * Robolectric tests that drive the board through taps and drags and check three things: the client
 * board, the client's coins, and the session server's board and user map. Board cells are 120
 * units apart, so cell x,z is looked up as getCell(x*120, z*120) on the client and matched by
 * those coordinates in serverItemAt. Each test launches its own session, reads server state under
 * the server object's lock, and stops the session afterwards.
 */
package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Placing from the market, moving, rotating, selling and storing items, and what these refuse. */
@RunWith(RobolectricTestRunner.class)
public class BoardEditingTest {
	/**
	 * One session per test instance: launch() starts the game and stop() in tearDown ends it.
	 */
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void tablePickedInTheMarketIsPlacedOnTheTappedSpotAndPaidFor() {
		GameActivity activity = session.launch();
		// Tab 0, item 11: a table that costs 100 coins, as the coin checks below show.
		BoardTouches.pickInMarket(activity, 0, 11);
		// the tap on the tile, which stands over the board, places nothing yet
		assertTrue(GameSession.visibleTexts(activity).contains("Tap on an empty space to place this item"));
		// The starting board has 7 cells and 5000 coins; placing the table adds the eighth cell
		// and takes 100.
		assertEquals(7, Board.currentBoard().getCells().size());
		assertEquals(5000, GameContext.instance().userInfo.cash);
		BoardTouches.tapCell(activity, 4, 1);

		// Cell 4,1 is board point 480,120.
		assertEquals(11, Board.currentBoard().getCell(480, 120).itemId);
		assertEquals(8, Board.currentBoard().getCells().size());
		assertEquals(4900, GameContext.instance().userInfo.cash);
		// The server learns of the placement only later, so the test polls for up to 20 seconds.
		assertTrue(GameSession.idleUntil(() -> serverItemAt(4, 1) == 11, 20000));
		synchronized (session.server) {
			assertEquals(4900L, session.server.user.get("cash"));
		}
	}

	@Test
	public void tableDraggedFromItsTileIsPlacedWhereTheFingerLifts() {
		GameActivity activity = session.launch();
		BoardTouches.tap(activity.findViewById(R.id.market_button));
		BoardTouches.tap(activity.marketTabView.buttons[0]);
		View tile = BoardTouches.marketTile(activity, 11), screen = activity.getWindow().getDecorView();
		int[] at = new int[2];
		tile.getLocationInWindow(at);
		// the finger moves over the screen: the tabs shrink under it once it drags
		CGPoint to = BoardTouches.screenPoint(3.5f, 0, 0.5f);
		// The drag starts from the tile's centre, in window coordinates.
		float x = at[0] + tile.getWidth() / 2f, y = at[1] + tile.getHeight() / 2f;
		BoardTouches.touch(screen, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++) {
			// Step i covers i/5 of the way, e.g. i=1 is a fifth of the way to the target. Waiting
			// after each move lets the game handle it before the next one.
			BoardTouches.touch(screen, MotionEvent.ACTION_MOVE, x + (to.x - x) * i / 5, y + (to.y - y) * i / 5);
			GameSession.idleUntil(GameSession::inputHandled, 10000);
		}
		BoardTouches.touch(screen, MotionEvent.ACTION_UP, to.x, to.y);
		GameSession.idleUntil(GameSession::inputHandled, 10000);

		// The drop point is expected to land on cell 3,0, which is board point 360,0.
		assertEquals(11, Board.currentBoard().getCell(360, 0).itemId);
		assertEquals(8, Board.currentBoard().getCells().size());
		assertEquals(4900, GameContext.instance().userInfo.cash);
		assertTrue(GameSession.idleUntil(() -> serverItemAt(3, 0) == 11, 20000));
	}

	@Test
	public void marketsDoneWhilePlacingBringsTheHudBack() {
		GameActivity activity = session.launch();
		BoardTouches.pickInMarket(activity, 0, 11);
		// Done is tapped while the table is still on the finger.
		BoardTouches.tap(activity.findViewById(R.id.exit_market_mode_button));

		assertHud(activity);
		assertFalse(activity.marketTabView.isShown());
		assertFalse(activity.findViewById(R.id.exit_market_mode_button).isShown());
		// With market mode left, a tap on the same empty cell places nothing and charges nothing.
		BoardTouches.tapCell(activity, 4, 1);
		assertEquals(null, Board.currentBoard().getCell(480, 120));
		assertEquals(5000, GameContext.instance().userInfo.cash);
	}

	@Test
	public void marketsCloseLeavesTheTabsWhoseTilesMarketAndEditDoNotCover() {
		GameActivity activity = session.launch();
		BoardTouches.tap(activity.findViewById(R.id.market_button));
		assertTrue(activity.marketTabView.isShown());
		assertFalse(activity.findViewById(R.id.market_button).isShown() || editButton(activity).isShown());
		assertTrue(GameSession.visibleTexts(activity).contains("Close"));

		// Tab 9 is expected to be the Close tab; tapping it hides the market and brings the HUD
		// back.
		BoardTouches.tap(activity.marketTabView.buttons[9]);
		assertFalse(activity.marketTabView.isShown());
		assertHud(activity);
	}

	@Test
	public void fountainPastTheFirstBigSpenderRankShowsTheAchievementAndItsCoinsStay() {
		GameActivity activity = session.launch();
		// Tab 2, item 32: a fountain that costs 1000 coins, as the sum below shows.
		BoardTouches.pickInMarket(activity, 2, 32);
		BoardTouches.tapCell(activity, 2, 0);

		// 1,000 coins spent reach rank 1 of Big Spender, which pays 100 coins
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(activity).contains("You earned the Bronze Big Spender Achievement by spending 1,000 coins!"), 10000));
		// 5000 minus the fountain's 1000 plus the achievement's 100 gives 4100.
		assertEquals(5000 - 1000 + 100, GameContext.instance().userInfo.cash);
		// the server keeps rank and coins; the sync's answer gives the client the server's coins
		assertTrue(GameSession.idleUntil(() -> serverUser().get("totalSpentCash").equals(1000L), 20000));
		assertEquals(4100L, serverUser().get("cash"));
		synchronized (session.server) {
			// Rank 1 is stored under the achievement's id as a string key.
			assertEquals(1L, ((Map<?, ?>) session.server.user.get("achievementRanks")).get("70"));
		}
		// The test waits until no change events are pending, and only then expects the header to
		// show the server's coins.
		assertTrue(GameSession.idleUntil(() -> !GameContext.instance().hasChangeEvents(), 20000));
		assertTrue(GameSession.idleUntil(() -> "4,100".equals(((Button) activity.findViewById(R.id.cash_button)).getText().toString()), 20000));
	}

	private Map<String, Object> serverUser() {
		synchronized (session.server) {
			// Copies the map under the server's lock so polling lambdas can read the copy without
			// holding that lock.
			return new HashMap<String, Object>(session.server.user);
		}
	}

	@Test
	public void tableDraggedInDesignModeMovesThere() {
		GameActivity activity = session.launch();
		tapEdit(activity);
		BoardTouches.tap(activity.findViewById(R.id.edit_move_button));
		// Drags the table from cell 2,2 to the empty cell 4,1; the old spot must then be empty on
		// both sides.
		BoardTouches.dragCell(activity, 2, 2, 4, 1);

		assertEquals(null, Board.currentBoard().getCell(240, 240));
		assertEquals(11, Board.currentBoard().getCell(480, 120).itemId);
		assertTrue(GameSession.idleUntil(() -> serverItemAt(4, 1) == 11, 20000));
		assertEquals(0, serverItemAt(2, 2));
	}

	@Test
	public void rotateButtonTurnsTheTappedChair() {
		GameActivity activity = session.launch();
		tapEdit(activity);
		BoardTouches.tap(activity.findViewById(R.id.edit_move_button));
		BoardTouches.tapCell(activity, 1, 2);
		// The rotate button in the tapped chair's modify view changes the server's item at cell
		// 1,2 to 121.
		BoardTouches.tap(activity.getItemModifyView().findViewById(R.id.rotate_button));

		assertTrue(GameSession.idleUntil(() -> serverItemAt(1, 2) == 121, 20000));
	}

	@Test
	public void editMenuSellsAfterAskingAndDoneBringsTheHudBack() {
		GameActivity activity = session.launch();
		// Market, Edit and Menu each have their own room on the screen, below the header
		assertApart(activity.findViewById(R.id.top_header_view), activity.findViewById(R.id.market_button), editButton(activity),
				activity.findViewById(R.id.main_menu_button));
		// In edit mode, Move, Sell and Done must also not overlap, while Market and Edit are
		// hidden.
		tapEdit(activity);
		assertApart(activity.findViewById(R.id.edit_move_button), activity.findViewById(R.id.edit_sell_button),
				activity.findViewById(R.id.exit_edit_mode_button));
		assertFalse(activity.findViewById(R.id.market_button).isShown() || editButton(activity).isShown());
		BoardTouches.tap(activity.findViewById(R.id.edit_sell_button));
		BoardTouches.tapCell(activity, 2, 2);
		// Selling asks first; until yes is tapped the server still has the table.
		assertTrue(GameSession.visibleTexts(activity).contains("Are you sure you want to sell this item for 50 coins?"));
		assertEquals(11, serverItemAt(2, 2));

		BoardTouches.tap(activity.getWindow().getDecorView().findViewById(R.id.yes_button));
		assertTrue(GameSession.idleUntil(() -> serverItemAt(2, 2) == 0, 20000));
		synchronized (session.server) {
			// The sale pays 50, so the server's 5000 becomes 5050.
			assertEquals(5050L, session.server.user.get("cash"));
		}

		BoardTouches.tap(activity.findViewById(R.id.exit_edit_mode_button));
		assertFalse(activity.findViewById(R.id.edit_menu_view).isShown());
		assertHud(activity);
		// After Done the activity is back in mode 0.
		assertEquals(0, activity.mode);
	}

	/** The header, Market, Edit and Menu are on the screen. */
	private static void assertHud(GameActivity activity) {
		// The test fails if any of the four is not on the screen.
		for (View view : new View[] { activity.findViewById(R.id.top_header_view), activity.findViewById(R.id.market_button), editButton(activity),
				activity.findViewById(R.id.main_menu_button) }) {
			assertTrue(view.isShown());
		}
	}

	private static void assertApart(View... views) {
		// Each rect is built from the view's window location and its size.
		Rect[] rects = new Rect[views.length];
		for (int i = 0; i < views.length; i++) {
			int[] at = new int[2];
			views[i].getLocationInWindow(at);
			rects[i] = new Rect(at[0], at[1], at[0] + views[i].getWidth(), at[1] + views[i].getHeight());
			// Each view must be shown, non-empty and inside a 640 by 360 window.
			assertTrue(views[i] + " on the screen", views[i].isShown() && !rects[i].isEmpty() && new Rect(0, 0, 640, 360).contains(rects[i]));
			// Comparing each view only with earlier ones checks every pair once, e.g. four views
			// give six checks.
			for (int j = 0; j < i; j++) {
				assertFalse(rects[i] + " over " + rects[j], Rect.intersects(rects[i], rects[j]));
			}
		}
	}

	@Test
	public void storageButtonPutsTheTappedChairInStorage() {
		GameActivity activity = session.launch();
		tapEdit(activity);
		BoardTouches.tap(activity.findViewById(R.id.edit_move_button));
		// The chair at cell 3,2 is item 21.
		BoardTouches.tapCell(activity, 3, 2);
		BoardTouches.tap(activity.getItemModifyView().findViewById(R.id.storage_button));

		assertTrue(GameSession.idleUntil(() -> serverItemAt(3, 2) == 0, 20000));
		// The server's storage count for item 21 becomes 1.
		assertEquals(Integer.valueOf(1), session.server.storedItems.get(21));
	}

	@Test
	public void tableTheyCannotAffordIsNotPicked() {
		// Sixty coins is below the table's 100, so picking and tapping must leave the board and
		// the coins as they were.
		session.server.user.put("cash", 60L);
		GameActivity activity = session.launch();
		BoardTouches.pickInMarket(activity, 0, 11);
		BoardTouches.tapCell(activity, 4, 1);

		assertEquals(null, Board.currentBoard().getCell(480, 120));
		assertEquals(60, GameContext.instance().userInfo.cash);
	}

	@Test
	public void tableDraggedOntoAChairStaysWhereItWas() {
		GameActivity activity = session.launch();
		tapEdit(activity);
		BoardTouches.tap(activity.findViewById(R.id.edit_move_button));
		BoardTouches.dragCell(activity, 2, 2, 1, 2);
		// Waits until the client's changes have reached the server, so the server checks below are
		// final.
		assertTrue(session.idleUntilChangesKept(20000));

		// The table stays at 2,2 because the target cell holds the chair, item 21.
		assertEquals(11, Board.currentBoard().getCell(240, 240).itemId);
		assertEquals(11, serverItemAt(2, 2));
		assertEquals(21, serverItemAt(1, 2));
	}

	@Test
	public void theLastHostStandCanBeNeitherSoldNorStored() {
		GameActivity activity = session.launch();
		// Calls the activity's sell and store directly on the host stand at 840,120, which is cell
		// 7,1.
		activity.sellCell(Board.currentBoard().getCell(840, 120));
		assertTrue(GameSession.visibleTexts(activity).contains(activity.getString(R.string.error_last_host_table_cannot_be_sold)));
		activity.storeCell(Board.currentBoard().getCell(840, 120));
		assertTrue(GameSession.visibleTexts(activity).contains(activity.getString(R.string.error_last_host_table_cannot_be_stored)));
		// After the changes reach the server, the stand (item 82) must still be there on both
		// sides.
		assertTrue(session.idleUntilChangesKept(20000));

		assertEquals(82, Board.currentBoard().getCell(840, 120).itemId);
		assertEquals(82, serverItemAt(7, 1));
	}

	private static void tapEdit(GameActivity activity) {
		BoardTouches.tap(editButton(activity));
	}

	private static View editButton(GameActivity activity) {
		// Finds the Edit button by its label among all Buttons under the content view; returns
		// null when no button has that label.
		for (android.widget.Button button : GameSession.findAll(activity.findViewById(android.R.id.content), android.widget.Button.class)) {
			if (button.getText().toString().equals("Edit")) {
				return button;
			}
		}
		return null;
	}

	private int serverItemAt(int x, int z) {
		synchronized (session.server) {
			for (int[] cell : session.server.board.cells) {
				// Matches on board coordinates. A position with no entry reads as 0, which the
				// tests take to mean empty.
				if (cell[0] == x * 120 && cell[1] == z * 120) {
					return cell[2];
				}
			}
		}
		return 0;
	}
}
