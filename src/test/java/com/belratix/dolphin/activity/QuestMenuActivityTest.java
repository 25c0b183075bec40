/*
 * drives the quest menu opened from the HUD's quest button. openQuestMenu launches the game, fills
 * the menu's list rows and stores the game and menu pages in fields that the tests then use. One
 * test starts the first quest and skips both of its tasks with gems. One refuses a skip when too
 * few gems are held, and one buys an expired chain. Results are checked in the server's user map,
 * where ids and amounts are Long values and progress keys are strings.
 */
package com.belratix.dolphin.activity;

import static com.belratix.testing.GameSession.firstButton;
import static com.belratix.testing.GameSession.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.belratix.dolphin.view.QuestCompleteDialogView;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuestMenuActivityTest {
	private final GameSession session = new GameSession();
	/**
	 * set only by openQuestMenu, so each test calls it before touching game or menu
	 */
	private GameActivity game;
	private Activity menu;

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void questFromTheMenuStartsAndSkippingItsTasksCompletesItWithItsRewards() {
		ListView quests = openQuestMenu();
		// exactly these three texts are shown, in this order
		assertEquals(List.of("Open for Business", "Finish", "Weekend Rush"), GameSession.visibleTexts(menu));

		// the new quest shows its intro; "OK" opens its parts, which starts it
		firstButton(quests.getChildAt(0)).performClick();
		menu.findViewById(R.id.quest_new_ok_button).performClick();
		Activity part = Pages.next(menu, QuestPartActivity.class);
		ListView tasks = (ListView) part.findViewById(R.id.quest_part_table_view);
		// the list creates its row views only when told to populate, so getChildAt would find
		// nothing before this
		shadowOf(tasks).populateItems();
		// three rows are created and the tasks sit at indexes 1 and 2, so the skip loop starts at
		// 1
		assertEquals(3, tasks.getChildCount());
		assertTrue(GameSession.visibleTexts(part).containsAll(List.of("Place a Wooden Table", "0 / 1", "Place 2 Wooden Chairs", "0 / 2")));

		// skipping both tasks for 2 gems each completes the quest: 200 coins, 10 XP and 1 gem
		for (int i = 1; i <= 2; i++) {
			tasks.getChildAt(i).findViewById(R.id.in_progress_skip_button).performClick();
		}
		// the quest's screen closes back to the game, where the quest complete dialog shows
		assertTrue(GameSession.idleUntil(() -> GameActivity.class.getName().equals(nextStarted(part)), 10000));
		// the game activity is paused and resumed, as when it comes back to the front, before its
		// dialog is awaited
		session.controller.pause().resume();
		assertTrue(GameSession.idleUntil(() -> find(game.getWindow().getDecorView(), QuestCompleteDialogView.class) != null, 10000));
		Map<String, Object> user = session.server.user;
		assertTrue(GameSession.idleUntil(() -> ((List<?>) user.get("completedQuestIds")).contains(1L), 20000));
		// cash ends at 5200, the 200 reward above the 5000 left untouched in the chain test;
		// favorAmount ends at 17 because the skips cost 4 gems and the reward gives 1 back
		assertEquals(5200L, user.get("cash"));
		assertEquals(17L, user.get("favorAmount"));
		assertEquals(10L, user.get("experience"));
	}

	@Test
	public void skippingATaskWithTooFewGemsSkipsNothingAndSaysSo() {
		// set before launch, so the player holds fewer gems than the 2 a skip costs
		session.server.user.put("favorAmount", 1L);
		ListView quests = openQuestMenu();
		firstButton(quests.getChildAt(0)).performClick();
		menu.findViewById(R.id.quest_new_ok_button).performClick();
		Activity part = Pages.next(menu, QuestPartActivity.class);
		ListView tasks = (ListView) part.findViewById(R.id.quest_part_table_view);
		shadowOf(tasks).populateItems();

		tasks.getChildAt(1).findViewById(R.id.in_progress_skip_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(part).contains("You don't have enough gems."), 10000));
		// the server has applied every change the game made up to the refused skip (the quest's start, and a skip were one sent)
		assertTrue(session.idleUntilChangesKept(40000));
		synchronized (session.server) {
			// the quest's start is kept under the key "1", and its progress records no skipped
			// task
			assertTrue(((Map<?, ?>) session.server.user.get("questProgressMap")).containsKey("1"));
			// the single gem is still there, since the refused skip charged nothing
			assertEquals(1L, session.server.user.get("favorAmount"));
			assertFalse(((Map<?, ?>) session.server.user.get("questProgressMap")).toString().contains("skippedTasks"));
		}
	}

	@Test
	public void expiredChainBoughtFromTheMenuGivesItsRewardItemForGems() {
		ListView quests = openQuestMenu();
		// the second menu row is the expired chain, with its finish button
		View expiredRow = quests.getChildAt(1);
		expiredRow.findViewById(R.id.finish_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(menu).contains("The weekend is over. Finish the chain for 3 Gems and get its Fountain!"), 10000));

		menu.findViewById(R.id.buy_now_button).performClick();
		Map<String, Object> user = session.server.user;
		// buying completes both quests of the chain, 3 and 4; the reward item 32 is stored once
		// and the 3 gems leave favorAmount at 17 while cash stays at 5000
		assertTrue(GameSession.idleUntil(() -> ((List<?>) user.get("completedQuestIds")).contains(3L), 20000));
		assertTrue(((List<?>) user.get("completedQuestIds")).contains(4L));
		assertEquals(17L, user.get("favorAmount"));
		assertEquals(Integer.valueOf(1), session.server.storedItems.get(32));
		assertEquals(5000L, user.get("cash"));
		// the open menu drops the finished chain
		assertTrue(GameSession.idleUntil(() -> !GameSession.visibleTexts(menu).contains("Weekend Rush"), 10000));
	}

	/**
	 * launches the game, opens the quest menu from its quest button, populates the quest list's
	 * rows and records both pages in the fields
	 */
	private ListView openQuestMenu() {
		game = session.launch();
		game.findViewById(R.id.quest_manager_button).performClick();
		menu = Pages.next(game, QuestMenuActivity.class);
		ListView quests = (ListView) menu.findViewById(R.id.quest_table_view);
		shadowOf(quests).populateItems();
		return quests;
	}


	/**
	 * peek leaves the intent in place for later reads; null means nothing has been started yet, so
	 * the caller's equals check keeps polling
	 */
	private static String nextStarted(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		return intent != null ? intent.getComponent().getClassName() : null;
	}

}
