package com.belratix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.activity.GameActivity;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiBase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.glhost.GLHostShadow;
import stub.server.StubServer;

/** Runs the game as a device would: the server stand-in, the launcher activity, the main looper and the GL host. */
public class GameSession {
	/**
	 * Frames are drawn at this size, and touches and screen points use it.
	 */
	public static final int WIDTH = 800, HEIGHT = 480;

	public final StubServer server = new StubServer();
	public ActivityController<GameActivity> controller;

	public GameSession() {
		// The server's URL is set before any game class reads it.
		System.setProperty("storm.api.url", server.start());
		// the data's login notices (a sale) and ads pop up after the login, over what a test does, and its micro-tappables
		// turn up at random cells, over what a test taps: a test of them sets them
		server.mandatoryNotices.clear();
		server.ads.clear();
		server.microTappableRewardInfo.clear();
	}

	/** Starts the launcher activity (title screen and login) and waits until the board is loaded. */
	public GameActivity launch() {
		// as on a device, the title screen is laid out before the server answers: the server waits (its api is
		// synchronized) until the activity is visible, so that the board's GL view takes the laid-out screen size
		synchronized (server) {
			// Holding the server's lock blocks the server's synchronized api until setup returns
			// and the activity is visible.
			controller = Robolectric.buildActivity(GameActivity.class).setup();
		}
		// The game has up to 30 s to log in and load the board.
		if (!idleUntil(() -> RootAppBase.hasLoaded && activity().glview != null, 30000)) {
			throw new AssertionError("the game did not load");
		}
		drawFrames(5);
		return activity();
	}

	public GameActivity activity() {
		return controller.get();
	}

