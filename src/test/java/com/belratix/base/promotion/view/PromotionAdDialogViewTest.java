/*
 * Covers four kinds of promotion ad a launched game gets from the session server: a login dialog,
 * a news icon, a billboard on the board and a walking promoter avatar. Each test either puts its
 * own ad into session.server.ads or keeps one kind of the data's ads through launchWithDataAds. It
 * then waits until the ad's images are cached, taps, and checks three things: the dialog among the
 * content view's children, the overlay state, and the next started activity. Tests that expect a
 * store page first register it with storePage, so the started intent can be compared with it.
 */
package com.belratix.base.promotion.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.controllers.GameControllerBase;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.promotion.model.PromotionAdAvatar;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PromotionAdDialogViewTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void loginShowsTheServersAdDialogWhoseButtonOpensTheAdsLink() {
		// The ad is given as a plain map, in a list under "ads", inside the server's "dialog"
		// entry. This is the shape adImagesFetched later reads back from GameContext.ads as parsed
		// PromotionAdDialog objects.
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
		// Set before launch, because the game only gets the ads from the server after it has
		// logged in.
		session.server.ads.put("dialog", dialog);
		GameActivity activity = session.launch();

		PromotionAdDialogView view = loginAdDialog(activity);
		assertTrue(GameSession.visibleTexts(activity).contains("Try our new game!"));

		view.findViewById(R.id.main_button).performClick();
		// The wait's result is not asserted here; the assertNotNull below fails if no activity was
		// started in time.
		GameSession.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://promo.invalid/new-game", started.getDataString());
		// Following the link also takes the dialog down: no overlay is left.
		assertFalse(ViewUtil.showingOverlay());
	}

	@Test
	public void theDatasLoginDialogClosesByItsCloseButtonAndStartsNothing() {
		GameActivity activity = launchWithDataAds("dialog");
		PromotionAdDialogView dialog = loginAdDialog(activity);
		assertTrue(GameSession.visibleTexts(activity).contains("Try Bakery Party, our new game!"));

		// The close button is tapped through BoardTouches rather than performClick, like the other
		// taps on dialogs here.
		BoardTouches.tap(dialog.findViewById(R.id.close_button));
		// the dialog is gone (the stand-in hands the ad out with every ad request, so the game may show it again later)
		assertNull(dialog.getParent());
		// Closing must start no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// two seconds after the login the dialog timer finds the ad and fetches its images; the dialog waits for them
	// and shows with the next server answer, here the game's periodic ad request
	private static PromotionAdDialogView loginAdDialog(GameActivity activity) {
		// Waits until either the dialog already shows, or the login dialog check has run and every
		// dialog ad has both its background and close images cached.
		assertTrue(GameSession.idleUntil(() -> adDialog(activity) != null || GameSession.loginDialogsChecked() && adImagesFetched(), 15000));
		// Makes the ad request at once instead of waiting for its timer, so the dialog can show
		// within the next wait.
		GameController.instance().performTimedOutAdRequest();
		assertTrue(GameSession.idleUntil(() -> adDialog(activity) != null, 20000));
		return adDialog(activity);
	}

	@Test
	public void theNewsIconsTapShowsItsDialogWhoseCloseStartsNothing() {
		GameActivity activity = launchWithDataAds("newsIcon");
		PromotionNewsIconView icon = GameSession.find(activity.getWindow().getDecorView(), PromotionNewsIconView.class);
		// the icon shows once its dialog's images are fetched, with the next refresh of the HUD's notices
		assertTrue(GameSession.idleUntil(() -> {
			// updateNoticeButton is called on every poll, so the icon's appearance does not depend
			// on a refresh happening by itself within the timeout.
			activity.updateNoticeButton();
			return icon.isShown() && icon.findViewById(R.id.promotion_button).isShown();
		}, 20000));

		BoardTouches.tap(icon.findViewById(R.id.promotion_button));
		assertTrue(GameSession.idleUntil(() -> adDialog(activity) != null, 10000));
		assertTrue(GameSession.visibleTexts(activity).contains("News: Bakery Party is out!"));
		// While the dialog is open, the icon's button is hidden.
		assertFalse(icon.findViewById(R.id.promotion_button).isShown());

		BoardTouches.tap(adDialog(activity).findViewById(R.id.close_button));
		assertFalse(ViewUtil.showingOverlay());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aTapOnTheBillboardOnTheBoardOpensItsGamesStorePage() {
		GameActivity activity = launchWithDataAds("billboard");
		// Registered before the tap, so the package manager resolves the store intent when the
		// game opens it.
		Intent store = storePage(activity);

		// scrollOnScreen turns a board position into the screen point that tapAt then taps.
		BoardTouches.tapAt(activity, BoardTouches.scrollOnScreen(session, 5.5f, 0.5f, 3.5f));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		// Only the data strings are compared: the started intent must target the same store page.
		assertEquals(store.getDataString(), started.getDataString());
	}

	@Test
	public void aTapOnThePromoterShowsItsAdsDialogWhoseButtonOpensItsGamesStorePage() {
		GameActivity activity = launchWithDataAds("avatar");
		Intent store = storePage(activity);
		assertTrue(GameSession.idleUntil(() -> promoter() != null, 20000));
		Avatar promoter = promoter();
		// The first "avatar" ad, cast to PromotionAdAvatar, carries the dialog whose two image
		// URLs are awaited below.
		PromotionAdDialog dialog = ((PromotionAdAvatar) GameContext.instance().ads.getDictionary("avatar").getArray("ads").get(0)).dialog;
		// it walks in with an ordinary customer while its ad's dialog images are fetched
		assertTrue(GameSession.idleUntil(promoter::walking, 10000));
		// Both conditions are awaited together, so the tap finds the promoter waiting for a table
		// and its dialog's images already cached.
		assertTrue(GameSession.idleUntil(() -> promoter.getState() == Avatar.AvatarState.WaitingForTable
				&& DownloadManager.instance().isFileCached(dialog.backgroundImageUrl) && DownloadManager.instance().isFileCached(dialog.closeButtonImageUrl), 10000));
		// the middle of its billboard is at its position
		CGPoint point = BoardTouches.scrollOnScreen(session, promoter.getX(), 0, promoter.getZ());

		BoardTouches.tapOver(activity, point);
		assertTrue(GameSession.idleUntil(() -> adDialog(activity) != null, 5000));
		assertTrue(GameSession.visibleTexts(activity).contains("Meet the baker of Bakery Party!"));
		BoardTouches.tap(adDialog(activity).findViewById(R.id.close_button));
		assertFalse(ViewUtil.showingOverlay());

		// the game goes on: it takes the next tap, where the promoter walks now (a free table seats it at once)
		BoardTouches.tapOver(activity, BoardTouches.scrollOnScreen(session, promoter.getX(), 0, promoter.getZ()));
		assertTrue(GameSession.idleUntil(() -> adDialog(activity) != null, 5000));
		// This time the main button is pressed, which must open the same store page that storePage
		// registered.
		BoardTouches.tap(adDialog(activity).findViewById(R.id.main_button));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(store.getDataString(), started.getDataString());
		assertFalse(ViewUtil.showingOverlay());
	}

	@Test
	public void aTapOnAnOrdinaryCustomerShowsNothing() {
		GameActivity activity = session.launch();
		// Any avatar that is not the host counts as a customer; see customer().
		assertTrue(GameSession.idleUntil(() -> customer() != null, 20000));
		Avatar customer = customer();
		assertTrue(GameSession.idleUntil(customer::walking, 10000));
		assertTrue(GameSession.idleUntil(() -> customer.getState() == Avatar.AvatarState.WaitingForTable, 10000));

		BoardTouches.tapOver(activity, BoardTouches.scrollOnScreen(session, customer.getX(), 0, customer.getZ()));
		// A tap on an ordinary customer must bring up no overlay and start no activity.
		assertFalse(ViewUtil.showingOverlay());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Returns the first avatar in knownAvatars whose state is not IsHost, or null while there is
	 * none.
	 */
	private static Avatar customer() {
		for (Avatar avatar : GameController.instance().knownAvatars) {
			if (avatar.getState() != Avatar.AvatarState.IsHost) {
				return avatar;
			}
		}
		return null;
	}

	/**
	 * showDataAds fills the server's ads from its data, and retainAll then drops every kind but
	 * the one asked for. Both steps must come before launch, which logs in and receives the ads.
	 */
	private GameActivity launchWithDataAds(String kind) {
		session.server.showDataAds();
		session.server.ads.keySet().retainAll(Set.of(kind));
		return session.launch();
	}

	/**
	 * promoterAvatar is a private field of GameControllerBase, read by reflection from the
	 * GameController instance; it is null until a promoter exists. A missing field or refused
	 * access is rethrown unchecked, so the method can be called inside the wait lambdas.
	 */
	private static Avatar promoter() {
		try {
			Field field = GameControllerBase.class.getDeclaredField("promoterAvatar");
			field.setAccessible(true);
			return (Avatar) field.get(GameController.instance());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	// the store that opens the data's ads' game page (market://details?id=...)
	private static Intent storePage(GameActivity activity) {
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.bakeryparty"));
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new android.content.pm.ActivityInfo();
		market.activityInfo.packageName = "com.example.market";
		market.activityInfo.name = "Store";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, market);
		return store;
	}

	@SuppressWarnings("unchecked")
	private static boolean adImagesFetched() {
		StormHashMap dialog = (StormHashMap) GameContext.instance().ads.get("dialog");
		for (PromotionAdDialog ad : (List<PromotionAdDialog>) dialog.get("ads")) {
			if (!DownloadManager.instance().isFileCached(ad.backgroundImageUrl) || !DownloadManager.instance().isFileCached(ad.closeButtonImageUrl)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks only at the direct children of android.R.id.content and returns the first
	 * PromotionAdDialogView, or null; a dialog nested deeper would not be found.
	 */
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
