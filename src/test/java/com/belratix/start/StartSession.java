/*
 * Runs the game once outside the assertions: it enables ads and micro tappables on the server,
 * launches, draws 30 frames and idles for a second. It then prints the activity class, the coins,
 * gems and level, the texts on screen and each board cell's item with its x, z position, and saves
 * a screenshot to target/screenshots/start.png.
 */
package com.belratix.start;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.testing.GameSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The game started from its launcher against the server stand-in; prints what the screen shows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
	@Test
	public void run() throws Exception {
		GameSession session = new GameSession();
		session.server.showDataAds();
		session.server.showDataMicroTappables();
		GameActivity activity = session.launch();
		session.drawFrames(30);
		GameSession.idleFor(1000);

		UserInfo user = GameContext.instance().userInfo;
		System.out.println("activity: " + activity.getClass().getName());
		System.out.println("coins: " + user.cash + "  gems: " + user.favorAmount + "  level: " + user.getLevel());
		System.out.println("texts on screen: " + GameSession.visibleTexts(activity));
		StringBuilder items = new StringBuilder();
		for (Cell cell : com.belratix.app.model.Board.currentBoard().getCells()) {
			// Positions are printed cast to int, so fractional x and z are truncated, and y is
			// left out.
			items.append(String.format("%n  %s at (%d, %d)", cell.getItem().name, (int) cell.getPoint().x, (int) cell.getPoint().z));
		}
		System.out.println("board items:" + items);
		File shot = new File("target/screenshots/start.png");
		GameSession.screenshot(activity, shot);
		System.out.println("screenshot: " + shot.getAbsolutePath());
		session.stop();
	}
}
