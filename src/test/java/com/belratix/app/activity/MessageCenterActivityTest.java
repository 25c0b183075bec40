/*
 * Robolectric test of the notice and gifts buttons on the board. The server's notice shows once,
 * and its button opens the market's stoves tab. After that, the gifts button appears with a count
 * and opens the message center, which lists the messages.
 */
package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void noticeButtonShowsEachNoticeOnceThenTheGiftsButtonOpensTheMessageCenter() {
		GameActivity game = session.launch();
		View notice = game.findViewById(R.id.notice_button);
		View gifts = game.findViewById(R.id.my_gifts_view);
		// At launch the notice button is shown and the gifts button is hidden.
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(View.INVISIBLE, gifts.getVisibility());

		// the server's notice shows once; its button runs its action, the market's stoves tab
		notice.performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(game).contains("New stoves are in the market!"), 10000));
		game.findViewById(R.id.main_button).performClick();
		// Stoves are shown but not the first tab's tables, so the notice's action picked the
		// stoves tab.
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(game).contains("Basic Stoves"), 10000));
		assertFalse(GameSession.visibleTexts(game).contains("Wooden Tables"));
		// Once its notice has been seen, the notice button is hidden.
		assertEquals(View.INVISIBLE, notice.getVisibility());

		// back on the board, the gifts button comes next, counting the gift and the neighbour request
		game.onBackPressed();
		assertTrue(GameSession.idleUntil(() -> gifts.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.INVISIBLE, notice.getVisibility());
		// The count of 2 covers the gift and the neighbour request; the message center later shows
		// 3 once the news feed adds the part request.
		assertEquals("2", ((TextView) game.findViewById(R.id.my_gifts_label)).getText().toString());
		game.findViewById(R.id.my_gifts_button).performClick();
		// The click is expected to start MessageCenterActivity.
		Activity center = Pages.next(game, MessageCenterActivity.class);
		// the news feed adds the part request
		ListView list = (ListView) center.findViewById(R.id.list_view);
		assertTrue(GameSession.idleUntil(() -> {
			// The list's rows are populated again on each poll, so messages that load later become
			// visible texts.
			shadowOf(list).populateItems();
			// The message count text is matched exactly, including its two leading spaces.
			return GameSession.visibleTexts(center).containsAll(List.of("  You have 3 messages.", "Potted Plant!", "Ada", "Marble Block!"));
		}, 20000));
	}

}
