/*
 * A RelativeLayout that inflates the social_invite_view layout into itself and keeps its friends
 * list for subclasses.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;

public class SocialInviteView extends RelativeLayout {

	protected ListView friendsListTable;

	public SocialInviteView(Context context) {
		super(context);

		this.init();
	}

	/**
	 * Runs from the constructor, so an override here executes before the overriding subclass's own
	 * field initialisers.
	 */
	protected void init() {
		LayoutInflater li = S8LayoutInflater.getInflater(this.getContext());
		li.inflate(ResourceHelper.getLayout("social_invite_view"), this, true);

		this.friendsListTable = (ListView)this.findViewById(ResourceHelper.getId("friends_list_table"));
	}
}
