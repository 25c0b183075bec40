/*
 * Exercises the gem store and the offers shown at login. It covers buying gem packs through a
 * stubbed MarketBillingService and the level gate on the store. It also covers the limited-time
 * item and sale notices the stub server sends at login, and the offers button. Tests queue notices
 * on session.server before launch and open views by clicking. They then wait until the server's
 * recorded calls and user values, and the HUD, match. The test that sets no billing response sees
 * the failure message.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.MarketBillingService;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.OfferActivity;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BuyGemsViewTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aPaidGemPackFromTheHudIsCreditedByTheServerAndShown() {
		GameActivity activity = openGemStore();
		// Makes the billing stub answer OK for the purchase that follows.
		MarketBillingService.respondWith(MarketBillingService.RESULT_OK);
		gemPack(activity, "gems_10").performClick();

		assertTrue(GameSession.idleUntil(() -> session.server.calls.contains("processAndroidMarketTransactions"), 20000));
		synchronized (session.server) {
			// The server credits the pack when it processes the market transaction: 20 gems plus
			// 10 makes 30.
			assertEquals(30L, session.server.user.get("favorAmount"));
		}
		Button gems = (Button) activity.findViewById(R.id.favor_button);
		assertTrue(GameSession.idleUntil(() -> gems.getText().toString().equals("30"), 20000));
	}

	@Test
	public void anUnpaidPurchaseSaysItFailedAndCreditsNothing() {
		GameActivity activity = openGemStore();
		// With no response set on the billing stub, the click ends in the failure message, and the
		// server is never asked to process a transaction.
		gemPack(activity, "gems_60").performClick();

		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(activity).contains("Purchase failed. Please try again."), 10000));
		synchronized (session.server) {
			assertFalse(session.server.calls.contains("processAndroidMarketTransactions"));
			assertEquals(20L, session.server.user.get("favorAmount"));
		}
	}

	@Test
	public void theGemStoreStaysClosedBelowLevelThree() {
		GameActivity activity = session.launch();
		activity.findViewById(R.id.favor_button).performClick();
		// Runs the main looper's queued work, so any store view would be in the hierarchy by the
		// check. Without the experience raised as openGemStore does, none is added.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(MarketTabViewTest.find(activity.getWindow().getDecorView(), BuyGemsView.class));
	}

	@Test
	public void aCoinPricedLimitedTimeItemOpensAtTheLoginWithItsPriceAndDetails() {
		// A notice for item 31 shown at login, with its name, its price of 200 and its details
		// text.
		session.server.mandatoryNotices.add(limitedTimeItem(31));
		GameActivity activity = session.launch();

		assertTrue(GameSession.idleUntil(() -> MarketTabViewTest.find(activity.getWindow().getDecorView(), LimitedTimeItemDialogView.class) != null, 20000));
		assertTrue(GameSession.visibleTexts(activity).containsAll(List.of("Potted Plant", "200", "Today only")));
	}

	@Test
	public void aGemPricedLimitedTimeItemBoughtAtTheLoginIsStoredAndTheGameStaysUsable() {
		// Item 95 costs one gem. favorAmount falls from 20 to 19, and the server's stored count
		// for it reaches 2.
		session.server.mandatoryNotices.add(limitedTimeItem(95));
		GameActivity activity = session.launch();
		assertTrue(GameSession.idleUntil(() -> MarketTabViewTest.find(activity.getWindow().getDecorView(), LimitedTimeItemDialogView.class) != null, 20000));
		assertTrue(GameSession.visibleTexts(activity).containsAll(List.of("Marble Block", "1", "Today only")));
		activity.findViewById(R.id.buy_button).performClick();

		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return Integer.valueOf(2).equals(session.server.storedItems.get(95));
			}
		}, 15000));
		synchronized (session.server) {
			assertEquals(19L, session.server.user.get("favorAmount"));
		}
		// No processing view or overlay remains after the purchase.
		assertFalse(ViewUtil.isProcessingShowing());
		assertFalse(ViewUtil.showingOverlay());
	}

	@Test
	public void theServersSaleShowsAtTheLoginSellsItsPacksAndMarksItsItemInTheMarket() {
		// Copies the mandatory notices that a new StubServer holds, the sale among them.
		session.server.mandatoryNotices.addAll(new StubServer().mandatoryNotices);
		GameActivity activity = session.launch();
		assertTrue(GameSession.idleUntil(() -> MarketTabViewTest.find(activity.getWindow().getDecorView(), SaleDialogView.class) != null, 20000));
		SaleDialogView sale = MarketTabViewTest.find(activity.getWindow().getDecorView(), SaleDialogView.class);
		// each pack: its gems, its normal price and its sale price
		assertTrue(Collections.indexOfSubList(GameSession.visibleTexts(activity), List.of("10 Gems", "$0.99", "$0.79", "60 Gems", "$4.99", "$3.99")) >= 0);
		assertTrue(GameSession.idleUntil(() -> activity.findViewById(R.id.sale_tag).isShown(), 10000));

		MarketBillingService.respondWith(MarketBillingService.RESULT_OK);
		// Buy button 1 takes the first pack, 10 gems, so 20 becomes 30.
		BoardTouches.tap(sale.findViewById(R.id.buy_button_1));
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return session.server.user.get("favorAmount").equals(30L);
			}
		}, 20000));
		// the game has taken the answer in: its processing view, which takes the taps, is gone
		assertTrue(GameSession.idleUntil(() -> !ViewUtil.isProcessingShowing(), 20000));
		BoardTouches.tap(sale.findViewById(R.id.close_button));

		BoardTouches.tap(activity.findViewById(R.id.market_button));
		assertTrue(GameSession.idleUntil(() -> activity.marketTabView.findViewById(R.id.button1).isShown(), 10000));
		// Opens the first market tab and draws two frames before looking up item 12's view for its
		// sale badge.
		BoardTouches.tap(activity.marketTabView.findViewById(R.id.button1));
		session.drawFrames(2);
		MarketTabItemView roundTable = MarketTabViewTest.find(activity.marketTabView, MarketTabItemView.class, v -> v.item.id == 12);
		assertEquals(View.VISIBLE, roundTable.findViewById(R.id.sale_image_view).getVisibility());
	}

	@Test
	public void theOffersButtonOnTheBoardOpensTheOfferWall() {
		GameActivity activity = session.launch();
		View offers = activity.findViewById(R.id.hud_button);
		assertEquals(View.VISIBLE, offers.getVisibility());
		// The click makes the server receive getOffers, and Pages.next then expects OfferActivity
		// to start.
		offers.performClick();

		assertTrue(GameSession.idleUntil(() -> session.server.calls.contains("getOffers"), 20000));
		Pages.next(activity, OfferActivity.class);
	}

	private static Map<String, Object> limitedTimeItem(int itemId) {
		// A LinkedHashMap keeps the notice's keys in insertion order.
		Map<String, Object> notice = new LinkedHashMap<>();
		notice.put("type", "LimitedTimeItemNotice");
		notice.put("itemId", itemId);
		notice.put("expiredTime", 2000000000);
		notice.put("details", "Today only");
		return notice;
	}

	private GameActivity openGemStore() {
		// Raises experience to 60 before launch so the store opens. Without it the gate tested
		// above keeps the store closed.
		session.server.user.put("experience", 60L);
		GameActivity activity = session.launch();
		activity.findViewById(R.id.favor_button).performClick();
		GameSession.idleUntil(() -> MarketTabViewTest.find(activity.getWindow().getDecorView(), BuyGemsView.class) != null, 10000);
		return activity;
	}

	// the buy button of a gem pack in the gem store
	private static View gemPack(GameActivity activity, String productId) {
		// Finds the BuyGemsItemView whose product id matches and returns its buy button.
		return MarketTabViewTest.find(activity.getWindow().getDecorView(), BuyGemsItemView.class,
				v -> v.getProductInfo().id.equals(productId)).findViewById(R.id.buy_gems_button);
	}
}
