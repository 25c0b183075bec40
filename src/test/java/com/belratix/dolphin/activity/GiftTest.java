package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.view.GiftItemView;
import com.belratix.dolphin.view.ReceivedGiftRowView;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GiftTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aGiftSentFromMiasRestaurantReachesHerAndASecondOneWaitsForTomorrow() {
		GameActivity activity = session.launch();
		activity.gotoFriendsBoard("2002");
		assertTrue(GameSession.idleUntil(() -> GameContext.instance_2().isCurrentBoardForeign(), 20000));
		ViewUtil.hideAllOverlays();

		activity.findViewById(R.id.neighbor_gifting_button).performClick();
		Activity gifts = next(activity);
		assertTrue(GameSession.idleUntil(() -> !GameSession.findAll(gifts.getWindow().getDecorView(), GiftItemView.class).isEmpty(), 20000));
		GameSession.findAll(gifts.getWindow().getDecorView(), GiftItemView.class).get(0).findViewById(R.id.item_button).performClick();
		Activity recipients = next(gifts);
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(recipients).contains("Mia"), 20000));
		recipients.findViewById(R.id.send_button).performClick();
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return session.server.neighbors.get(0).get("receivedGifts") != null;
			}
		}, 20000));
		synchronized (session.server) {
			assertEquals(List.of(91L), session.server.neighbors.get(0).get("receivedGifts"));
			assertEquals(false, session.server.neighbors.get(0).get("canSendGift"));
		}

		// the answer is handled: the recipients page goes back to the game
		assertTrue(GameSession.idleUntil(() -> shadowOf(recipients).peekNextStartedActivity() != null, 20000));
		// the HUD's gifting button has taken in the answer's neighbours (its timer refreshes it)
		assertTrue(GameSession.idleUntil(() -> hudNeighbors(activity) == GameContext.instance_2().groupMembers, 20000));
		activity.findViewById(R.id.neighbor_gifting_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(activity).contains("You have already sent a gift to Mia today. You can send them another gift tomorrow."), 10000));
	}

	@Test
	public void anAcceptedGiftGoesToStorageOnceAndCanBeUsed() {
		GameActivity activity = session.launch();
		ReceivedGiftRowView row = giftRow(activity);
		row.findViewById(R.id.accept_gift_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameContext.instance_2().storedItems().get("31") != null, 20000));
		assertTrue(GameContext.instance_2().storedItems().get("31").count == 1);
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return session.server.receivedGifts.isEmpty();
			}
		}, 15000));
		synchronized (session.server) {
			assertEquals(Integer.valueOf(1), session.server.storedItems.get(31));
			assertEquals(1L, session.server.user.get("totalCollectedGifts"));
		}
		assertFalse(row.findViewById(R.id.accept_gift_button).isShown());

		row.findViewById(R.id.use_gift_button).performClick();
		Intent storage = shadowOf((Activity) row.getContext()).getNextStartedActivity();
		assertEquals(StorageActivity.class.getName(), storage.getComponent().getClassName());
	}

	@Test
	public void anIgnoredGiftIsDroppedOnTheServerAndNotStored() {
		GameActivity activity = session.launch();
		giftRow(activity).findViewById(R.id.ignore_gift_button).performClick();
		// the server's answer is handled: the processing view it put up is gone
		assertTrue(GameSession.idleUntil(() -> session.server.calls.contains("ignoreGift") && !ViewUtil.isProcessingShowing(), 20000));
		synchronized (session.server) {
			assertTrue(session.server.receivedGifts.isEmpty());
		}
		assertEquals(null, GameContext.instance_2().storedItems().get("31"));
	}

	private ReceivedGiftRowView giftRow(GameActivity activity) {
		activity.findViewById(R.id.my_gifts_button).performClick();
		Activity messages = next(activity);
		assertTrue(GameSession.idleUntil(() -> !GameSession.findAll(messages.getWindow().getDecorView(), ReceivedGiftRowView.class).isEmpty(), 20000));
		return GameSession.findAll(messages.getWindow().getDecorView(), ReceivedGiftRowView.class).get(0);
	}

	// the page the activity asked for, started as the system would start it
	@SuppressWarnings("unchecked")
	static Object hudNeighbors(GameActivity activity) {
		try {
			Field cached = com.belratix.dolphin.activity.GameActivityBase.class.getDeclaredField("cachedGroupMembers");
			cached.setAccessible(true);
			return cached.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Activity next(Activity from) {
		assertTrue(GameSession.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000));
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

}
