/*
 * Drives the stove-to-counter flow on a launched game through taps and menu clicks. After each
 * step it checks the local cells and user info. At the end it checks, under the lock on
 * session.server, the server's copy of the board and of the user. Each test instance gets a fresh
 * GameSession from its field, and tearDown stops it.
 */
package com.belratix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.ProductionActivity;
import com.belratix.testing.CellTaps;
import com.belratix.testing.GameSession;
import com.belratix.testing.StoveMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Cooking a dish at a stove and serving it to a counter. */
@RunWith(RobolectricTestRunner.class)
public class CookingTest {
	/**
	 * Item ids on the session's board. The stove and counter cells are found by these ids, and a
	 * picked dish's id is what the stove's secondaryItemId then holds.
	 */
	private static final int STOVE = 71, COUNTER = 81, HAMBURGER = 91, SALAD = 92;

	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aDishIsPickedAtTheStovePreparedFinishedAndServedToTheCounter() {
		GameActivity activity = session.launch();
		Cell stove = CellTaps.cellWithItem(STOVE);
		Cell counter = CellTaps.cellWithItem(COUNTER);

		StoveMenu.pickDish(activity, stove, "Hamburger");
		assertEquals(HAMBURGER, stove.secondaryItemId);
		// Picking the hamburger takes 20 coins from the 5000 the game starts with, leaving 4980.
		assertEquals(5000 - 20, GameContext.instance().userInfo.cash);
		// its floating label's icons, mastery's too, are there
		assertTrue(ShadowLog.getLogsForTag("Storm8").stream().noneMatch(l -> "Data format exception".equals(l.msg)));

		// Picking alone does not start the cook; two more taps on the stove are needed before it
		// reports state 2, and the cooking wait below follows them.
		CellTaps.tap(stove);
		CellTaps.tap(stove);
		assertEquals(2, stove.getState());

		// once the dish has cooked a moment, tapping the stove offers to finish it now for gems
		assertTrue(GameSession.idleUntil(() -> stove.percentCompleted() > 0, 20000));
		CellTaps.tap(stove);
		activity.findViewById(R.id.finish_dish_button).performClick();
		// inputHandled is awaited together with completion, so the click's effects are processed
		// before favorAmount is read: 20 gems less 2 leaves 18.
		assertTrue(GameSession.idleUntil(() -> GameSession.inputHandled() && stove.percentCompleted() == 1f, 10000));
		assertEquals(1f, stove.percentCompleted(), 0f);
		assertEquals(20 - 2, GameContext.instance().userInfo.favorAmount);

		// Tapping the finished stove moves the dish off it and onto the counter.
		CellTaps.tap(stove);
		assertEquals(0, stove.secondaryItemId);
		assertEquals(HAMBURGER, counter.secondaryItemId);
		assertEquals(6, counter.getState());

		// The server's cell at 360, 960 must come to show what the counter shows locally: 6 at
		// index 6 and the dish at index 5. The cell at 120, 960 must hold 0 at index 5, as the
		// stove does. Cash and gems come back from the server as longs, 4980 and 18.
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return session.server.board.cell(360, 960)[6] == 6;
			}
		}, 20000));
		synchronized (session.server) {
			assertEquals(HAMBURGER, session.server.board.cell(360, 960)[5]);
			assertEquals(0, session.server.board.cell(120, 960)[5]);
			assertEquals(4980L, session.server.user.get("cash"));
			assertEquals(18L, session.server.user.get("favorAmount"));
		}
	}

	@Test
	public void pickingTheDishAlreadyCookingIsRefusedAndAnotherDishCancelsItForHalfItsCost() {
		GameActivity activity = session.launch();
		Cell stove = CellTaps.cellWithItem(STOVE);
		StoveMenu.pickDish(activity, stove, "Hamburger");
		CellTaps.tap(stove);
		CellTaps.tap(stove);

		ProductionActivity menu = StoveMenu.openMenu(activity, stove);
		StoveMenu.clickDish(menu, "Hamburger");
		// The failure message lists the page's visible texts, so a missing refusal text shows what
		// was there instead.
		assertTrue(GameSession.visibleTexts(menu).toString(), GameSession.visibleTexts(menu).contains(
				menu.getString(R.string.error_cancel_contract_identical)));
		assertEquals(HAMBURGER, stove.secondaryItemId);

		StoveMenu.clickDish(menu, "Salad");
		assertTrue(GameSession.idleUntil(() -> GameSession.inputHandled() && stove.secondaryItemId == SALAD, 10000));
		assertEquals(SALAD, stove.secondaryItemId);
		// The hamburger cost 20. Switching to salad refunds half of it, 10, and charges the
		// salad's 10: 5000 - 20 + 10 - 10 = 4980.
		assertEquals(5000 - 20 + 10 - 10, GameContext.instance().userInfo.cash);
	}
}
