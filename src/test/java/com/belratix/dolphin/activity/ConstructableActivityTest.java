package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.view.ConstructableItemView;
import com.belratix.dolphin.view.RecipientsRowView;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConstructableActivityTest {
	private final GameSession session = new GameSession();

	@Before
	public void setUp() {
		// a fountain under construction (it needs two marble blocks; the player keeps one)
		session.server.board.cells.add(new int[] {480, 480, 32, 0, 0x100, 0, 0});
	}

	@After
	public void tearDown() {
		session.stop();
	}

	private ConstructableActivity tapFountain(GameActivity game) {
		Cell fountain = null;
		for (Cell cell : Board.currentBoard().getCells()) {
			if (cell.itemId == 32) {
				fountain = cell;
			}
		}
		SelectionHelper.instance().tappedCell(fountain, null);
		return Pages.next(game, ConstructableActivity.class);
	}

	@Test
	public void tappingAConstructableShowsItsPartsBuyingTheMissingOneForGemsLetsItBeBuilt() {
		ConstructableActivity page = tapFountain(session.launch());
		ConstructableItemView part = (ConstructableItemView) page.findViewById(R.id.part_view_1);
		assertEquals("1 / 2", part.quantityLabel.getText().toString());
		assertFalse(page.buildButton.isEnabled());

		part.buyOneButton.performClick();
		assertEquals("2 / 2", part.quantityLabel.getText().toString());
		assertEquals(19, GameContext.instance().userInfo.favorAmount);
		assertTrue(page.buildButton.isEnabled());

		page.buildButton.performClick();
		assertFalse(page.cell.isUnderConstruction());
		assertTrue(GameSession.idleUntil(() -> (session.server.board.cell(480, 480)[4] & 0x100) == 0
				&& !session.server.storedItems.containsKey(95)
				&& ((Number) session.server.user.get("favorAmount")).intValue() == 19, 15000));
	}

	@Test
	public void buyingAllPartsWithoutEnoughGemsShowsTheGemsDialogAndBuysNothing() {
		session.server.user.put("favorAmount", 0L);
		ConstructableActivity page = tapFountain(session.launch());
		page.buyAllButton.performClick();
		assertTrue(ViewUtil.showingOverlay());
		assertEquals(1, GameContext.instance().storedItems().get("95").count);
		assertFalse(page.buildButton.isEnabled());
	}

	@Test
	public void askingMiaForAPartLeavesTheRequestInHerNews() {
		ConstructableActivity page = tapFountain(session.launch());
		((ConstructableItemView) page.findViewById(R.id.part_view_1)).askFriendsButton.performClick();
		PartRequestActivity request = Pages.next(page, PartRequestActivity.class);
		ListView recipients = (ListView) request.findViewById(R.id.list_view);
		shadowOf(recipients).populateItems();
		RecipientsRowView mia = GameSession.find(recipients, RecipientsRowView.class);
		mia.findViewById(R.id.check_button).performClick();
		request.findViewById(R.id.send_button).performClick();

		assertTrue(GameSession.idleUntil(() -> miasPartRequests() != null, 20000));
		synchronized (session.server) {
			Map<String, Object> asked = miasPartRequests().get(0);
			assertEquals(95L, asked.get("partId"));
			assertEquals("Chef", asked.get("fromName"));
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> miasPartRequests() {
		synchronized (session.server) {
			return (List<Map<String, Object>>) session.server.neighbors.get(0).get("partRequests");
		}
	}
}
