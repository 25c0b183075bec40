package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.ProfileDetailsViewBase;

/** The profile tab of ProfileActivity: name, avatar and karma of a player. */
public class ProfileDetailsView extends ProfileDetailsViewBase {
	public ProfileDetailsView(Context context, String profileId) {
		super(context, profileId);
	}
}
