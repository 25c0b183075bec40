/*
 * Tests of the dialogs that follow login. The daily bonus dialog is driven by the values put into
 * the server's loginInfo before launch. The level-up dialog is reached by starting the first quest
 * and skipping its tasks until the player's experience passes the level's threshold. Client state
 * is read from GameContext, and the server's copy is read under its lock once the requests have
 * arrived.
 */
package com.belratix.dolphin.view;

import static com.belratix.testing.GameSession.firstButton;
import static com.belratix.testing.GameSession.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.dolphin.activity.QuestMenuActivity;
import com.belratix.dolphin.activity.QuestPartActivity;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyBonusAndLevelUpTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void loginWithTheDaysBonusShowsTheDailyBonusWithTheServersCoins() {
		// bonusCash is the amount shown and credited: 5,000 + 150 = 5,150 on the HUD.
		// dailyBonusCount is also sent with the login.
		session.server.loginInfo.put("bonusCash", 150);
		session.server.loginInfo.put("baseBonusCash", 100);
		session.server.loginInfo.put("dailyBonusCount", 2);
		GameActivity game = session.launch();

		// The dialog appears only after the login answer is handled, so the test polls for it for
		// up to 20 s.
		assertTrue(GameSession.idleUntil(() -> find(game.getWindow().getDecorView(), DailyBonusView.class) != null, 20000));
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(game).contains("150"), 10000));
		Button cash = (Button) game.findViewById(R.id.cash_button);
		assertTrue(GameSession.idleUntil(() -> cash.getText().toString().equals("5,150"), 20000));
		game.findViewById(R.id.okay_button).performClick();
		// Closing the dialog is also polled, because the view may leave the window after the click
		// returns.
		assertTrue(GameSession.idleUntil(() -> find(game.getWindow().getDecorView(), DailyBonusView.class) == null, 10000));
	}

	@Test
	public void noDailyBonusWithoutABaseBonus() {
		session.server.loginInfo.put("bonusCash", 150);
		// A zero base bonus hides the dialog even though bonusCash is still 150.
		session.server.loginInfo.put("baseBonusCash", 0);
		GameActivity game = session.launch();
		// Waiting until the login dialogs have been checked keeps a dialog that is merely late
		// from passing as absent.
		assertTrue(GameSession.idleUntil(GameSession::loginDialogsChecked, 15000));
		assertNull(find(game.getWindow().getDecorView(), DailyBonusView.class));
	}

	@Test
	public void experiencePastTheLevelsThresholdShowsLevelUpWithTheNewlyUnlockedItems() {
		// 15 XP; the first quest's 10 XP pass level 2's 20
		session.server.user.put("experience", 15L);
		GameActivity game = session.launch();
		game.findViewById(R.id.quest_manager_button).performClick();
		Activity menu = Pages.next(game, QuestMenuActivity.class);
		ListView quests = (ListView) menu.findViewById(R.id.quest_table_view);
		// The ListView has no child rows until Robolectric's shadow populates them, and getChildAt
		// needs those rows.
		shadowOf(quests).populateItems();
		firstButton(quests.getChildAt(0)).performClick();
		// Accepts the new-quest dialog, which opens the quest's part page.
		menu.findViewById(R.id.quest_new_ok_button).performClick();
		Activity part = Pages.next(menu, QuestPartActivity.class);
		ListView tasks = (ListView) part.findViewById(R.id.quest_part_table_view);
		shadowOf(tasks).populateItems();
		// Skipping the tasks in rows 1 and 2 completes the quest and grants its 10 XP.
		tasks.getChildAt(1).findViewById(R.id.in_progress_skip_button).performClick();
		tasks.getChildAt(2).findViewById(R.id.in_progress_skip_button).performClick();
		// the skips' answers are in: the quest's 10 XP are the player's
		assertTrue(GameSession.idleUntil(() -> com.belratix.app.model.GameContext.instance().userInfo.experience == 25
				&& !com.belratix.base.util.ViewUtil.isProcessingShowing(), 10000));
		// The level-up view is awaited only after the controller is paused and resumed.
		session.controller.pause().resume();

		assertTrue(GameSession.idleUntil(() -> find(game.getWindow().getDecorView(), LevelUpView.class) != null, 10000));
		// Both names must be on screen among the items newly unlocked at level 2.
		assertTrue(GameSession.visibleTexts(game).containsAll(java.util.List.of("Round Table", "Spaghetti")));
		assertTrue(com.belratix.app.model.GameContext.instance().userInfo.getLevel() == 2);
		game.findViewById(R.id.close1).performClick();
		assertTrue(GameSession.idleUntil(() -> find(game.getWindow().getDecorView(), LevelUpView.class) == null, 10000));
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				// The server's map holds a Long, so the test compares it with Long.valueOf(25L).
				return Long.valueOf(25L).equals(session.server.user.get("experience"));
			}
		}, 20000));
	}

}
