/*
 * Forms the application base: it loads the native "s8" library, holds per-game flags and the
 * feature predicates derived from them, and keeps a stack of live activities that is most recent
 * first. Static helpers reach the running instance through the ConfigManager value "AppBase", so
 * that value must be set before they are used. onCreate sets up config, the activity stack,
 * sounds, preferences, the main-thread handler, device-state receivers and a one-second
 * memory-trimming timer. API result callbacks show connection errors and login dialogs, and
 * several empty or false-returning methods are hooks for subclasses.
 */
package com.belratix.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.controllers.DeviceStateBroadcastReceiver;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.base.view.MandatoryDialogView;
import com.belratix.base.view.ProcessingView;
import com.belratix.dolphin.drive.TextureManager;

import dalvik.system.VMRuntime;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RootAppBase extends Application implements StormApiDelegate {
	/**
	 * Cleared by showConnectionError.
	 */
	public static boolean isNetworkAlive;
	public static boolean hasLoaded;
	public static boolean isRunningEagleView;

	private static ActivityManager am = null;

	static {
		// Loaded in the static initializer so native code is linked before any instance exists; if
		// loading fails, initializing this class throws.
		System.loadLibrary("s8");
	}

	protected boolean hasRequestedPushNotification;
	public static boolean isADMAvailable = false;

	// Set after the first login result; later results show the login dialog.
	public static boolean dialogPending = false;

	protected long syncTime;
	protected boolean apiCallCompleted;
	protected boolean offlineCachePopulated;

	/**
	 * All game flags start false; the accessors and HAS_* predicates below read them, e.g. with
	 * only BAKERY_STORY set, HAS_WALLS_AND_GROUND, HAS_TABLES_AND_CHAIRS, HAS_CONTRACTS and
	 * HAS_4DAY_DAILY_BONUS are all true.
	 */
	protected static boolean NIGHTCLUB_STORY = false;
	protected static boolean NEW_ITEM_MOVE_MODE = false;
	protected static boolean USE_BLOCK_EXPANSION = false;

	protected static boolean FARM_STORY = false;
	protected static boolean CITY_STORY = false;
	protected static boolean RESTAURANT_STORY = false;
	protected static boolean BAKERY_STORY = false;
	protected static boolean TREASURE_STORY = false;
	protected static boolean FASHION_STORY = false;
	protected static boolean ZOO_STORY = false;
	protected static boolean ZOO_STORY2 = false;
	protected static boolean PETSHOP_STORY = false;
	protected static boolean RPG_STORY = false;
	protected static boolean CRIME_STORY = false;
	protected static boolean EMPIRE_STORY = false;
	protected static boolean ANIMAL_STORY = false;
	protected static boolean SLOT = false;

	public static boolean FARM_STORY() {
		return FARM_STORY;
	}

	public static boolean CITY_STORY() {
		return CITY_STORY;
	}

	public static boolean RESTAURANT_STORY() {
		return RESTAURANT_STORY;
	}

	public static boolean BAKERY_STORY() {
		return BAKERY_STORY;
	}

	public static boolean TREASURE_STORY() {
		return TREASURE_STORY;
	}

	public static boolean FASHION_STORY() {
		return FASHION_STORY;
	}

	public static boolean ZOO_STORY() {
		return ZOO_STORY;
	}

	public static boolean ZOO2_STORY() {
		return ZOO_STORY2;
	}

	public static boolean PETSHOP_STORY() {
		return PETSHOP_STORY;
	}

	public static boolean RPG_STORY() {
		return RPG_STORY;
	}

	public static boolean CRIME_STORY() {
		return CRIME_STORY;
	}

	public static boolean EMPIRE_STORY() {
		return EMPIRE_STORY;
	}

	public static boolean ANIMAL_STORY() {
		return ANIMAL_STORY;
	}

	public static boolean NIGHTCLUB_STORY() {
		return NIGHTCLUB_STORY;
	}

	public static boolean CREATURE_STORY() {
		return false;
	}

	public static boolean PET_HOTEL_STORY() {
		return false;
	}

	public static boolean SLOT() {
		return SLOT;
	}

	public static boolean HAS_WALLS_AND_GROUND() {
		return RESTAURANT_STORY || BAKERY_STORY || FASHION_STORY || NIGHTCLUB_STORY;
	}

	public static boolean HAS_TABLES_AND_CHAIRS() {
		return RESTAURANT_STORY || BAKERY_STORY || NIGHTCLUB_STORY;
	}

	public static boolean HAS_CONTRACTS() {
		return CITY_STORY || RESTAURANT_STORY || BAKERY_STORY || FASHION_STORY || ZOO_STORY || NIGHTCLUB_STORY
				|| EMPIRE_STORY;
	}

	public static boolean HAS_CATEGORY_ACTIVTIY() {
		return CITY_STORY || EMPIRE_STORY;
	}

	public static boolean HAS_4DAY_DAILY_BONUS() {
		return !CITY_STORY && !EMPIRE_STORY;
	}

	public static boolean HAS_ON_BOARD_EXPANSION() {
		return !EMPIRE_STORY;
	}

	public static boolean HAS_UNLOCK_FOR_GEMS() {
		return !EMPIRE_STORY;
	}

	protected StormHashMap loginCallResult;
	protected ImageView titleImage;
	protected SoundPool soundPool;
	/**
	 * Maps a sound name to the SoundPool id that loadSound(String) returned; playSound(String)
	 * reads it.
	 */
	protected Hashtable<String, Integer> loadedSounds = new Hashtable<String, Integer>();

	/**
	 * Index 0 is the current activity and index 1 the previous one, because pushActivity adds at
	 * the front.
	 */
	protected LinkedList<S8ActivityBase> activityStack;
	protected Handler handler;
	protected SharedPreferences preferences;

	/**
	 * Hook used by jumpToPage: true starts the target with startActivity, false uses
	 * transitToActivity with both animations.
	 */
	public boolean isBackgroundActivity(S8ActivityBase activity) {
		return false;
	}

	public static RootAppBase instance() {
		return (RootAppBase) ConfigManager.instance().getValue("AppBase");
	}

	public static void toast(String message) {
	}

	/**
	 * For "ShopViewController.items", args[0] becomes "ShopActivity"; if that activity is already
	 * current it jumps to section "items", otherwise the section is stored through CallCenter as
	 * "currentSection" and the activity is started. Any exception, such as from a missing current
	 * activity, is only logged.
	 */
	public static void jumpToPage(String page, int startAnim, int endAnim, int soundId) {
		String[] args = page.split("\\.");
		RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");

		try {
			S8ActivityBase currentActivity = appBase.currentActivity();
			Intent intent = CallCenter.getActivityIntent(appBase, args[0].replace("ViewController", "Activity"));
			if (currentActivity.getClass().getName().equals(intent.getComponent().getClassName())) {
				if (args.length > 1) {
					currentActivity.jumpToSection(args[1]);
				}
			} else {
				if (args.length > 1) {
					CallCenter.set(args[0].replace("ViewController", "Activity"), "currentSection", args[1]);
				}
				if (instance().isBackgroundActivity(currentActivity)) {
					currentActivity.startActivity(intent, startAnim, soundId);
				} else {
					currentActivity.transitToActivity(intent, startAnim, endAnim, soundId);
				}
			}
		} catch (Exception e) {
			Log.d("Storm8", "jump to page \"" + page + "\" failed", e);
		}
	}

	public static boolean isCurrentUIThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	public static void runOnUiThread(Runnable runnable) {
		runOnUiThread(runnable, false);
	}

	/**
	 * Runs inline only when immediate is true and the caller is already on the UI thread;
	 * otherwise it posts to the handler built in onCreate, which belongs to the main thread.
	 */
	public static void runOnUiThread(Runnable runnable, boolean immediate) {
		if (isCurrentUIThread() && immediate) {
			runnable.run();
		} else {
			RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
			appBase.handler.post(runnable);
		}
	}

	public static boolean isCurrentGLThread() {
		return CallCenter.getGameActivity() != null ? CallCenter.getGameActivity().isCurrentGLThread() : false;
	}

	/**
	 * Runs inline on the GL thread, otherwise queues the work on the game activity; with no game
	 * activity the runnable is dropped.
	 */
	public static void runOnGLThread(Runnable runnable) {
		if (isCurrentGLThread()) {
			runnable.run();
		} else if (CallCenter.getGameActivity() != null) {
			CallCenter.getGameActivity().queueGLEvent(runnable);
		}
	}

	/**
	 * canPlaySound returns false here, so no sound plays unless a subclass overrides it; the call
	 * uses full volume, priority 0, no loop and normal rate.
	 */
	public void playSound(int soundId) {
		if (canPlaySound()) {
			soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
	}

	public boolean canPlaySound() {
		return false;
	}

	/**
	 * An empty stack falls back to the game activity, as does previousActivity with fewer than two
	 * entries.
	 */
	public S8ActivityBase currentActivity() {
		return activityStack.size() == 0 ? CallCenter.getGameActivity() : activityStack.getFirst();
	}

	public S8ActivityBase previousActivity() {
		return activityStack.size() < 2 ? CallCenter.getGameActivity() : activityStack.get(1);
	}

	/**
	 * Only the top is compared, so an activity deeper in the stack can be added a second time;
	 * popActivity removes the first match.
	 */
	public void pushActivity(S8ActivityBase activity) {
		if (activity != currentActivity()) {
			activityStack.addFirst(activity);
		}
	}

	public void popActivity(S8ActivityBase activity) {
		activityStack.remove(activity);
	}

	public void popAllActivities() {
		// Iterates over a copy so the stack can change while activities finish without disturbing
		// this loop; the game activity is never finished here.
		LinkedList<S8ActivityBase> activities = (LinkedList<S8ActivityBase>) activityStack.clone();
		for (S8ActivityBase activity : activities) {
			if (activity != CallCenter.getGameActivity()) {
				activity.finish();
			}
		}
	}

	public static SharedPreferences preferences() {
		RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
		return appBase.getPreferences();
	}

	public void onCreate() {
		super.onCreate();

		ApplicationInfo applicationInfo = getApplicationInfo();
		String packageName = applicationInfo.packageName;
		ResourceHelper.setApkFile(applicationInfo.sourceDir);

		// AppConfig.init runs before the manifest metadata is read, so market_source and
		// enable_iap override its defaults; a missing enable_iap reads as false.
		AppConfig.init();
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
			if (bundle != null) {
				String source = bundle.getString("market_source");
				if (source != null) {
					AppConfig.MARKET_SOURCE = source;
				}
				AppConfig.ENABLE_IAP = bundle.getBoolean("enable_iap");
			}
		} catch (Exception e) {
		}

		activityStack = new LinkedList<S8ActivityBase>();

		syncTime = 0;
		titleImage = null;

		hasLoaded = false;
		apiCallCompleted = false;

		// Allows at most three sounds to play at the same time.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		preferences = getSharedPreferences(packageName, MODE_PRIVATE);
		System.out.println("Setting preferences");

		handler = new Handler();
		registerActivities();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(new DeviceStateBroadcastReceiver(), intentFilter);

		// Needs the preferences set above, because createHomeScreenShortcut reads them through
		// preferences().
		createHomeScreenShortcut();

		// am must be set before the timer runs; until then getSysAvailMemory reports
		// Long.MAX_VALUE and trimMemory does nothing.
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Timer timer = new Timer("MemMonitor");
		// Checks memory right away and then every 1000 ms on the timer thread, not the UI thread.
		timer.schedule(new TimerTask() {
			RootAppBase appBase = RootAppBase.this;

			@Override
			public void run() {
				appBase.trimMemory();
			}
		}, 0, 1000);

		try {
			// If the class cannot be found, the exception is swallowed and isADMAvailable stays
			// false.
			Class.forName("com.amazon.device.messaging.ADM");
			isADMAvailable = true;
		} catch (Exception e) {
		}
	}

	/**
	 * A negative value means free memory is below the system threshold. For example, availMem 90
	 * MB with threshold 100 MB gives a 10 MB deficit; if S8Bitmap.trim returns 4 MB, the remaining
	 * 6 MB is asked of the texture cache.
	 */
	public void trimMemory() {
		long memoryAvail = getSysAvailMemory();
		if (memoryAvail < 0) {
			memoryAvail = -memoryAvail;
			memoryAvail -= S8Bitmap.trim(memoryAvail);
			if (memoryAvail > 0) {
				TextureManager.instance.trimCache(memoryAvail);
			}
			System.gc();
		}
	}

	protected void populateCachedData(StormHashMap cachedData) {
	}

	static long maxmem = 0;

	/**
	 * maxMemory is cached on the first call. With 64 MB max, 8 MB external and 40 MB total heap,
	 * the result is 16 MB.
	 */
	public static long getAvailableMemory() {
		if (maxmem == 0) {
			maxmem = Runtime.getRuntime().maxMemory();
		}
		long eba = VMRuntime.getRuntime().getExternalBytesAllocated();
		return maxmem - eba - Runtime.getRuntime().totalMemory();
	}

	/**
	 * Used heap (total minus free) plus external allocations.
	 */
	public static long getVMAllocatedMemory() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
				+ VMRuntime.getRuntime().getExternalBytesAllocated();
	}

	/**
	 * Reused on every call instead of allocating a new object each time.
	 */
	static Debug.MemoryInfo meminfo = new Debug.MemoryInfo();

	public static long getTotalAllocatedMemory() {
		Debug.getMemoryInfo(meminfo);
		// getTotalPss reports kilobytes, so multiplying by 1024 gives bytes.
		return meminfo.getTotalPss() * 1024;
	}

	static ActivityManager.MemoryInfo sysmeminfo = new ActivityManager.MemoryInfo();

	public static long getSysAvailMemory() {
		long availMem = Long.MAX_VALUE;
		if (am != null) {
			am.getMemoryInfo(sysmeminfo);
			availMem = sysmeminfo.availMem - sysmeminfo.threshold;
		}
		return availMem;
	}

	/**
	 * Drops both S8Bitmap caches before the framework's own handling.
	 */
	@Override
	public void onLowMemory() {
		S8Bitmap.clearBitmapCache();
		S8Bitmap.clearDataCache();
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public void loadSound() {
	}

	/**
	 * The name must match a field of R.raw; if it does not, the error is logged and nothing is
	 * stored, so a later playSound(name) logs a failure.
	 */
	protected void loadSound(String name) {
		try {
			Field field = R.raw.class.getField(name);
			int res = field.getInt(null);
			int soundId = soundPool.load(this, res, 1);
			loadedSounds.put(name, soundId);
			Log.d("Storm8", "loaded sound " + name);
		} catch (Exception e) {
			Log.e("Storm8", "Unable to load the sound named " + name);
		}
	}

	public void playSound(String name) {
		Integer soundId = loadedSounds.get(name);
		if (soundId != null) {
			playSound(soundId.intValue());
			Log.d("Storm8", "play sound " + name);
		} else {
			Log.e("Storm8", "Unable to play the sound named " + name);
		}
	}

	public void playTapSound() {
		playSound("main_menu_clicked");
	}

	public void completed(Object result) {
	}

	/**
	 * A nonzero requestErrorCode, e.g. 500, shows "Request Error 500"; only when it is zero is
	 * serverErrorCode checked, and only "sessionTimeOut" shows an error.
	 */
	public void willReceiveResult(StormHashMap result) {
		if (result != null) {
			int rec = result.getInt("requestErrorCode");
			if (rec != 0) {
				showConnectionError("Request Error " + rec);
			} else {
				String sec = result.getString("serverErrorCode");
				if (sec.equals("sessionTimeOut")) {
					showConnectionError("Server Error " + sec);
				}
			}
		}
	}

	/**
	 * Both branches close all non-game activities. Without a button, the dialog attaches to the
	 * game activity; with one, it attaches to whatever currentActivity returns after the pop.
	 */
	protected void showMandatoryDialog(MandatoryNotice mandatory) {
		RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");

		if (!mandatory.hasButton) {
			// close all activities and show popup
			appBase.popAllActivities();
			MandatoryDialogView dialog = new MandatoryDialogView(CallCenter.getGameActivity());
			dialog.init(mandatory);
			dialog.show();
		} else {
			appBase.popAllActivities();
			MandatoryDialogView dialog = new MandatoryDialogView(currentActivity());
			dialog.init(mandatory);
			dialog.show();
		}
	}

	/**
	 * Music settings are synced on every result, before the dialog check.
	 */
	public void didReceiveResult(StormHashMap result) {
		MusicController.instance().syncMusicSettings();

		if (dialogPending) {
			showDialogOnLogin();
		} else {
			// first call
			dialogPending = true;
		}
	}

	public void showDialogOnLogin() {
	}

	/**
	 * Clears any processing indicator first, so the error dialog does not sit under it.
	 */
	public void showConnectionError(String message) {
		isNetworkAlive = false;
		ViewUtil.setProcessing(false);
		ConnectionErrorDialogView.getView(currentActivity(), message).show();
	}

	protected ProcessingView processingView;

	/**
	 * Shows at most one overlay at a time, and does nothing when there is no current activity.
	 */
	public static void showProcessing() {
		RootAppBase appBase = RootAppBase.instance();
		if (appBase.currentActivity() != null && appBase.processingView == null) {
			appBase.processingView = new ProcessingView(appBase.currentActivity());
			ViewUtil.showOverlay(appBase.processingView);
		}
	}

	public static void hideProcessing() {
		RootAppBase appBase = RootAppBase.instance();
		// Clearing the reference lets the next showProcessing create a new view.
		if (appBase.processingView != null) {
			ViewUtil.hideOverlay(appBase.processingView);
			appBase.processingView = null;
		}
	}

	protected void registerActivities() {
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY; a null intent
	 * gives false.
	 */
	public static boolean isCallable(Intent intent) {
		boolean result = false;
		if (intent != null) {
			RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
			List<ResolveInfo> list = appBase.getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (!list.isEmpty()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns null if the package is not found; it uses the current activity's package manager.
	 */
	public static String getVersionName() {
		String versionName = null;
		try {
			RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
			S8ActivityBase activity = appBase.currentActivity();
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/**
	 * Runs only on API level 10 or below, and only once: the createdHomeScreenShortcut flag blocks
	 * repeats. It sends the launcher's INSTALL_SHORTCUT broadcast with a GameActivity intent, the
	 * app name and the icon.
	 */
	public static void createHomeScreenShortcut() {
		if (Build.VERSION.SDK_INT <= 10) {
			SharedPreferences preferences = preferences();
			if (!preferences.getBoolean("createdHomeScreenShortcut", false)) {
				RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
				Intent shortcutIntent = CallCenter.getActivityIntent(appBase, "GameActivity");
				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appBase.getResources().getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(appBase, R.drawable.icon));
				intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				appBase.sendBroadcast(intent);

				SharedPreferences.Editor editor = preferences.edit();
				synchronized (preferences) {
					editor.putBoolean("createdHomeScreenShortcut", true);
					// commit writes the flag synchronously, so it is stored before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hook for subclasses; it does nothing here.
	 */
	public void login() {
	}
}
