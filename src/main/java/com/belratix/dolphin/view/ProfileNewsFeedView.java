/*
 * Shows one profile's news feed: the constructor inflates the layout into this view, finds its
 * list and binds an adapter built for the profile id, and refresh passes the reload on to that
 * adapter.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;

public class ProfileNewsFeedView  extends FrameLayout implements Refreshable {
	public String profileId;
	protected ListView wallTable;
	protected NewsFeedListViewAdapter wallTableAdapter;

	
	public ProfileNewsFeedView(Context context, String profileId_) {
		super(context);
		profileId = profileId_;
		
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(R.layout.profile_newsfeed_view, this, true);
		
		wallTable = (ListView)findViewById(R.id.newsfeed_table);
		
		// The adapter receives the id here, so reassigning the public profileId field later does
		// not change which feed it loads.
		wallTableAdapter = new NewsFeedListViewAdapter(context, profileId);
		wallTable.setAdapter(wallTableAdapter);
	}
	
	public static ProfileNewsFeedView viewWithProfileId(Context context, String profileId) {
		return new ProfileNewsFeedView(context, profileId);
	}

	public void playTapSound() {
	}
	
	public void refresh() {
		wallTableAdapter.refresh();
	}
}
