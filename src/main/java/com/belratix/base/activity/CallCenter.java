/*
 * Keeps one shared registry of activity classes, keyed by their simple class name, with a
 * per-activity state map and the currently running game activity. registerActivityClass must run
 * for a name before set, get or getActivityIntent can use it; otherwise they log an error, return
 * null or throw. The launch helpers build intents either for a registered activity or for another
 * app's launcher screen, falling back to that app's store page. Before a value is stored,
 * reflection checks that the target activity has a public field of that name that is allowed to be
 * saved.
 */
package com.belratix.base.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

public class CallCenter {
	
	/**
	 * Created on the first call to instance() and reused after that.
	 */
	private static CallCenter callCenter = null;
	
	/**
	 * canFieldBeSaved rejects any field whose type is one of these or a subtype of one.
	 */
	private static final Class<?>[] unsavableClasses = new Class<?>[] { 
		View.class,
		Context.class,
	};
	
	protected GameActivity gameActivity = null;
	protected HashMap<String, StormHashMap> activityStates;
	protected HashMap<String, Class<?>> activityClasses;
	
	private CallCenter() {
		activityStates = new HashMap<String, StormHashMap>();
		activityClasses = new HashMap<String, Class<?>>();
	}
	
	public static CallCenter instance() {
		if (callCenter == null) {
			callCenter = new CallCenter();
		}
		return callCenter;
	}
	
	/**
	 * The key is the text after the last dot, so "a.b.ShopActivity" becomes "ShopActivity".
	 * Registering the same name again replaces its state map with a new empty one, which drops any
	 * stored values.
	 */
	public static void registerActivityClass(Class<?> cls) {
		String[] parts = cls.getName().split("\\.");
		Log.d("Storm8","register activity " + parts[parts.length-1]);
		instance().activityStates.put(parts[parts.length-1], new StormHashMap());
		instance().activityClasses.put(parts[parts.length-1], cls);		
	}
	
	/**
	 * Uses the same key derivation as registration and returns null for a class that was never
	 * registered.
	 */
	public static StormHashMap getActivityStates(Class<?> cls) {
		String[] parts = cls.getName().split("\\.");
		return getActivityStates(parts[parts.length-1]);
	}
	
	public static StormHashMap getActivityStates(String key) {
		return instance().activityStates.get(key);
	}
	
	/**
	 * GameActivity gets CLEAR_TOP, so activities stacked above an existing instance are removed.
	 * Every other activity gets CLEAR_WHEN_TASK_RESET.
	 */
	public static Intent getActivityIntent(Context context, String name) throws ActivityNotFoundException {
		Intent intent = null;
		Class<?> cls = instance().activityClasses.get(name);
		if (cls == null) {
			throw new ActivityNotFoundException();
		}
		intent = new Intent();
		intent.setClass(context, cls);
		if (cls.equals(GameActivity.class)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}
		return intent;
	}
	
	public static Intent getGameAppIntent(Context context, String appPackage) throws ActivityNotFoundException {
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(appPackage);
		
		// Takes the first launcher activity found in the package. NEW_TASK is added because the
		// activity belongs to another app.
		List<ResolveInfo> ris = context.getPackageManager().queryIntentActivities(intent, 0);
		if ((ris != null) && (ris.size() > 0)) {
			ResolveInfo ri = ris.get(0);
			intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else {
			// app not installed: send the user to its market page instead
			intent = new Intent(Intent.ACTION_VIEW);
			GameContext gc = GameContext.instance();
			AppConstants appConstants = gc.appConstants;
			String uri = null;
			
			if (AppConfig.MARKET_SOURCE.startsWith("amazon")) {
				if (appConstants.amazonMarketUrl != null) {
					uri = appConstants.amazonMarketUrl + appPackage;
					uri = (appConstants.amazonMarketUrlSuffix != null) ? (uri + appConstants.amazonMarketUrlSuffix) : uri;
				}
				else 
					uri = "http://www.amazon.com/gp/mas/dl/android?p=" + appPackage;
			}
			else {
				if (appConstants.androidMarketUrl != null) {
					uri = appConstants.androidMarketUrl + appPackage;
					uri = (appConstants.androidMarketUrlSuffix != null) ? (uri + appConstants.androidMarketUrlSuffix) : uri;
				}
				else 
					uri = "market://details?id=" + appPackage;
			}
			
			intent.setData(Uri.parse(uri));
			// Throws if no installed activity can open the store URI either.
			ris = context.getPackageManager().queryIntentActivities(intent, 0);
			if ((ris != null) && (ris.size() > 0)) {}
			else {
				throw new ActivityNotFoundException();
			}
		}
		
		return intent;
	}
	
	public static void registerGameActivity(GameActivity gameActivity) {
		instance().gameActivity = gameActivity;
	}
	
	public static void unregisterGameActivity() {
		instance().gameActivity = null;
	}
	
	public static GameActivity getGameActivity() {
		return instance().gameActivity;
	}
	
	/**
	 * A field is accepted only if it is public and not static, final or transient. asSubclass
	 * succeeds only when the type is a subtype, so a TextView field matches View and returns
	 * false. A String field throws ClassCastException for both entries and returns true.
	 */
	public static boolean canFieldBeSaved(Field f) {
		int m = f.getModifiers();
		
		if ((m & Modifier.STATIC) == Modifier.STATIC ||
			(m & Modifier.FINAL) == Modifier.FINAL ||
			(m & Modifier.TRANSIENT) == Modifier.TRANSIENT ||
			(m & Modifier.PUBLIC) != Modifier.PUBLIC) {
			return false;
		}
		Class<?> cls = f.getType();
		for (int i = 0; i < unsavableClasses.length; i++) {
			try {
				cls.asSubclass(unsavableClasses[i]);
				return false;
			}
			catch(ClassCastException e) {}
		}
		return true;
	}
	
	public static void set(String activity, String key, int value) {
		set(activity, key, new Integer(value));
	}
	
	public static void set(String activity, String key, float value) {
		set(activity, key, new Float(value));
	}
	
	public static void set(String activity, String key, boolean value) {
		set(activity, key, new Boolean(value));
	}
	
	/**
	 * getField throws if no public field of that name exists. The value's type is not compared
	 * with the field's type. Every failure is caught and logged, never rethrown.
	 */
	public static void set(String activity, String key, Object value) {
		try {
			Class<?> actCls = instance().activityClasses.get(activity);
			if (actCls == null) {
				throw new ClassNotFoundException("activity class \""+ activity +"\" not found");
			}
			
			Field f = actCls.getField(key);
			if (!canFieldBeSaved(f)) {
				throw new IllegalArgumentException("\""+ value.getClass().toString() +"\" cannot be saved for field \""+ key +"\" in activity \""+ activity +"\"");
			}
			
			instance().activityStates.get(activity).put(key, value);
		} catch (Exception e) {
			Log.e("Storm8", "setting " + activity + "." + key + "=" + (value != null ? value.toString() : "null") + " error.", e);
		}
	}
	
	/**
	 * Returns null for an unregistered activity, an unset key or any error. Unlike set, it does
	 * not check that the field exists.
	 */
	public static Object get(String activity, String key) {
		Object retVal = null;
		try {
			Class<?> actCls = instance().activityClasses.get(activity);
			if (actCls == null) {
				throw new ClassNotFoundException("activity class \""+ activity +"\" not found");
			}
			retVal = instance().activityStates.get(activity).get(key);
		} catch (Exception e) {
			Log.e("Storm8", "getting " + activity + "." + key + " error.");
		}
		
		return retVal;
	}
}
