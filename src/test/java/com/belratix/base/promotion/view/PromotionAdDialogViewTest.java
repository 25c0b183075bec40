package com.belratix.base.promotion.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.util.ViewUtil;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PromotionAdDialogViewTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void loginShowsTheServersAdDialogWhoseButtonOpensTheAdsLink() {
		Map<String, Object> ad = new LinkedHashMap<>();
		ad.put("type", "PromotionAdDialog");
		ad.put("width", 300);
		ad.put("height", 200);
		ad.put("backgroundImageUrl", "${base}cdn/ad.png");
		ad.put("closeButtonImageUrl", "${base}cdn/ad_close.png");
		ad.put("text", "Try our new game!");
		ad.put("textA", 255);
		ad.put("buttonW", 100);
		ad.put("buttonH", 40);
		ad.put("url", "http://promo.invalid/new-game");
		Map<String, Object> dialog = new LinkedHashMap<>();
		dialog.put("ads", List.of(ad));
		session.server.ads.put("dialog", dialog);
		GameActivity activity = session.launch();

		// two seconds after the login the dialog timer finds the ad and fetches its images; the dialog waits for them
		// and shows with the next server answer, here the game's periodic ad request
		GameSession.idleFor(3000);
		GameController.instance().performTimedOutAdRequest();
		assertTrue(GameSession.idleUntil(() -> adDialog(activity) != null, 10000));
		PromotionAdDialogView view = adDialog(activity);
		assertTrue(GameSession.visibleTexts(activity).contains("Try our new game!"));

		view.findViewById(R.id.main_button).performClick();
		GameSession.idleFor(200);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://promo.invalid/new-game", started.getDataString());
		assertFalse(ViewUtil.showingOverlay());
	}

	private static PromotionAdDialogView adDialog(GameActivity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof PromotionAdDialogView) {
				return (PromotionAdDialogView) content.getChildAt(i);
			}
		}
		return null;
	}
}
