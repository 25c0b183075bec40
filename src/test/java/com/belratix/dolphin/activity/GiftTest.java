/*
 * Sends a part to a neighbor, and accepts or ignores a received gift, by tapping through the HUD
 * menu, the social pages and the message center. Results are checked in page texts, in
 * GameContext's stored items and board, and under the server lock in the server's neighbors,
 * gifts, storage and board. The row helper finds a page's row by an exact visible label; each test
 * reaches the neighbor's row or the gift row through it.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.view.GiftItemView;
import com.belratix.dolphin.view.NeighborRowViewBase;
import com.belratix.dolphin.view.ReceivedGiftRowView;
import com.belratix.dolphin.view.StorageItemView;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GiftTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aPartSentToMiaReachesHerAndASecondGiftWaitsForTomorrow() {
		SocialActivity social = neighbors(session.launch());
		BoardTouches.tap(row(social, NeighborRowViewBase.class, "Mia").findViewById(R.id.gift_button));
		GiftActivity gifts = Pages.next(social, GiftActivity.class);
		// what a gift's receiver can store: the items and the part, no dish
		assertTrue(GameSession.idleUntil(() -> GameSession.findAll(gifts.getWindow().getDecorView(), GiftItemView.class).size() == 3, 20000));
		assertTrue(GameSession.visibleTexts(gifts).containsAll(List.of("Potted Plant", "Wooden Table", "Marble Block")));
		assertFalse(GameSession.visibleTexts(gifts).contains("Hamburger"));
		GiftItemView marble = row(gifts, GiftItemView.class, "Marble Block");
		// The marble block's unit label reads "Piece".
		assertEquals("Piece", marble.unitLabel.getText().toString());

		BoardTouches.tap(marble.findViewById(R.id.item_button));
		GiftRecipientActivity recipients = Pages.next(gifts, GiftRecipientActivity.class);
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(recipients).contains("Mia"), 20000));
		BoardTouches.tap(recipients.findViewById(R.id.send_button));
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return session.server.neighbors.get(0).get("receivedGifts") != null;
			}
		}, 20000));
		synchronized (session.server) {
			// Sending the marble block stores its id, 95, in the neighbor's receivedGifts and sets
			// canSendGift to false, which the second attempt below runs into.
			assertEquals(List.of(95L), session.server.neighbors.get(0).get("receivedGifts"));
			assertEquals(false, session.server.neighbors.get(0).get("canSendGift"));
		}

		// the answer is handled: the recipients page goes back to the neighbors, where Mia's gift waits for tomorrow
		SocialActivity back = Pages.next(recipients, SocialActivity.class);
		assertTrue(GameSession.idleUntil(() -> row(back, NeighborRowViewBase.class, "Mia") != null, 20000));
		BoardTouches.tap(row(back, NeighborRowViewBase.class, "Mia").findViewById(R.id.gift_button));
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(back).contains("You have already sent a gift to Mia today. You can send them another gift tomorrow."), 10000));
	}

	@Test
	public void anAcceptedGiftIsStoredOnBothSidesAndUseLetsItBePlaced() {
		GameActivity game = session.launch();
		MessageCenterActivity messages = messages(game);
		BoardTouches.tap(giftRow(messages).findViewById(R.id.accept_gift_button));
		// The accepted item 31 is counted locally right after the tap, before the server's answer
		// is awaited.
		assertEquals(1, GameContext.instance().storedItems().get("31").count);
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return session.server.receivedGifts.isEmpty();
			}
		}, 20000));
		synchronized (session.server) {
			// The server then holds one item 31 in storage and counts 1 collected gift.
			assertEquals(Integer.valueOf(1), session.server.storedItems.get(31));
			assertEquals(1L, session.server.user.get("totalCollectedGifts"));
		}
		ReceivedGiftRowView accepted = giftRow(messages);
		// After acceptance, the row hides both the accept and the ignore button.
		assertFalse(accepted.findViewById(R.id.accept_gift_button).isShown());
		assertFalse(accepted.findViewById(R.id.ignore_gift_button).isShown());

		BoardTouches.tap(accepted.findViewById(R.id.use_gift_button));
		StorageActivity storage = Pages.next(messages, StorageActivity.class);
		assertTrue(GameSession.idleUntil(() -> row(storage, StorageItemView.class, "Potted Plant") != null, 20000));
		BoardTouches.tap(row(storage, StorageItemView.class, "Potted Plant").findViewById(R.id.item_button));
		// the game is in storage mode, the plant on the finger: a tap on empty land places it
		assertTrue(GameSession.idleUntil(() -> game.mode == 9, 10000));
		// tapCell(4, 1) lands on board position 480, 120, at 120 per cell, where item 31 is then
		// placed.
		BoardTouches.tapCell(game, 4, 1);

		assertEquals(31, Board.currentBoard().getCell(480, 120).itemId);
		// On the server, item 31 must leave storage, and a board cell must appear whose first
		// three entries are 480, 120 and 31.
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return !session.server.storedItems.containsKey(31)
						&& session.server.board.cells.stream().anyMatch(c -> c[0] == 480 && c[1] == 120 && c[2] == 31);
			}
		}, 20000));
	}

	@Test
	public void anIgnoredGiftIsDroppedOnTheServerAndNotStored() {
		MessageCenterActivity messages = messages(session.launch());
		BoardTouches.tap(giftRow(messages).findViewById(R.id.ignore_gift_button));
		// the server's answer is handled: the processing view it put up is gone
		assertTrue(GameSession.idleUntil(() -> session.server.calls.contains("ignoreGift") && !ViewUtil.isProcessingShowing(), 20000));
		synchronized (session.server) {
			assertTrue(session.server.receivedGifts.isEmpty());
		}
		assertEquals(null, GameContext.instance().storedItems().get("31"));
	}

	// the HUD's Menu, then the menu's Neighbors and the My Neighbors tab
	private static SocialActivity neighbors(GameActivity game) {
		BoardTouches.tap(game.findViewById(R.id.main_menu_button));
		MainMenuActivity menu = Pages.next(game, MainMenuActivity.class);
		BoardTouches.tap(menu.findViewById(R.id.social_button));
		SocialActivity social = Pages.next(menu, SocialActivity.class);
		BoardTouches.tap(social.findViewById(R.id.my_neighbors_button));
		assertTrue(GameSession.idleUntil(() -> row(social, NeighborRowViewBase.class, "Mia") != null, 20000));
		return social;
	}

	// the HUD's Menu, then the menu's Gifts
	private static MessageCenterActivity messages(GameActivity game) {
		BoardTouches.tap(game.findViewById(R.id.main_menu_button));
		MainMenuActivity menu = Pages.next(game, MainMenuActivity.class);
		BoardTouches.tap(menu.findViewById(R.id.my_gifts_button));
		MessageCenterActivity messages = Pages.next(menu, MessageCenterActivity.class);
		// The gift row loads after the page opens, so it is awaited before the page is returned.
		assertTrue(GameSession.idleUntil(() -> giftRow(messages) != null, 20000));
		return messages;
	}

	/**
	 * The received gift row that shows the sending neighbor's name.
	 */
	private static ReceivedGiftRowView giftRow(Activity messages) {
		return row(messages, ReceivedGiftRowView.class, "Mia");
	}

	/** The row of the page that shows the text, or null. */
	private static <T extends View> T row(Activity page, Class<T> cls, String text) {
		for (T row : GameSession.findAll(page.getWindow().getDecorView(), cls)) {
			for (TextView label : GameSession.findAll(row, TextView.class)) {
				if (label.isShown() && label.getText().toString().equals(text)) {
					return row;
				}
			}
		}
		return null;
	}
}
