/*
 * Drives a fountain under construction that is added to the server's board before launch. Tapping
 * it opens ConstructableActivity, whose part rows buy a part for gems or ask a neighbor for it.
 * The message center then answers part requests. Each step is checked on the page, on GameContext
 * and, under the lock on session.server, on the server's board, storage, user and neighbors.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.view.ConstructableItemView;
import com.belratix.dolphin.view.PartRequestRowView;
import com.belratix.dolphin.view.RecipientsRowView;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConstructableActivityTest {
	private final GameSession session = new GameSession();

	/**
	 * Runs before each test's launch, so each login receives this cell. Index 4 holds the 0x100
	 * bit that the build test waits to see cleared.
	 */
	@Before
	public void setUp() {
		// a fountain under construction, in sight at the start (it needs two marble blocks; the player keeps one)
		session.server.board.cells.add(new int[] {240, 0, 32, 0, 0x100, 0, 0});
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * tapCell(2, 0) reaches the cell at 240, 0, at 120 per cell, as GiftTest's tap at 4, 1
	 * reaching 480, 120 also shows.
	 */
	private ConstructableActivity tapFountain(GameActivity game) {
		BoardTouches.tapCell(game, 2, 0);
		return Pages.next(game, ConstructableActivity.class);
	}

	@Test
	public void tappingAConstructableShowsItsPartsBuyingTheMissingOneForGemsLetsItBeBuilt() {
		ConstructableActivity page = tapFountain(session.launch());
		ConstructableItemView part = (ConstructableItemView) page.findViewById(R.id.part_view_1);
		// With one of the two parts held, the build button stays disabled.
		assertEquals("1 / 2", part.quantityLabel.getText().toString());
		assertFalse(page.buildButton.isEnabled());

		// Buying the missing block costs one gem, leaving 20 - 1 = 19, and enables the build
		// button.
		BoardTouches.tap(part.buyOneButton);
		assertEquals("2 / 2", part.quantityLabel.getText().toString());
		assertEquals(19, GameContext.instance().userInfo.favorAmount);
		assertTrue(page.buildButton.isEnabled());

		BoardTouches.tap(page.buildButton);
		// The local cell leaves construction right after the tap, before the server answers.
		assertFalse(page.cell.isUnderConstruction());
		// The server must clear the 0x100 bit of the cell at 240, 0, remove part 95 from storage,
		// and still show 19 gems, so building costs no further gems.
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return (session.server.board.cell(240, 0)[4] & 0x100) == 0
						&& !session.server.storedItems.containsKey(95)
						&& ((Number) session.server.user.get("favorAmount")).intValue() == 19;
			}
		}, 15000));
	}

	@Test
	public void buyingAllPartsWithoutEnoughGemsShowsTheGemsDialogAndBuysNothing() {
		// With no gems, buy-all brings up an overlay and the stored count of part "95" stays 1.
		// Local storedItems are keyed by strings.
		session.server.user.put("favorAmount", 0L);
		ConstructableActivity page = tapFountain(session.launch());
		BoardTouches.tap(page.buyAllButton);
		assertTrue(ViewUtil.showingOverlay());
		assertEquals(1, GameContext.instance().storedItems().get("95").count);
		assertFalse(page.buildButton.isEnabled());
	}

	@Test
	public void askingMiaForAPartLeavesTheRequestInHerNews() {
		ConstructableActivity page = tapFountain(session.launch());
		BoardTouches.tap(((ConstructableItemView) page.findViewById(R.id.part_view_1)).askFriendsButton);
		PartRequestActivity request = Pages.next(page, PartRequestActivity.class);
		// The recipient rows appear only after a wait, so they are awaited before the check button
		// is tapped.
		assertTrue(GameSession.idleUntil(() -> GameSession.find(request.getWindow().getDecorView(), RecipientsRowView.class) != null, 20000));
		BoardTouches.tap(GameSession.find(request.getWindow().getDecorView(), RecipientsRowView.class).findViewById(R.id.check_button));
		BoardTouches.tap(request.findViewById(R.id.send_button));

		// Waits for the server's first neighbor to get a partRequests list; its first entry must
		// name part 95 and the sender "Chef".
		assertTrue(GameSession.idleUntil(() -> miasPartRequests() != null, 20000));
		synchronized (session.server) {
			Map<String, Object> asked = miasPartRequests().get(0);
			assertEquals(95L, asked.get("partId"));
			assertEquals("Chef", asked.get("fromName"));
		}
	}

	@Test
	public void answeringMiasPartRequestsTakesTheirButtonsAwayAndTheServerKeepsTheAnswers() {
		// a second request from Mia, beside the data's one; no other messages, so that both are in sight
		Map<String, Object> second = new HashMap<>(session.server.partRequests.get(0));
		second.put("storyId", "p2");
		session.server.partRequests.add(second);
		session.server.receivedGifts.clear();
		session.server.groupInvites.clear();
		GameActivity game = session.launch();
		BoardTouches.tap(game.findViewById(R.id.main_menu_button));
		MainMenuActivity menu = Pages.next(game, MainMenuActivity.class);
		BoardTouches.tap(menu.findViewById(R.id.my_gifts_button));
		MessageCenterActivity messages = Pages.next(menu, MessageCenterActivity.class);
		assertTrue(GameSession.idleUntil(() -> requestRows(messages).size() == 2, 20000));

		BoardTouches.tap(requestRows(messages).get(0).findViewById(R.id.accept_button));
		// Each answer waits for that request's wasProcessed flag on the server and for the
		// processing view to go before the next tap.
		assertTrue(GameSession.idleUntil(() -> answered(0) && !ViewUtil.isProcessingShowing(), 20000));
		BoardTouches.tap(requestRows(messages).get(1).findViewById(R.id.decline_button));
		assertTrue(GameSession.idleUntil(() -> answered(1) && !ViewUtil.isProcessingShowing(), 20000));
		// Once both are answered, no row shows accept or decline.
		for (PartRequestRowView row : requestRows(messages)) {
			assertFalse(row.findViewById(R.id.accept_button).isShown());
			assertFalse(row.findViewById(R.id.decline_button).isShown());
		}
	}

	private static List<PartRequestRowView> requestRows(MessageCenterActivity messages) {
		return GameSession.findAll(messages.getWindow().getDecorView(), PartRequestRowView.class);
	}

	/**
	 * Reads wasProcessed of the request at that index under the server lock. Any value other than
	 * Boolean.TRUE, null included, counts as unanswered.
	 */
	private boolean answered(int request) {
		synchronized (session.server) {
			return Boolean.TRUE.equals(session.server.partRequests.get(request).get("wasProcessed"));
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> miasPartRequests() {
		synchronized (session.server) {
			return (List<Map<String, Object>>) session.server.neighbors.get(0).get("partRequests");
		}
	}
}
