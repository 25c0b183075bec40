package com.belratix.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.activity.GameActivity;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.MarketTabItemView;

/**
 * Touches as a finger gives them, dispatched through the window where the view stands on the screen: on the board's
 * GL view (at a cell or a world point), on the market's tiles and on any control.
 */
public class BoardTouches {
	/** The screen point over a world point (cells are 1 apart; walls stand at x or z = -0.57). */
	public static CGPoint screenPoint(float x, float y, float z) {
		// This reads the scene of the last frame drawn, so call drawFrames first after the camera
		// moves.
		return DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(x, y, z));
	}

	/** Taps the middle of the cell x,z of the board. */
	public static void tapCell(GameActivity activity, int x, int z) {
		// Adding 0.5 aims at the cell's centre on the floor (y = 0).
		tapAt(activity, screenPoint(x + 0.5f, 0, z + 0.5f));
	}

	public static void tapAt(GameActivity activity, CGPoint p) {
		// customers walking in front of the spot would take the tap
		for (com.belratix.app.model.Avatar avatar : com.belratix.app.controllers.GameController.instance().knownAvatars) {
			// Every known avatar is hidden, not only the ones near the point.
			avatar.setHide(true);
			avatar.refreshView();
		}
		tapOver(activity, p);
	}

	/** Taps the point of the board over whoever stands there. */
	public static void tapOver(GameActivity activity, CGPoint p) {
		touch(activity.glview, MotionEvent.ACTION_DOWN, p.x, p.y);
		// The finger is held down until pressed() holds, so the game handles the up only after its
		// delayed touch-down.
		GameSession.idleUntil(BoardTouches::pressed, 10000);
		touch(activity.glview, MotionEvent.ACTION_UP, p.x, p.y);
		GameSession.idleUntil(GameSession::inputHandled, 10000);
	}

	// the finger is held until the game has taken the press: its delayed touch-down selected the cell or put it on the cursor
	private static boolean pressed() {
		com.belratix.app.controllers.GameController gc = com.belratix.app.controllers.GameController.instance();
		if (!GameSession.inputHandled()) {
			return false;
		}
		try {
			java.lang.reflect.Field field = com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase.class.getDeclaredField("lastTouchDownCell");
			field.setAccessible(true);
			Object cell = field.get(com.belratix.app.controllers.InputHandling.GameInputHandler.instance());
			// The press counts as taken once the delayed touch-down is no longer scheduled, or
			// once it has selected the cell or put it on the cursor. The field is private, so it
			// is read by reflection.
			return !gc.isInGameLoopTimedSelector("GameInputHandler.touchDownDelayed(CGPoint)") || gc.selectedCell == cell
					|| com.belratix.app.controllers.InputHandling.Cursor.instance().getAttachedCell() == cell;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A finger drags the board until the world point x,y,z is on the screen, clear of the HUD; its point on the screen. */
	public static CGPoint scrollOnScreen(GameSession session, float x, float y, float z) {
		GameActivity activity = session.activity();
		session.drawFrames(3);
		CGPoint p = screenPoint(x, y, z);
		// Up to three drags, until the point is inside the box x 60..480, y 110..260.
		for (int i = 0; i < 3 && (p.x < 60 || p.x > 480 || p.y < 110 || p.y > 260); i++) {
			// Each drag is centred on (320, 180), clamped to ±500 by ±260 so the finger stays on
			// the screen. For example, p = (700, 300) gives dx = -380 and dy = -120, so the finger
			// moves from (510, 240) to (130, 120).
			float dx = Math.max(-500, Math.min(500, 320 - p.x)), dy = Math.max(-260, Math.min(260, 180 - p.y));
			for (int step = 0; step <= 5; step++) {
				touch(activity.glview, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 320 - dx / 2 + dx * step / 5, 180 - dy / 2 + dy * step / 5);
				GameSession.idleUntil(GameSession::inputHandled, 10000);
			}
			touch(activity.glview, MotionEvent.ACTION_UP, 320 + dx / 2, 180 + dy / 2);
			session.drawFrames(3);
			p = screenPoint(x, y, z);
		}
		// After three drags the point only has to be somewhere on the GL view, not in the box.
		assertTrue(p.x > 0 && p.x < activity.glview.getWidth() && p.y > 0 && p.y < activity.glview.getHeight());
		return p;
	}

	/** Presses the cell x,z, drags it to the cell toX,toZ and lets go. */
	public static void dragCell(GameActivity activity, int x, int z, int toX, int toZ) {
		CGPoint from = screenPoint(x + 0.5f, 0, z + 0.5f), to = screenPoint(toX + 0.5f, 0, toZ + 0.5f);
		touch(activity.glview, MotionEvent.ACTION_DOWN, from.x, from.y);
		GameSession.idleUntil(BoardTouches::pressed, 10000);
		// Five moves, each waiting for the input to be handled, so the game sees a drag rather
		// than a jump.
		for (int i = 1; i <= 5; i++) {
			touch(activity.glview, MotionEvent.ACTION_MOVE, from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5);
			GameSession.idleUntil(GameSession::inputHandled, 10000);
		}
		touch(activity.glview, MotionEvent.ACTION_UP, to.x, to.y);
		GameSession.idleUntil(GameSession::inputHandled, 10000);
	}

	/** Opens the market tabs (the HUD's market button), shows the tab and taps the item's tile where it stands. */
	public static void pickInMarket(GameActivity activity, int tab, int itemId) {
		tap(activity.findViewById(com.belratix.app.R.id.market_button));
		tap(activity.marketTabView.buttons[tab]);
		tap(marketTile(activity, itemId));
		GameSession.idleUntil(GameSession::inputHandled, 10000);
	}

	/** The button of the item's tile in the market tab shown. */
	public static View marketTile(GameActivity activity, int itemId) {
		// A tab's tiles can be filled in after the tab opens, so this waits up to 10 s for the
		// tile.
		GameSession.idleUntil(() -> marketTile(activity.marketTabView, itemId) != null, 10000);
		return marketTile(activity.marketTabView, itemId).findViewById(com.belratix.app.R.id.item_button);
	}

	static MarketTabItemView marketTile(View view, int itemId) {
		// Tiles with no item are skipped.
		if (view instanceof MarketTabItemView && ((MarketTabItemView) view).item != null && ((MarketTabItemView) view).item.id == itemId) {
			return (MarketTabItemView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MarketTabItemView found = marketTile(((ViewGroup) view).getChildAt(i), itemId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A finger's tap at the middle of the view, which must have room on the screen. */
	public static void tap(View view) {
		// Running the looper first lets pending layout finish, so the size and shown checks are
		// current.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view + " is not on the screen", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** A touch at the point x,y of the view, given to the window that shows it. */
	public static void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		// Window coordinates are needed because the event goes to the root view, which hit-tests
		// it as a finger would.
		view.getLocationInWindow(at);
		View window = view.getRootView();
		// A point outside the window fails the test instead of being dispatched.
		assertTrue("no finger reaches " + (at[0] + x) + "," + (at[1] + y), at[0] + x >= 0 && at[0] + x < window.getWidth() && at[1] + y >= 0
				&& at[1] + y < window.getHeight());
		long t = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0);
		window.dispatchTouchEvent(event);
		// Recycling is safe here because dispatch has already returned.
		event.recycle();
		// The looper runs whatever the touch posted before the next touch.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
