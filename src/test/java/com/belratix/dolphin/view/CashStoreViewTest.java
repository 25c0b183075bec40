/*
 * Robolectric tests of the cash store, reached from the HUD's coins button and from the stove
 * menu's coins button. Each test edits the session's server maps, launches the game, clicks
 * through the UI and then polls with idleUntil until the server's recorded calls, its user map or
 * the texts on screen show the outcome. openCashStore launches at 60 XP and waits for a cash store
 * tile, and buyBagOfCoins clicks the buy button of the first visible one. tearDown stops the
 * session after every test.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.activity.ProductionActivity;
import com.belratix.testing.CellTaps;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;
import com.belratix.testing.StoveMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashStoreViewTest {
	/**
	 * A new session for each test; its server maps are edited before launch() so that the game
	 * logs in with those values.
	 */
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void coinsBoughtWithGemsFromTheHudAreTheCoinsTheStoreOffered() {
		GameActivity activity = openCashStore();
		// level 3 redeems 100 coins a gem: 5 gems for 500 coins
		assertTrue(GameSession.visibleTexts(activity).contains("500 Coins"));
		buyBagOfCoins(activity);

		// The purchase reaches the server asynchronously, so the test waits for "buyItem" among
		// its calls before it reads the user map under the server's lock.
		assertTrue(GameSession.idleUntil(() -> session.server.calls.contains("buyItem"), 20000));
		synchronized (session.server) {
			// 5,000 + 500 = 5,500 coins and 20 - 5 = 15 gems, from the starting balances that the
			// other tests in this package imply.
			assertEquals(5500L, session.server.user.get("cash"));
			assertEquals(15L, session.server.user.get("favorAmount"));
		}
		Button coins = (Button) activity.findViewById(R.id.cash_button);
		// The HUD button shows the new balance with a grouping comma only after the answer has
		// been processed, so the test polls for it.
		assertTrue(GameSession.idleUntil(() -> coins.getText().toString().equals("5,500"), 20000));
	}

	@Test
	public void coinsBeyondTheGemsShowTheGemsDialogAndBuyNothing() {
		// Four gems are one fewer than the five the bag costs.
		session.server.user.put("favorAmount", 4L);
		GameActivity activity = openCashStore();
		buyBagOfCoins(activity);

		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(activity).contains("You don't have enough gems."), 10000));
		// No buyItem call was made, so the shortage is caught on the client before any request
		// goes out.
		assertFalse(session.server.calls.contains("buyItem"));
	}

	@Test
	public void theStoveMenusCoinsButtonOpensTheMarketOnTheCashStore() {
		session.server.user.put("experience", 60L);
		GameActivity activity = session.launch();
		ProductionActivity menu = StoveMenu.openMenu(activity, CellTaps.cellWithItem(71));
		menu.findViewById(R.id.cash_button).performClick();
		MarketActivity market = Pages.next(menu, MarketActivity.class);

		// The coins button opens the market directly on category 99.
		assertEquals(99, market.currentCategory);
		// Tiles can be filled after layout, so the test polls for a visible tile whose item id is
		// 301.
		assertTrue(GameSession.idleUntil(() -> MarketTabViewTest.find(market.getWindow().getDecorView(), MarketItemView.class,
				v -> v.getVisibility() == android.view.View.VISIBLE && v.item != null && v.item.id == 301) != null, 5000));
	}

	private GameActivity openCashStore() {
		session.server.user.put("experience", 60L);
		GameActivity activity = session.launch();
		activity.findViewById(R.id.cash_button).performClick();
		// The result of the wait is ignored. If no tile shows, buyBagOfCoins's find returns null
		// and its click throws.
		GameSession.idleUntil(() -> MarketTabViewTest.find(activity.getWindow().getDecorView(), CashStoreItemView.class) != null, 10000);
		return activity;
	}

	private static void buyBagOfCoins(GameActivity activity) {
		// Takes the first visible CashStoreItemView in depth-first order from the decor view.
		MarketTabViewTest.find(activity.getWindow().getDecorView(), CashStoreItemView.class, v -> v.getVisibility() == android.view.View.VISIBLE)
				.findViewById(R.id.buy_button).performClick();
	}
}
