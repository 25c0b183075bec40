package com.belratix.dolphin.controllers.InputHandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.view.MicroTappableBillboardPrimitive;
import com.belratix.dolphin.view.MicroTappableDriveStar;
import com.belratix.dolphin.view.RewardBillboardPrimitive;
import com.belratix.testing.CellTaps;
import com.belratix.testing.GameSession;
import com.belratix.testing.StoveMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Job 23: a micro-tappable turns up on the board and a tap on it pays its coins and XP; the XP of a
 * preparation step floats above the stove until tapped. (A tap is handed on as GameInputHandler.touchUp does:
 * the GL host draws nothing, so its screen hit test can't be run.)
 */
@RunWith(RobolectricTestRunner.class)
public class MicroTappableTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aMicroTappableTurnsUpAndTappingItPaysItsCoinsAndExperienceAlsoOnTheServer() throws Exception {
		session.launch();
		assertTrue(GameSession.idleUntil(() -> !tappables().isEmpty(), 5000));
		MicroTappableBillboardPrimitive tappable = tappables().get(0);
		StormHashMap reward = (StormHashMap) GameContext.instance().microTappableRewardInfo.get(tappable.rewardIndex);
		long cash = GameContext.instance().userInfo.cash;
		int experience = GameContext.instance().userInfo.experience;

		MicroTappable.instance().collect(tappable);
		tappable.dealloc();
		assertEquals(cash + reward.getInt("cash"), GameContext.instance().userInfo.cash);
		assertEquals(experience + reward.getInt("experience"), GameContext.instance().userInfo.experience);
		assertTrue(tappables().isEmpty());

		// maxNumberMicroTappable is 2 but the next one waits microtappableInterval (120 s)
		GameSession.idleFor(2000);
		assertTrue(tappables().isEmpty());
		assertTrue(GameSession.idleUntil(() -> ((Number) session.server.user.get("cash")).longValue() == cash + reward.getInt("cash"), 10000));
	}

	@Test
	public void thePreparationExperienceFloatsAboveTheStoveUntilTappedThenCountsOnce() throws Exception {
		GameActivity activity = session.launch();
		Cell stove = CellTaps.cellWithItem(71);
		StoveMenu.pickDish(activity, stove, "Hamburger");
		int shown = GameContext.instance().userInfo.displayExperience;
		CellTaps.tap(stove);

		InteractiveReward.RewardDriveStar star = InteractiveReward.instance().interactiveRewardDriveStar();
		@SuppressWarnings("unchecked")
		List<RewardBillboardPrimitive> above = (List<RewardBillboardPrimitive>) star.rewardBillboards.getArray(stove.x + "," + stove.z);
		assertEquals(1, above.size());
		RewardBillboardPrimitive reward = above.get(0);
		assertEquals(InteractiveReward.RewardType.Experience, reward.rewardType);
		assertEquals(shown, GameContext.instance().userInfo.displayExperience);

		reward.collect();
		reward.collect();
		assertEquals(shown + (int) reward.value, GameContext.instance().userInfo.displayExperience);
		GameSession.idleFor(300);
		assertTrue(star.rewardBillboards.isEmpty());
	}

	@SuppressWarnings("unchecked")
	private static List<MicroTappableBillboardPrimitive> tappables() {
		try {
			Field field = MicroTappableDriveStar.class.getDeclaredField("tappableBillboards");
			field.setAccessible(true);
			return (List<MicroTappableBillboardPrimitive>) field.get(MicroTappable.instance().microTappableDriveStar());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
