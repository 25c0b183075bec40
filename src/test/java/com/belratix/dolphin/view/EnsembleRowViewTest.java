package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.EnsembleActivity;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnsembleRowViewTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	private EnsembleActivity openEnsembles() {
		session.launch();
		AppBase.jumpToPage("EnsembleActivity", 0, 0, 0);
		return Pages.next(session.activity(), EnsembleActivity.class);
	}

	@Test
	public void redeemingACompleteSetUsesItsItemsAndGivesTheRewards() {
		// the Bistro Set: a wooden table, two wooden chairs, a round table and a serving counter
		session.server.storedItems.put(11, 1);
		session.server.storedItems.put(21, 2);
		session.server.storedItems.put(12, 1);
		session.server.storedItems.put(81, 1);
		EnsembleActivity page = openEnsembles();

		page.findViewById(R.id.dialog_button_redeem).performClick();
		assertNull(GameContext.instance().storedItems().get("11"));
		assertNull(GameContext.instance().storedItems().get("21"));
		assertEquals(1, GameContext.instance().storedItems().get("31").count);
		assertTrue(ViewUtil.showingOverlay());
		assertTrue(GameSession.idleUntil(() -> !session.server.storedItems.containsKey(11)
				&& session.server.storedItems.getOrDefault(31, 0) == 1
				&& ((Number) session.server.user.get("cash")).intValue() == 5200, 15000));
	}

	@Test
	public void redeemingAnIncompleteSetSaysSoAndKeepsTheItems() {
		session.server.storedItems.put(11, 1);
		session.server.storedItems.put(21, 2);
		session.server.storedItems.put(12, 1);
		EnsembleActivity page = openEnsembles();

		page.findViewById(R.id.dialog_button_redeem).performClick();
		assertTrue(GameSession.visibleTexts(page).contains("You have not completed Bistro Set!"));
		assertEquals(2, GameContext.instance().storedItems().get("21").count);
		assertNull(GameContext.instance().storedItems().get("31"));
	}
}
