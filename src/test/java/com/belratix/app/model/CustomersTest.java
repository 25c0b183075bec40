package com.belratix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.testing.CellTaps;
import com.belratix.testing.GameSession;
import com.belratix.testing.StoveMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Customers come in, sit at the table, are served from the counter, eat, pay and rate the restaurant. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aCustomerIsSeatedServedFromTheCounterPaysForTheDishAndRaisesTheRating() {
		GameActivity activity = session.launch();
		// 81 is the counter's item id and 71 the stove's, as in CookingTest.
		Cell counter = CellTaps.cellWithItem(81);
		stockCounterWithSalads(activity);

		// the seated customer is served one of the 4 salads, eats (avatarEatingTime), pays 25 / 4 = 6 coins and rates +2
		assertTrue(GameSession.idleUntil(() -> counter.getState() == 3, 30000));
		// 10 is what the salad cost at the stove.
		assertTrue(GameSession.idleUntil(() -> GameContext.instance().userInfo.cash == 5000 - 10 + 6, 30000));
		// +2 for the meal: no second customer came in to find the one table taken and leave unhappy
		int rating = 50 + GameContext.instance().appConstants.goodRating;
		assertEquals(rating, GameContext.instance().userInfo.happiness);
		Button ratingButton = (Button) activity.findViewById(R.id.rating_button);
		assertTrue(GameSession.idleUntil(() -> ratingButton.getText().toString().equals(String.valueOf(rating)), 10000));
	}

	@Test
	public void aCustomerNobodyServesLeavesUnhappyAfterTheWaitAndLowersTheRating() {
		session.launch();
		// Set to a known value so a fall of 3 below it can be measured.
		GameContext.instance().userInfo.happiness = 60;
		// the counter stays empty: the seated customer waits maxAvatarWaitTime (8 s) for food, then leaves (noFoodRating -3); others who find no table leave unhappy too
		assertTrue(GameSession.idleUntil(() -> seated() != null, 30000));
		Avatar customer = seated();
		// the table is free when it comes in: it sits down without first waiting out maxAvatarWaitTime by the host
		assertTrue(customer.timeSeated - customer.timeArrived <= GameContext.instance().appConstants.maxAvatarWaitTime);
		int before = GameContext.instance().userInfo.happiness;
		assertTrue(GameSession.idleUntil(() -> customer.getState() != Avatar.AvatarState.WaitingForFood, 40000));
		assertEquals(AvatarBase.AvatarEmotionState.Unhappy, customer.emotionState);
		assertTrue(GameSession.idleUntil(() -> GameContext.instance().userInfo.happiness <= before - 3, 10000));
		// Nothing was served, so nothing was paid: cash stays at 5000.
		assertEquals(5000, GameContext.instance().userInfo.cash);
	}

	/**
	 * The first known avatar waiting for food, or null when none is.
	 */
	private static Avatar seated() {
		for (Avatar avatar : GameController.instance().knownAvatars) {
			if (avatar.getState() == Avatar.AvatarState.WaitingForFood) {
				return avatar;
			}
		}
		return null;
	}

	/**
	 * Cooks salads and finishes them early, then the last tap moves them to the counter. Costs 10
	 * coins.
	 */
	private static void stockCounterWithSalads(GameActivity activity) {
		Cell stove = CellTaps.cellWithItem(71);
		StoveMenu.pickDish(activity, stove, "Salad");
		// the stove offers to finish the dish for gems once it has cooked a moment
		assertTrue(GameSession.idleUntil(() -> stove.percentCompleted() > 0, 10000));
		CellTaps.tap(stove);
		activity.findViewById(R.id.finish_dish_button).performClick();
		assertTrue(GameSession.idleUntil(() -> stove.percentCompleted() == 1f, 10000));
		CellTaps.tap(stove);
	}
}
