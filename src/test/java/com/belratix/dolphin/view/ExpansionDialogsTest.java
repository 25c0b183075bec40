/*
 * Tests of board expansion: buying it for coins in the market tab, opening the dialog from the
 * sign at the board's edge, buying it from the on-board dialog with gems, and the permit flow with
 * its gem finish. Client results are read from GameContext, with gems() giving the client's gem
 * count, and the server's board and user map are then checked under its lock. Without a preset,
 * the player is below level 2 and the board is 1200 wide.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.model.UserExpansion;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDialogsTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	private int gems() {
		return GameContext.instance().userInfo.favorAmount;
	}

	@Test
	public void anExpansionBoughtForCoinsInTheMarketTabGrowsTheBoardAndTheServerKeepsIt() {
		// Level 2 is needed for the coin price, as the third test shows when it is absent.
		session.server.user.put("experience", 20L); // level 2
		GameActivity game = session.launch();
		long cash = GameContext.instance().userInfo.cash;
		BoardTouches.pickInMarket(game, 2, 98);

		// The width grows from 1200 to 1440, and the test then checks that the height matches it.
		assertTrue(GameSession.idleUntil(() -> GameContext.instance().board.width == 1440, 15000));
		assertEquals(1440, GameContext.instance().board.height);
		// The cost is the 5,000 coins that the expansion dialog's button also shows.
		assertEquals(cash - 5000, GameContext.instance().userInfo.cash);
		synchronized (session.server) {
			assertEquals(1440, session.server.board.width);
			assertEquals(cash - 5000, ((Number) session.server.user.get("cash")).longValue());
		}
	}

	@Test
	public void theSignAtTheBoardsEdgeOpensTheExpansionDialogWhoseGemButtonWantsMoreGems() {
		// Ten gems are fewer than the 15 the gem button asks for.
		session.server.user.put("favorAmount", 10L);
		GameActivity game = session.launch();
		// a finger drags the land up until the board's far corner shows
		CGPoint sign = BoardTouches.screenPoint(10.5f, 0, 10.5f);
		// At most three drags, stopping once the sign is in the upper half of the screen. Each
		// drag moves up from y 350 to 50 in steps of 50, waiting for each move to be handled.
		for (int i = 0; i < 3 && sign.y > GameSession.HEIGHT / 2; i++) {
			for (int y = 350; y >= 50; y -= 50) {
				BoardTouches.touch(game.glview, y == 350 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 320, y);
				GameSession.idleUntil(GameSession::inputHandled, 10000);
			}
			BoardTouches.touch(game.glview, MotionEvent.ACTION_UP, 320, 50);
			// Frames are drawn so that screenPoint uses the camera after the drag.
			session.drawFrames(3);
			sign = BoardTouches.screenPoint(10.5f, 0, 10.5f);
		}
		// The sign must be inside the screen before it can be tapped.
		assertTrue(sign.x > 0 && sign.x < GameSession.WIDTH && sign.y > 0 && sign.y < GameSession.HEIGHT);
		BoardTouches.tapAt(game, sign);

		OnBoardExpansionDialogView dialog = GameSession.find(game.getWindow().getDecorView(), OnBoardExpansionDialogView.class);
		assertTrue(GameSession.visibleTexts(game).containsAll(List.of("Expand to 12x12!", "Expand for 5,000 Coins", "Expand for 15 Gems")));
		dialog.findViewById(R.id.buy_with_gems_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(game).contains("You don't have enough gems."), 10000));
		// The width is still 1200 and no buyItem call was made, so the gem shortage stopped the
		// purchase on the client.
		assertEquals(1200, GameContext.instance().board.width);
		synchronized (session.server) {
			assertFalse(session.server.calls.contains("buyItem"));
		}
	}

	@Test
	public void onBoardExpansionNeedsTheLevelForCoinsAndGrowsTheBoardForGems() {
		GameActivity game = session.launch();
		OnBoardExpansionDialogView dialog = OnBoardExpansionDialogView.viewWithExpansion(game, 98, 99);
		dialog.show();
		assertEquals("(Level 2 Required)", ((TextView) dialog.findViewById(R.id.neighbors_label)).getText().toString());
		// A player without any preset experience lacks level 2, so the coin button is disabled.
		assertFalse(dialog.findViewById(R.id.buy_button).isEnabled());

		// The gem purchase is not gated by level: 20 - 15 = 5 gems.
		dialog.findViewById(R.id.buy_with_gems_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameContext.instance().board.width == 1440, 15000));
		assertEquals(5, gems());
	}

	@Test
	public void permitsBoughtForGemsLetTheRestaurantExpandAndGemsFinishItEarly() {
		session.server.user.put("experience", 20L); // level 2
		session.server.user.put("favorAmount", 30L);
		GameActivity game = session.launch();
		PermitExpansionConfirmDialogView permits = PermitExpansionConfirmDialogView.getViewWithBlockExpansion(game, 1);
		permits.show();
		TextView owned = (TextView) permits.findViewById(R.id.number_of_permit_label);
		assertEquals("0/2", owned.getText().toString());
		// Expand stays disabled until both permits are owned.
		assertFalse(permits.findViewById(R.id.expand_button).isEnabled());

		// Buying both permits costs 30 - 26 = 4 gems and updates the label in place.
		permits.findViewById(R.id.buy_all_button).performClick();
		assertEquals("2/2", owned.getText().toString());
		assertEquals(26, gems());
		// Starts the expansion for 26 - 11 = 15 gems. It is not complete yet, and item 96 is no
		// longer in storage.
		permits.findViewById(R.id.expand_button).performClick();
		UserExpansion expansion = GameContext.instance().board.userExpansion(1);
		assertFalse(expansion.isComplete());
		assertEquals(11, gems());
		assertNull(GameContext.instance().storedItems().get("96"));

		FertilizeBlockExpansionDialogView finish = FertilizeBlockExpansionDialogView.getViewWithId(game, 1, false);
		finish.show();
		// Finishing early costs 11 - 6 = 5 gems and completes the expansion at once.
		finish.findViewById(R.id.buy_with_gems_button).performClick();
		assertTrue(GameContext.instance().board.userExpansion(1).isComplete());
		assertEquals(6, gems());
		// The server must agree on the gems, the expansion and the missing item 96.
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return ((Number) session.server.user.get("favorAmount")).intValue() == 6
						&& session.server.board.userExpansions.containsKey(1) && !session.server.storedItems.containsKey(96);
			}
		}, 15000));
	}

	@Test
	public void expandingWithoutPermitsDoesNothing() {
		session.server.user.put("experience", 20L);
		session.server.user.put("favorAmount", 30L);
		GameActivity game = session.launch();
		PermitExpansionConfirmDialogView permits = PermitExpansionConfirmDialogView.getViewWithBlockExpansion(game, 1);
		permits.show();
		// Called directly, past the disabled button: with 0/2 permits nothing is created and the
		// 30 gems are untouched.
		permits.buyExpansion();
		assertNull(GameContext.instance().board.userExpansion(1));
		assertEquals(30, gems());
	}
}
