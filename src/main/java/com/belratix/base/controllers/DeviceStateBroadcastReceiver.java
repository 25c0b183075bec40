/*
 * Forwards screen broadcasts to the game controller stored in ConfigManager under
 * "GameController". Screen off calls screenOff. screenOn follows an unlock (user present), or a
 * screen-on while the keyguard is not restricting input.
 */
package com.belratix.base.controllers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belratix.base.ConfigManager;

public class DeviceStateBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RootGameController gameController = (RootGameController) ConfigManager.instance().getValue("GameController");
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			gameController.screenOff();
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			gameController.screenOn();
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// When the keyguard service is unavailable, a screen-on counts as unlocked.
			if (keyguardManager == null || !keyguardManager.inKeyguardRestrictedInputMode()) {
				gameController.screenOn();
			}
		}
	}
}
