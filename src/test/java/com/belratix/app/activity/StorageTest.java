/*
 * Robolectric tests of storage. An item picked on the storage screen puts the game in mode 9 with
 * the item on the finger. A tap on empty land places it for free and lowers the stored count on
 * the client and the server. A tap on a taken cell leaves the item stored, and Done returns the
 * board to mode 0.
 */
package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The storage screen lists the stored items; one picked there is put back on the tapped land. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void plantPickedInStorageIsPutOnTheTappedLandForFree() {
		// The server starts with two potted plants (item 31) in storage.
		session.server.storedItems.put(31, 2);
		GameActivity activity = session.launch();
		pickInStorage(activity, "Potted Plant");
		BoardTouches.tapCell(activity, 4, 1);

		// Cell 4,1 is board point 480,120.
		assertEquals(31, Board.currentBoard().getCell(480, 120).itemId);
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return Integer.valueOf(1).equals(session.server.storedItems.get(31));
			}
		}, 20000));
		synchronized (session.server) {
			// Coins stay at the starting 5000, so the placement was free.
			assertEquals(5000L, session.server.user.get("cash"));
		}
		// Two stored minus the one placed leaves one on the client as well.
		assertEquals(1, GameContext.instance().storedItems().get("31").count);
	}

	@Test
	public void plantPickedInStorageStaysStoredWhenTheTappedSpotIsTaken() {
		session.server.storedItems.put(31, 1);
		GameActivity activity = session.launch();
		pickInStorage(activity, "Potted Plant");
		// Cell 2,2 holds the table (item 11), so the plant cannot go there.
		BoardTouches.tapCell(activity, 2, 2);
		// what the tap changed has reached the server
		assertTrue(session.idleUntilChangesKept(20000));

		assertEquals(11, Board.currentBoard().getCell(240, 240).itemId);
		// The single stored plant stays stored on both sides.
		assertEquals(1, GameContext.instance().storedItems().get("31").count);
		synchronized (session.server) {
			assertEquals(Integer.valueOf(1), session.server.storedItems.get(31));
		}

		// Done on the screen brings the HUD back
		BoardTouches.tap(activity.findViewById(R.id.exit_market_mode_button));
		assertEquals(0, activity.mode);
		assertTrue(activity.findViewById(R.id.top_header_view).isShown());
		assertTrue(activity.findViewById(R.id.main_menu_button).isShown());
	}

	/** Opens the storage screen from the HUD and taps the row showing the item's name. */
	private static void pickInStorage(GameActivity activity, String name) {
		activity.findViewById(R.id.storage_item_image_view).performClick();
		// Starts the storage screen from the intent the click launched and runs it through setup.
		StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Rows load later, so the test polls until one shows the name.
		assertTrue(GameSession.idleUntil(() -> rowNamed(storage.getWindow().getDecorView(), name) != null, 20000));
		View row = rowNamed(storage.getWindow().getDecorView(), name);
		row.findViewById(R.id.item_button).performClick();
		// the game is in storage mode, the item on the finger
		assertTrue(GameSession.idleUntil(() -> activity.mode == 9, 10000));
	}

	private static View rowNamed(View view, String name) {
		// Depth-first search: a name label with the wanted text gives its parent, the row; returns
		// null when no label matches.
		if (view.getId() == R.id.item_name_label && ((TextView) view).getText().toString().equals(name)) {
			return (View) view.getParent();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = rowNamed(((ViewGroup) view).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
