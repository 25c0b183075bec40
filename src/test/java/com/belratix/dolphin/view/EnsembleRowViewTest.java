/*
 * Tests of the Collections page and of collection parts found in a harvest. The server's
 * storedItems map an int item id to a count, while the client's storedItems are keyed by the id as
 * a string and carry a count field. Redeeming changes client state at once, so those checks run
 * right after the click, while the server's maps are polled under its lock until the requests have
 * arrived.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.EnsembleActivity;
import com.belratix.dolphin.activity.MainMenuActivity;
import com.belratix.testing.CellTaps;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;
import com.belratix.testing.StoveMenu;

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

	// Menu, then Collections
	private EnsembleActivity openEnsembles() {
		GameActivity game = session.launch();
		game.findViewById(R.id.main_menu_button).performClick();
		MainMenuActivity menu = Pages.next(game, MainMenuActivity.class);
		menu.findViewById(R.id.collections_button).performClick();
		return Pages.next(menu, EnsembleActivity.class);
	}

	@Test
	public void redeemingACompleteSetUsesItsItemsAndGivesTheRewardsAndTheFirstMasteryLevelsRewards() {
		// the Bistro Set: a wooden table, two wooden chairs, a round table and a serving counter
		session.server.storedItems.put(11, 1);
		// Item 21 has a count of 2, one for each of the set's two chairs.
		session.server.storedItems.put(21, 2);
		session.server.storedItems.put(12, 1);
		session.server.storedItems.put(81, 1);
		EnsembleActivity page = openEnsembles();

		// Redeem applies the set on the client immediately, so the asserts that follow don't wait.
		page.findViewById(R.id.dialog_button_redeem).performClick();
		// The items used by the set are removed from storage entirely, not left with a count of 0,
		// and item 31 appears with a count of 1.
		assertNull(GameContext.instance().storedItems().get("11"));
		assertNull(GameContext.instance().storedItems().get("21"));
		assertEquals(1, GameContext.instance().storedItems().get("31").count);
		assertTrue(ViewUtil.showingOverlay());
		// the set's 200 coins, 20 XP and 1 gem, and mastery level 1's 100 coins and 10 XP
		assertEquals(5300, GameContext.instance().userInfo.cash);
		assertEquals(30, GameContext.instance().userInfo.experience);
		assertEquals(21, GameContext.instance().userInfo.favorAmount);
		assertTrue(GameSession.visibleTexts(page).toString(), GameSession.visibleTexts(page).contains("+10 XP"));
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return !session.server.storedItems.containsKey(11) && session.server.storedItems.getOrDefault(31, 0) == 1
						&& session.server.userEnsembleMastery.containsKey("1");
			}
		}, 15000));
		synchronized (session.server) {
			assertEquals(5300L, session.server.user.get("cash"));
			assertEquals(30L, session.server.user.get("experience"));
			assertEquals(21L, session.server.user.get("favorAmount"));
			assertEquals(1L, session.server.userEnsembleMastery.get("1").get("masteryLevel"));
		}
	}

	@Test
	public void aLevelFourPlayersHarvestFindsACollectionPartWhoseDialogShowsItsSet() {
		session.server.user.put("experience", 120L); // level 4
		// Only part 602 is left in the frequency table, so it is the part the harvest can find.
		session.server.ensemblePartFrequencies.clear();
		session.server.ensemblePartFrequencies.put("602", 100L);
		GameActivity game = session.launch();
		Cell stove = CellTaps.cellWithItem(71);
		// Picks the dish, then taps the stove twice and waits until cooking has made progress.
		StoveMenu.pickDish(game, stove, "Hamburger");
		CellTaps.tap(stove);
		CellTaps.tap(stove);
		assertTrue(GameSession.idleUntil(() -> stove.percentCompleted() > 0, 20000));
		CellTaps.tap(stove);
		// The finish button completes the dish at once, and the test polls until input is handled
		// and the stove reports 1f.
		game.findViewById(R.id.finish_dish_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.inputHandled() && stove.percentCompleted() == 1f, 10000));

		CellTaps.tap(stove); // served to the counter: the harvest
		assertTrue(GameSession.idleUntil(() -> GameSession.find(game.getWindow().getDecorView(), CollectionFoundDialogViewBase.class) != null, 10000));
		assertTrue(GameSession.visibleTexts(game).toString(), GameSession.visibleTexts(game).contains("Spice Collection"));
		// The dialog names both the set and the part that was found.
		assertTrue(GameSession.visibleTexts(game).contains("Salt Shakers"));
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return session.server.storedItems.getOrDefault(602, 0) == 1;
			}
		}, 20000));
	}

	@Test
	public void redeemingAnIncompleteSetSaysSoAndKeepsTheItems() {
		session.server.storedItems.put(11, 1);
		session.server.storedItems.put(21, 2);
		session.server.storedItems.put(12, 1);
		// Item 81 is left out, so the set lacks its serving counter.
		EnsembleActivity page = openEnsembles();

		page.findViewById(R.id.dialog_button_redeem).performClick();
		assertTrue(GameSession.visibleTexts(page).contains("You have not completed Bistro Set!"));
		// Nothing is used: item 21 still has a count of 2 and no reward item 31 is stored.
		assertEquals(2, GameContext.instance().storedItems().get("21").count);
		assertNull(GameContext.instance().storedItems().get("31"));
	}
}
