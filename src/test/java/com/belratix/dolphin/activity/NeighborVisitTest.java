/*
 * checks visiting the neighbour board "2002", whose visitor label reads "Mia". The tests enter it
 * through gotoFriendsBoard or the social screen's neighbour row, help there by tapping cells, and
 * go home through the HUD. Client state is read from GameContext and Board.currentBoard(). Server
 * state is read from session.server while holding that object's monitor. Because loading and
 * sending run while the test waits, every change is awaited with GameSession.idleUntil, and an
 * assertTrue on its result fails the test when the wait gives up. Private helpers find the shown
 * text for a view id and the cell holding a given item id, and check whether some known avatar is
 * waiting for food.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.view.NeighborRowViewBase;
import com.belratix.dolphin.view.NeighborVisitBonusView;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.CellTaps;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NeighborVisitTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void visitingMiaGivesTheBonusOnceLetsTheVisitorHelpAtHerStoveAndGoesHome() {
		GameActivity activity = session.launch();
		// customers are seated at home when the visit starts, and at Mia's when the visitor goes home
		assertTrue(GameSession.idleUntil(NeighborVisitTest::customerSeated, 30000));
		activity.gotoFriendsBoard("2002");
		// the visitor label is null until a shown view with that id exists, and "Mia".equals(null)
		// is false, so the wait keeps polling through the load
		assertTrue(GameSession.idleUntil(() -> "Mia".equals(text(activity, R.id.visitor_name_label)), 20000));
		assertTrue(GameContext.instance().isCurrentBoardForeign());
		assertTrue(GameSession.visibleTexts(activity).contains("Welcome to Mia!"));
		assertEquals(5020, GameContext.instance().userInfo.cash);
		// the welcome overlays are cleared so that the cell taps that follow reach the board
		ViewUtil.hideAllOverlays();

		// a single tap on the cell holding item 72 spends one water, so the count shown on the HUD
		// drops to 2 along with the context's value
		CellTaps.tap(cellWithItem(72));
		assertEquals(2, GameContext.instance().foreignProfileInfo.water);
		assertEquals("2", text(activity, R.id.watering_label));
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return ((Number) session.server.user.get("karmaAmount")).intValue() == 1;
			}
		}, 15000));
		synchronized (session.server) {
			// bit 0 of element 4 of the server's record for the cell at (120, 960) is set once the
			// help has been applied there
			assertEquals(1, session.server.boards.get("2002").cell(120, 960)[4] & 1);
		}

		activity.findViewById(R.id.comments_button).performClick();
		// getNextStartedActivity removes the intent it returns, so this reads the page the
		// comments button started
		Intent comments = shadowOf(activity).getNextStartedActivity();
		assertEquals(VisitingActivity.class.getName(), comments.getComponent().getClassName());

		assertTrue(GameSession.idleUntil(NeighborVisitTest::customerSeated, 30000));
		activity.findViewById(R.id.visitor_home_button).performClick();
		// the home cell count is taken from the server's own board so that the wait below can tell
		// that the home board has actually loaded, not only that the foreign flag has cleared
		int homeCells;
		synchronized (session.server) {
			homeCells = session.server.board.cells.size();
		}
		assertTrue(GameSession.idleUntil(() -> !GameContext.instance().isCurrentBoardForeign()
				&& Board.currentBoard().getCells().size() == homeCells, 10000));
		// after a successful wait these repeat its two conditions as separate assertions, so a
		// failure names the exact one
		assertFalse(GameContext.instance().isCurrentBoardForeign());
		assertEquals(homeCells, Board.currentBoard().getCells().size());
	}

	@Test
	public void atMiasTheHudOffersNoMarketOrEditAndHomeBringsThemBack() {
		GameActivity activity = session.launch();
		// this test reaches Mia through the social page's neighbour list instead of
		// gotoFriendsBoard
		BoardTouches.tap(activity.findViewById(R.id.social_button));
		SocialActivity social = Pages.next(activity, SocialActivity.class);
		BoardTouches.tap(social.findViewById(R.id.my_neighbors_button));
		// the neighbour rows appear only after the list has loaded, so the test polls until Mia's
		// row exists
		assertTrue(GameSession.idleUntil(() -> miasRow(social) != null, 20000));
		BoardTouches.tap(miasRow(social).findViewById(R.id.visit_button));
		assertTrue(GameSession.idleUntil(() -> "Mia".equals(text(activity, R.id.visitor_name_label)), 20000));
		// the visit's bonus dialog is closed with its okay button before the HUD is inspected
		BoardTouches.tap(GameSession.find(activity.getWindow().getDecorView(), NeighborVisitBonusView.class).findViewById(R.id.okay_button));

		assertFalse(activity.findViewById(R.id.market_button).isShown());
		assertFalse(GameSession.visibleTexts(activity).contains("Edit"));
		// the home tap is made only after the processing indicator has gone
		assertTrue(GameSession.idleUntil(() -> !ViewUtil.isProcessingShowing(), 20000));
		BoardTouches.tap(activity.findViewById(R.id.visitor_home_button));
		assertTrue(GameSession.idleUntil(() -> !GameContext.instance().isCurrentBoardForeign() && activity.findViewById(R.id.market_button).isShown(), 20000));
		// every button labelled "Edit" in the tool menu is tapped; if there is none, the edit move
		// button never shows and the last assertion fails
		for (Button button : GameSession.findAll(activity.findViewById(R.id.tool_menu_view), Button.class)) {
			if (button.getText().toString().equals("Edit")) {
				BoardTouches.tap(button);
			}
		}
		assertTrue(activity.findViewById(R.id.edit_move_button).isShown());
	}

	/**
	 * walks the NeighborRowViewBase rows in the social window and returns the first one holding a
	 * shown TextView that reads exactly "Mia", or null while no such row exists
	 */
	private static NeighborRowViewBase miasRow(SocialActivity social) {
		for (NeighborRowViewBase row : GameSession.findAll(social.getWindow().getDecorView(), NeighborRowViewBase.class)) {
			for (TextView label : GameSession.findAll(row, TextView.class)) {
				if (label.isShown() && label.getText().toString().equals("Mia")) {
					return row;
				}
			}
		}
		return null;
	}

	@Test
	public void helpingNeedsAStoveNotYetHelpedAndWaterLeft() {
		// set before launch so that the neighbour data the game loads gives the visitor a single
		// water
		session.server.neighbors.get(0).put("water", 1);
		GameActivity activity = session.launch();
		activity.gotoFriendsBoard("2002");
		assertTrue(GameSession.idleUntil(() -> GameContext.instance().isCurrentBoardForeign(), 20000));
		ViewUtil.hideAllOverlays();

		// tapping item 21 leaves the water at 1, so that cell takes no help; item 72 then spends
		// the last water
		CellTaps.tap(cellWithItem(21));
		assertEquals(1, GameContext.instance().foreignProfileInfo.water);
		CellTaps.tap(cellWithItem(72));
		assertEquals(0, GameContext.instance().foreignProfileInfo.water);
		// a newbie's "no more help" stays up for its time: still there when the help has reached the server
		assertTrue(GameSession.idleUntil(() -> serverWater("2002") == 0, 15000));
		assertEquals(activity.getString(R.string.error_out_of_water), text(activity, R.id.info_message_label));
		// with no water left, a further tap on item 72 must not count another watering
		int waterings = GameContext.instance().userInfo.totalWaterings;
		CellTaps.tap(cellWithItem(72));
		assertEquals(waterings, GameContext.instance().userInfo.totalWaterings);

		// the watering button gives the same out-of-water message as the cell tap
		activity.findViewById(R.id.watering_button).performClick();
		assertEquals(activity.getString(R.string.error_out_of_water), text(activity, R.id.info_message_label));

		// a second visit finds the help given
		activity.findViewById(R.id.visitor_home_button).performClick();
		assertTrue(GameSession.idleUntil(() -> !GameContext.instance().isCurrentBoardForeign(), 20000));
		activity.gotoFriendsBoard("2002");
		assertTrue(GameSession.idleUntil(() -> GameContext.instance().isCurrentBoardForeign(), 20000));
		// the water count shown on the return visit is still 0
		assertEquals("0", text(activity, R.id.watering_label));
	}

	/**
	 * returns the water of the server's neighbour entry whose profileId matches, or -1 when none
	 * matches, which never equals 0, so a wait on it keeps polling
	 */
	private int serverWater(String profileId) {
		synchronized (session.server) {
			for (Map<String, Object> n : session.server.neighbors) {
				if (profileId.equals(n.get("profileId"))) {
					return ((Number) n.get("water")).intValue();
				}
			}
			return -1;
		}
	}

	@Test
	public void aBoardThatDoesNotLoadShowsTheErrorAndTheVisitorStaysHome() {
		GameActivity activity = session.launch();
		// "9999" is the id whose board fails to load; the error text must show and the current
		// board must stay the home one
		activity.gotoFriendsBoard("9999");
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(activity).contains(activity.getString(R.string.error_board_not_load)), 20000));
		assertFalse(GameContext.instance().isCurrentBoardForeign());
	}

	/**
	 * true when any avatar the GameController knows is in the WaitingForFood state
	 */
	private static boolean customerSeated() {
		return GameController.instance().knownAvatars.stream().anyMatch(a -> a.getState() == Avatar.AvatarState.WaitingForFood);
	}

	// the text of the HUD's shown view with this id
	private static String text(GameActivity activity, int id) {
		// null when no shown view has the id, which lets callers poll with equals
		TextView view = shown(activity.getWindow().getDecorView(), id);
		return view == null ? null : view.getText().toString();
	}

	/**
	 * searches depth first, checking the view itself before its children in index order; isShown
	 * also needs every ancestor to be visible, so hidden copies of the same id are skipped, and a
	 * shown match that is not a TextView throws ClassCastException
	 */
	private static TextView shown(View view, int id) {
		if (view.getId() == id && view.isShown()) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = shown(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * returns the first cell of the current board with this item id; the AssertionError fails the
	 * test with the id instead of a null pointer later on
	 */
	private static Cell cellWithItem(int itemId) {
		for (Cell cell : Board.currentBoard().getCells()) {
			if (cell.itemId == itemId) {
				return cell;
			}
		}
		throw new AssertionError("no item " + itemId);
	}

}
