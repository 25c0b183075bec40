package com.belratix.dolphin.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GameAppDescription {
	public String name;
	public String iconImagePath;
	public String appLaunchUrl;

	// true when an installed app answers the launch url (then the row shows "play", else "download")
	public boolean launchable(Context context) {
		if (appLaunchUrl == null || appLaunchUrl.length() == 0) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLaunchUrl));
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}
}
