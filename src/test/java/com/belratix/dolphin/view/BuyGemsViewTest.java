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
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		MarketBillingService.respondWith(MarketBillingService.RESULT_OK);
		gemPack(activity, "gems_10").performClick();

		assertTrue(GameSession.idleUntil(() -> session.server.calls.contains("processAndroidMarketTransactions"), 10000));
		synchronized (session.server) {
			assertEquals(30L, session.server.user.get("favorAmount"));
		}
		Button gems = (Button) activity.findViewById(R.id.favor_button);
		assertTrue(GameSession.idleUntil(() -> gems.getText().toString().equals("30"), 10000));
	}

	@Test
	public void anUnpaidPurchaseSaysItFailedAndCreditsNothing() {
		GameActivity activity = openGemStore();
		gemPack(activity, "gems_60").performClick();

		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(activity).contains("Purchase failed. Please try again."), 5000));
		synchronized (session.server) {
			assertFalse(session.server.calls.contains("processAndroidMarketTransactions"));
			assertEquals(20L, session.server.user.get("favorAmount"));
		}
	}

	@Test
	public void theGemStoreStaysClosedBelowLevelThree() {
		GameActivity activity = session.launch();
		activity.findViewById(R.id.favor_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(MarketTabViewTest.find(activity.getWindow().getDecorView(), BuyGemsView.class));
	}

	private GameActivity openGemStore() {
		session.server.user.put("experience", 60L);
		GameActivity activity = session.launch();
		activity.findViewById(R.id.favor_button).performClick();
		GameSession.idleUntil(() -> MarketTabViewTest.find(activity.getWindow().getDecorView(), BuyGemsView.class) != null, 5000);
		return activity;
	}

	// the buy button of a gem pack in the gem store
	private static View gemPack(GameActivity activity, String productId) {
		return MarketTabViewTest.find(activity.getWindow().getDecorView(), BuyGemsItemView.class,
				v -> v.getProductInfo().id.equals(productId)).findViewById(R.id.buy_gems_button);
	}
}
