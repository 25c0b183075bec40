/*
 * Holds what tapping a promotion does: run an in-app action, start another app's package, or view
 * a URL. context() prefers the current activity and falls back to the app base. launchable() asks
 * the package manager whether the package has a launcher activity. executeTouchAction() uses the
 * first non-empty field, trying action, then package, then URL.
 */
package com.belratix.base.promotion.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.MessageDialogView;

import java.util.List;

public class ExecutablePromotionAd {
	public String action;
	public String appPackage;
	public String url;

	protected Context context() {
		RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
		Context context = appBase.currentActivity();
		return context != null ? context : appBase;
	}

	/** Whether the promoted app is installed, so that it can be started. */
	public boolean launchable() {
		if (appPackage == null || appPackage.length() == 0) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(appPackage);
		// Any launcher activity in the package makes it launchable; a null or empty result does
		// not.
		List<?> activities = context().getPackageManager().queryIntentActivities(intent, 0);
		return activities != null && !activities.isEmpty();
	}

	public void executeTouchAction() {
		Context context = context();
		try {
			if (action != null && action.length() > 0) {
				MessageDialogView.MessageDialogDelegate dialogManager = (MessageDialogView.MessageDialogDelegate) ConfigManager.instance().getValue("DialogManager");
				dialogManager.handleAction(context, action);
			} else if (appPackage != null && appPackage.length() > 0) {
				context.startActivity(CallCenter.getGameAppIntent(context, appPackage));
			} else if (url != null && url.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK is needed because the context may be the application rather than an
				// activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			Log.d("Storm8", "ExecutablePromotionAd: nothing can open " + appPackage + " " + url, e);
		}
	}
}
