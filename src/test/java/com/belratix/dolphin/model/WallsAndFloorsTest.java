/*
 * Buys floor tiles, wallpaper and a window through the market with BoardTouches and places each by
 * tapping a floor cell or a point on a wall. Each test then checks the client's cash and the stub
 * server's board and user map. The server checks first wait until the placement arrives there.
 */
package com.belratix.dolphin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.GameContext;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Floor tiles, wall tiles and wall decorations picked in the market and put on the tapped floor or wall. */
@RunWith(RobolectricTestRunner.class)
public class WallsAndFloorsTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void floorTilePickedInTheMarketCoversTheTappedFloorEachTimeItIsPicked() {
		GameActivity activity = session.launch();
		// Picks item 41 in market tab 3 and lays it on two floor cells.
		BoardTouches.pickInMarket(activity, 3, 41);
		BoardTouches.tapCell(activity, 2, 0);
		// the tabs open again once the floor is laid
		BoardTouches.tap(activity.marketTabView.buttons[3]);
		BoardTouches.tap(BoardTouches.marketTile(activity, 41));
		BoardTouches.tapCell(activity, 3, 0);

		assertEquals(4980, GameContext.instance().userInfo.cash);
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return Integer.valueOf(41).equals(session.server.board.groundTiles.get("3,0"));
			}
		}, 20000));
		synchronized (session.server) {
			// Both tapped cells hold tile 41 in the server's groundTiles map, keyed by strings
			// such as "2,0".
			assertEquals(Integer.valueOf(41), session.server.board.groundTiles.get("2,0"));
			// the taps on the tile laid no floor under it
			assertEquals(2, java.util.Collections.frequency(session.server.board.groundTiles.values(), 41));
			assertEquals(4980L, session.server.user.get("cash"));
		}
	}

	@Test
	public void wallpaperPickedInTheMarketCoversTheTappedWall() {
		GameActivity activity = session.launch();
		BoardTouches.pickInMarket(activity, 4, 52);
		// Taps a point on wall 3. The server then stores paper 52 in slot 0 of wall 3's wallx
		// entry.
		BoardTouches.tapAt(activity, BoardTouches.screenPoint(3, 0.75f, -0.57f));

		assertEquals(4960, GameContext.instance().userInfo.cash);
		assertTrue(GameSession.idleUntil(() -> session.server.board.wallx.get(3)[0] == 52, 20000));
		assertEquals(4960L, session.server.user.get("cash"));
	}

	@Test
	public void windowGoesOnAFreeWallSpotButNotOverTheDoor() {
		GameActivity activity = session.launch();
		BoardTouches.pickInMarket(activity, 5, 62);
		// The tap on wall 2 is turned down because its slot 1 holds 61, which stays; the tap on
		// wall 1 puts window 62 there.
		BoardTouches.tapAt(activity, BoardTouches.screenPoint(2, 0.75f, -0.57f));
		BoardTouches.tapAt(activity, BoardTouches.screenPoint(1, 0.75f, -0.57f));

		assertTrue(GameSession.idleUntil(() -> session.server.board.wallx.get(1)[1] == 62, 20000));
		assertEquals(61, session.server.board.wallx.get(2)[1]);
		assertEquals(4920L, session.server.user.get("cash"));
	}
}