	/** Stops the server and the game, and forgets the game's singletons, so that the next test starts the game anew. */
	public void stop() {
		try {
			// Null when no game was launched, as in a test that failed before launch.
			Object controller = staticField("com.belratix.app.controllers.GameController", "instance");
			if (controller != null) {
				Field timerField = Class.forName("com.belratix.base.controllers.RootGameController").getDeclaredField("timer");
				timerField.setAccessible(true);
				Object timer = timerField.get(controller);
				// end the game loop's thread and run what it posted last, while this game is still in place
				Field stopped = timer.getClass().getDeclaredField("isStopped");
				stopped.setAccessible(true);
				// The flag is set before the interrupt so the loop ends instead of carrying on.
				// The join waits at most 2 s.
				stopped.set(timer, true);
				((Thread) timer).interrupt();
				((Thread) timer).join(2000);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// the game's calls under way end against this server, and their answers reach this game, not the next test's
			StormApiBase api = StormApiBase.instance();
			if (api != null) {
				// Running the looper can queue new calls, so the api is checked both before and
				// after it.
				idleUntil(() -> {
					if (!apiIdle(api)) {
						return false;
					}
					shadowOf(Looper.getMainLooper()).idle();
					return apiIdle(api);
				}, 30000);
			}
			// The server stops only after the api is idle, so no call is left against a closed
			// server.
			server.stop();
			for (String name : SINGLETONS) {
				Class<?> cls = Class.forName(name);
				for (Field field : cls.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// Only non-final static fields named instance or _instance are cleared; final
					// ones keep their values.
					if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && (field.getName().equals("instance") || field.getName().equals("_instance"))) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
			// the items' own handle on the game context
			Field itemsContext = Class.forName("com.belratix.dolphin.model.ItemBase").getDeclaredField("gameContext");
			itemsContext.setAccessible(true);
			itemsContext.set(null, null);
			// These static flags would otherwise carry the last test's load and dialog state into
			// the next one.
			RootAppBase.hasLoaded = false;
			RootAppBase.dialogPending = false;
			// The overlay list is static; clearing it keeps showingOverlay from seeing a previous
			// test's overlays.
			Field overlays = Class.forName("com.belratix.base.util.ViewUtil").getDeclaredField("overlays");
			overlays.setAccessible(true);
			((List<?>) overlays.get(null)).clear();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the api's thread waits for calls and none is queued
	private static boolean apiIdle(StormApiBase api) {
		try {
			Field queueField = StormApiBase.class.getDeclaredField("queue");
			queueField.setAccessible(true);
			java.util.Queue<?> queue = (java.util.Queue<?>) queueField.get(api);
			// The queue and the thread state are read under the queue's lock. A thread sleeping
			// with a timeout is TIMED_WAITING and does not count as idle.
			synchronized (queue) {
				return queue.isEmpty() && api.getState() == Thread.State.WAITING;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object staticField(String className, String name) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static final String[] SINGLETONS = { "com.belratix.app.controllers.GameController",
			"com.belratix.app.controllers.helpers.ActionQueue", "com.belratix.app.controllers.helpers.RestaurantSelectionManager",
			"com.belratix.app.controllers.helpers.TutorialParser", "com.belratix.app.model.BoardManager",
			"com.belratix.app.model.GameContext", "com.belratix.base.RootGameContext", "com.belratix.base.StormApiBase",
			"com.belratix.dolphin.StormApi", "com.belratix.base.ConfigManager", "com.belratix.base.util.StoreManager",
			"com.belratix.base.controllers.MusicController", "com.belratix.dolphin.controllers.InputHandling.ConfirmModel",
			"com.belratix.dolphin.controllers.InputHandling.CursorBase",
			"com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase",
			"com.belratix.dolphin.controllers.InputHandling.InteractiveReward",
			"com.belratix.dolphin.controllers.InputHandling.MicroTappable",
			"com.belratix.dolphin.controllers.InputHandling.SelectionHelper", "com.belratix.dolphin.model.QuestManager",
			"com.belratix.dolphin.model.CollectionManager", "com.belratix.dolphin.model.WallFeatureManager",
			"com.belratix.dolphin.model.OnBoardExpansion", "com.belratix.dolphin.utilities.DialogManager",
			"com.belratix.dolphin.utilities.PurchaseManager", "com.belratix.dolphin.view.ItemDetailsViewBase",
			"com.belratix.dolphin.view.ItemModifyViewBase", "com.belratix.base.activity.CallCenter",
			"com.belratix.dolphin.promotion.model.PromotionAdBillboardModel" };

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		// The condition is checked after each looper run, so it is checked at least once even with
		// a zero timeout. Returns false on timeout or interrupt.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the main looper until the server stand-in has applied the changes the game has made so far. */
	public boolean idleUntilChangesKept(long timeoutMillis) {
		// The version is read once; changes made after this call are not waited for.
		int version = com.belratix.app.model.GameContext.instance().userInfo.changeEventVersion;
		return idleUntil(() -> server.changeEventVersion() >= version, timeoutMillis);
	}

	/** Whether the game has handled the touches given and run the actions they queued. */
	public static boolean inputHandled() {
		try {
			Field input = Class.forName("com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase").getDeclaredField("inputQueue");
			input.setAccessible(true);
			Field actions = Class.forName("com.belratix.app.controllers.helpers.ActionQueue").getDeclaredField("queue");
			actions.setAccessible(true);
			// Both the touch queue and the action queue must be empty.
			return ((java.util.Collection<?>) input.get(com.belratix.app.controllers.InputHandling.GameInputHandler.instance())).isEmpty()
					&& ((java.util.Collection<?>) actions.get(com.belratix.app.controllers.helpers.ActionQueue.instance())).isEmpty();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether the game's check for the login's dialogs (daily bonus, ads, notices) has run and ended its timer. */
	public static boolean loginDialogsChecked() {
		try {
			Field firstCallTime = com.belratix.dolphin.AppBase.class.getDeclaredField("firstCallTime");
			firstCallTime.setAccessible(true);
			com.belratix.dolphin.AppBase app = com.belratix.dolphin.AppBase.instance();
			// The check has run once firstCallTime is set and the dialog timer is gone.
			return firstCallTime.getDouble(app) != 0 && app.dialogTimer == null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the game loop and the server answers run for a while. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The extra second keeps the wait from timing out before the end time.
		idleUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

	/** Draws frames of the board through the GL host stand-in. */
	public void drawFrames(int n) {
		for (int i = 0; i < n; i++) {
			// Each frame is drawn at WIDTH x HEIGHT, and then the looper runs what the frame
			// posted.
			GLHostShadow.of(activity().glview).drawFrames(WIDTH, HEIGHT, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The views of a class under a view, in the order they are laid out. */
	public static <T extends View> List<T> findAll(View view, Class<T> cls) {
		// Pre-order, parent before children, so find returns the outermost match.
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(view)) {
			found.add(cls.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(findAll(((ViewGroup) view).getChildAt(i), cls));
			}
		}
		return found;
	}

	/** The first view of a class under a view, or null. */
	public static <T extends View> T find(View view, Class<T> cls) {
		List<T> found = findAll(view, cls);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The first visible button under a visible view, or null. */
	public static View firstButton(View view) {
		// Only the view itself and the groups below it are checked for visibility, not the
		// ancestors of the starting view.
		if ((view instanceof Button || view instanceof ImageButton) && view.getVisibility() == View.VISIBLE) {
			return view;
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = firstButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of the visible text views of an activity. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// An invisible or gone view hides its whole subtree; empty texts are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	public static void screenshot(Activity activity, File file) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView().getRootView();
		// createBitmap rejects a zero width or height, so an unlaid-out view gives a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates target/screenshots (or another parent) if it is missing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
