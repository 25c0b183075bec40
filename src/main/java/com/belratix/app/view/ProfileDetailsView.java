/*
 * Profile details view that passes its context and profile id to ProfileDetailsViewBase unchanged.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.ProfileDetailsViewBase;

public class ProfileDetailsView extends ProfileDetailsViewBase {
	public ProfileDetailsView(Context context, String profileId) {
		super(context, profileId);
	}
}
