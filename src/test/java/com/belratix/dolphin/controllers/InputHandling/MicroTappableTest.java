/*
 * Checks the rewards that float over the board. One kind is the micro-tappable billboards that
 * appear on their own; the other is the reward billboards left above a cell by a sale or a cooking
 * step. Tests reach the billboards through the MicroTappable and InteractiveReward singletons,
 * using reflection for private fields and for the game loop's timed selector. They collect a
 * reward either by tapping the screen through tapBillboard or by calling collect. They then
 * compare GameContext's user info with the stub server's user map.
 */
package com.belratix.dolphin.controllers.InputHandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.controllers.RootGameController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.MicroTappableBillboardPrimitive;
import com.belratix.dolphin.view.MicroTappableDriveStar;
import com.belratix.dolphin.view.RewardBillboardPrimitive;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.CellTaps;
import com.belratix.testing.GameSession;
import com.belratix.testing.StoveMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * A micro-tappable turns up on the board and a tap on it pays its coins and XP; the coins of a sale and
 * the XP of a preparation step float above their cell until tapped.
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
		// Enables micro-tappables in the server's data so that one turns up after launch.
		session.server.showDataMicroTappables();
		GameActivity activity = session.launch();
		assertTrue(GameSession.idleUntil(() -> !tappables().isEmpty(), 10000));
		MicroTappableBillboardPrimitive tappable = tappables().get(0);
		// The billboard's rewardIndex picks its entry in the reward table, and that entry's cash
		// and experience are what the tap must add.
		StormHashMap reward = (StormHashMap) GameContext.instance().microTappableRewardInfo.get(tappable.rewardIndex);
		long cash = GameContext.instance().userInfo.cash;
		int experience = GameContext.instance().userInfo.experience;

		// One tap credits both amounts on the client at once and removes the billboard.
		tapBillboard(activity, tappable);
		assertEquals(cash + reward.getInt("cash"), GameContext.instance().userInfo.cash);
		assertEquals(experience + reward.getInt("experience"), GameContext.instance().userInfo.experience);
		assertTrue(tappables().isEmpty());

		// maxNumberMicroTappable is 2 but the next one waits microtappableInterval (120 s): none after the next updates
		long tapped = System.currentTimeMillis();
		// The time is taken after the tap, so any update that passes this check ran after the tap.
		assertTrue(GameSession.idleUntil(() -> microTappableUpdatedAfter(tapped), 20000));
		assertTrue(tappables().isEmpty());
		// The server's cash reaches the same total later.
		assertTrue(GameSession.idleUntil(() -> serverCash() == cash + reward.getInt("cash"), 20000));
	}

	@Test
	public void thePreparationExperienceFloatsAboveTheStoveUntilTappedThenCountsOnce() throws Exception {
		GameActivity activity = session.launch();
		// Finds the cell holding item 71, the stove that StoveMenu.pickDish sets cooking.
		Cell stove = CellTaps.cellWithItem(71);
		StoveMenu.pickDish(activity, stove, "Hamburger");
		// displayExperience is noted before the tap, because the step's XP goes to a billboard and
		// not to the counter until it is collected.
		int shown = GameContext.instance().userInfo.displayExperience;
		CellTaps.tap(stove);

		InteractiveReward.RewardDriveStar star = InteractiveReward.instance().interactiveRewardDriveStar();
		@SuppressWarnings("unchecked")
		List<RewardBillboardPrimitive> above = (List<RewardBillboardPrimitive>) star.rewardBillboards.getArray(stove.x + "," + stove.z);
		assertEquals(1, above.size());
		RewardBillboardPrimitive reward = above.get(0);
		assertEquals(InteractiveReward.RewardType.Experience, reward.rewardType);
		assertEquals(shown, GameContext.instance().userInfo.displayExperience);

		// collect is called twice, yet the counter rises by reward.value only once.
		reward.collect();
		reward.collect();
		assertEquals(shown + (int) reward.value, GameContext.instance().userInfo.displayExperience);
		assertTrue(GameSession.idleUntil(star.rewardBillboards::isEmpty, 10000));
	}

	@Test
	public void theCoinsOfASaleFloatAboveTheCellUntilTappedAndThenClientAndServerAgree() {
		GameActivity activity = session.launch();
		// Sell mode, a tap on cell (2,2) and the yes button together sell the item there.
		activity.findViewById(R.id.edit_sell_button).performClick();
		BoardTouches.tapCell(activity, 2, 2);
		activity.getWindow().getDecorView().findViewById(R.id.yes_button).performClick();
		@SuppressWarnings("unchecked")
		List<RewardBillboardPrimitive> above = (List<RewardBillboardPrimitive>) InteractiveReward.instance().interactiveRewardDriveStar().rewardBillboards.getArray("240,240");
		assertEquals(InteractiveReward.RewardType.Cash, above.get(0).rewardType);
		assertEquals(50, above.get(0).value);

		tapBillboard(activity, above.get(0));
		// The sale pays 50 and cash ends at 5050, so the player started with 5000.
		assertEquals(5050, GameContext.instance().userInfo.cash);
		Button hudCash = (Button) activity.findViewById(R.id.cash_button);
		// The HUD shows the cash with a thousands separator, as "5,050".
		assertTrue(GameSession.idleUntil(() -> hudCash.getText().toString().equals("5,050"), 10000));
		// no change events left: the server's answer, with its user info, has been merged
		assertTrue(GameSession.idleUntil(() -> serverCash() == 5050 && !GameContext.instance().hasChangeEvents(), 20000));
		assertEquals(5050, GameContext.instance().userInfo.cash);
	}

	/** Taps the middle of a billboard on the board's view, once its texture is loaded. */
	private void tapBillboard(GameActivity activity, BillboardPrimitive billboard) {
		assertTrue(GameSession.idleUntil(() -> TextureManager.instance.use(billboard.texKey), 20000));
		Vertex center = billboard.billboardCenter();
		BoardTouches.tapAt(activity, BoardTouches.scrollOnScreen(session, center.x, center.y, center.z));
	}

	/**
	 * Reads cash from the stub server's user map under its monitor. It takes the value as any
	 * Number and widens it to long.
	 */
	private long serverCash() {
		synchronized (session.server) {
			return ((Number) session.server.user.get("cash")).longValue();
		}
	}

	// MicroTappable.update, a repeating selector of the game loop, has run since the time given
	private static boolean microTappableUpdatedAfter(long time) {
		try {
			// The private RootGameController method returns the game loop selector registered
			// under the given name.
			Method selector = RootGameController.class.getDeclaredMethod("getGameLoopTimedSelector", String.class);
			selector.setAccessible(true);
			Field next = GameLoopTimerSelector.class.getDeclaredField("nextFireTime");
			next.setAccessible(true);
			// it fires again one second after each run
			return next.getLong(selector.invoke(GameController.instance(), "MicroTappable.update()")) - 1000 > time;
		} catch (ReflectiveOperationException e) {
			// Reflection failures become test failures instead of checked exceptions.
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<MicroTappableBillboardPrimitive> tappables() {
		try {
			// Reads the private list of live micro-tappable billboards from the drive star that
			// MicroTappable holds.
			Field field = MicroTappableDriveStar.class.getDeclaredField("tappableBillboards");
			field.setAccessible(true);
			return (List<MicroTappableBillboardPrimitive>) field.get(MicroTappable.instance().microTappableDriveStar());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
