/*
 * Tests of the market tabs: buying a crate, the gem-shortage dialog and unlocking a locked item
 * for gems. openTab launches the game, opens the market, clicks the tab's button and draws frames
 * so the tiles are laid out. itemView locates a tile by its item id, and tap sends it a
 * finger-down and finger-up. The package-visible find helpers search any view tree, and
 * CashStoreViewTest uses them as well.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MarketTabViewTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void buyingACrateInTheDecorationsTabPaysItsGemsAndShowsThePrizeKeptInStorage() {
		// Buying crate 33 costs 20 - 5 = 15 gems left, and the prize, item 31, is stored with a
		// count of 1.
		GameActivity activity = openTab(3);
		tap(itemView(activity, 33));

		// "Buy Again" appears once the crate's result is shown.
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(activity).contains("Buy Again"), 20000));
		assertTrue(GameSession.visibleTexts(activity).contains("Potted Plant"));
		synchronized (session.server) {
			assertEquals(Integer.valueOf(1), session.server.storedItems.get(31));
			assertEquals(15L, session.server.user.get("favorAmount"));
		}
		Button gems = (Button) activity.findViewById(R.id.favor_add_button);
		// The HUD's gem button shows the new count once the answer has been handled.
		assertTrue(GameSession.idleUntil(() -> gems.getText().toString().equals("15"), 10000));
	}

	@Test
	public void aCrateBeyondTheGemsShowsTheGemsDialogAndBuysNothing() {
		// Four gems are not enough, and no buyCrate call may reach the server.
		session.server.user.put("favorAmount", 4L);
		GameActivity activity = openTab(3);
		tap(itemView(activity, 33));

		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(activity).contains("You don't have enough gems."), 10000));
		synchronized (session.server) {
			assertFalse(session.server.calls.contains("buyCrate"));
			assertEquals(4L, session.server.user.get("favorAmount"));
		}
	}

	@Test
	public void aLockedItemShowsItsLevelAndIsUnlockedForGemsThatTheServerKeeps() {
		GameActivity activity = openTab(1);
		MarketTabItemView roundTable = itemView(activity, 12);
		// The locked tile shows the level it needs in place of a price, and 8 as its gem unlock
		// cost.
		assertEquals("Level 2", ((TextView) roundTable.findViewById(R.id.cost_label)).getText().toString());
		assertEquals("8", ((TextView) roundTable.findViewById(R.id.unlock_cost_label)).getText().toString());

		tap(roundTable);
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(activity).contains("Do you want to unlock it now for 8?"), 10000));
		find(activity.getWindow().getDecorView(), UnlockDialogView.class).findViewById(R.id.main_button).performClick();

		// Waits until the session reports that the changes have reached the server.
		assertTrue(session.idleUntilChangesKept(20000));
		synchronized (session.server) {
			// 20 - 8 = 12 gems, and item 12 is listed among the unlocked ids as a Long.
			assertEquals(12L, session.server.user.get("favorAmount"));
			assertTrue(((List<?>) session.server.user.get("unlockedItemIds")).contains(12L));
		}
		// The same tile view is refreshed in place and no longer shows a level.
		assertFalse(((TextView) roundTable.findViewById(R.id.cost_label)).getText().toString().startsWith("Level"));
	}

	private GameActivity openTab(int tab) {
		GameActivity activity = session.launch();
		activity.findViewById(R.id.market_button).performClick();
		// The tab button is looked up by resource name: tab 3 gives the id "button3".
		activity.marketTabView.findViewById(activity.getResources().getIdentifier("button" + tab, "id", activity.getPackageName())).performClick();
		session.drawFrames(2);
		return activity;
	}

	private static MarketTabItemView itemView(GameActivity activity, int itemId) {
		return find(activity.marketTabView, MarketTabItemView.class, v -> v.item.id == itemId);
	}

	static <T extends View> T find(View view, Class<T> cls) {
		return find(view, cls, v -> true);
	}

	/**
	 * Depth-first and pre-order: a parent is tested before its children, so the first match found
	 * is returned, or null if no view matches.
	 */
	static <T extends View> T find(View view, Class<T> cls, Predicate<T> which) {
		if (cls.isInstance(view) && which.test(cls.cast(view))) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls, which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// a finger down and up on the item's button, as the market tile takes it
	private static void tap(MarketTabItemView itemView) {
		View button = itemView.findViewById(R.id.item_button);
		long t = SystemClock.uptimeMillis();
		// The up event comes 50 ms after the down event at the same point (5, 5) and is sent to
		// the button itself, not through the window.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}
}
