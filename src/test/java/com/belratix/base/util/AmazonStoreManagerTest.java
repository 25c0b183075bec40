/*
 * Switches AppConfig.MARKET_SOURCE to "amazon" around each test, so StoreManager.instance() yields
 * an AmazonStoreManager. Each test then opens the gem store from the HUD, clicks a product's buy
 * button and checks what the session server received. The first test sets a SUCCESSFUL purchase
 * response through PurchasingManager.respondWith before clicking; the second sets none.
 */
package com.belratix.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.dolphin.view.BuyGemsItemView;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreManagerTest {
	private final GameSession session = new GameSession();

	@Before
	public void setUp() {
		AppConfig.MARKET_SOURCE = "amazon";
	}

	@After
	public void tearDown() {
		session.stop();
		// MARKET_SOURCE is static, so it is reset here; otherwise later tests in the same JVM
		// would still see "amazon".
		AppConfig.MARKET_SOURCE = "androidmarket";
	}

	@Test
	public void anAmazonBuildBuysGemsThroughAmazonAndTheServerCreditsThem() {
		GameActivity activity = openGemStore();
		assertTrue(StoreManager.instance() instanceof AmazonStoreManager);
		PurchasingManager.respondWith(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, "amazon-user");
		buyButton(activity, "gems_60").performClick();

		assertTrue(GameSession.idleUntil(() -> session.server.calls.contains("processAmazonMarketTransaction"), 20000));
		synchronized (session.server) {
			// The server user starts with 20 gems, and gems_60 adds 60, making the 80 checked on
			// the server and then on the HUD's gem button.
			assertEquals(80L, session.server.user.get("favorAmount"));
		}
		Button gems = (Button) activity.findViewById(R.id.favor_button);
		assertTrue(GameSession.idleUntil(() -> gems.getText().toString().equals("80"), 20000));
	}

	@Test
	public void anUnpaidAmazonPurchaseSendsNothingToTheServer() {
		GameActivity activity = openGemStore();
		buyButton(activity, "gems_10").performClick();

		// Waiting for the processing view to go means the purchase flow has ended, so the missing
		// server call and the unchanged 20 gems are final.
		assertTrue(GameSession.idleUntil(() -> !ViewUtil.isProcessingShowing(), 10000));
		synchronized (session.server) {
			assertFalse(session.server.calls.contains("processAmazonMarketTransaction"));
			assertEquals(20L, session.server.user.get("favorAmount"));
		}
	}

	private GameActivity openGemStore() {
		session.server.user.put("experience", 60L);
		GameActivity activity = session.launch();
		activity.findViewById(R.id.favor_button).performClick();
		// The wait's result is not checked; a missing button surfaces as null when a test clicks
		// it.
		GameSession.idleUntil(() -> buyButton(activity, "gems_10") != null, 10000);
		return activity;
	}

	/**
	 * Searches the view tree depth first for a BuyGemsItemView whose product id matches and
	 * returns its buy button. Returns null when none matches.
	 */
	private static View buyButton(View view, String productId) {
		if (view instanceof BuyGemsItemView && ((BuyGemsItemView) view).getProductInfo().id.equals(productId)) {
			return view.findViewById(R.id.buy_gems_button);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = buyButton(((ViewGroup) view).getChildAt(i), productId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View buyButton(GameActivity activity, String productId) {
		return buyButton(activity.getWindow().getDecorView(), productId);
	}
}
