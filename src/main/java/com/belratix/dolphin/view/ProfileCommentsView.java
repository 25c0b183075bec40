/*
 * Shows the comments for one profile in a list, fetched with StormApi.getCommentsForProfileId.
 * refresh reuses the current list when the last response arrived less than 30 seconds ago, and
 * otherwise starts a new fetch. The response comes back through didReceivecommentList, which
 * stamps the time and hands the list to the adapter.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;

import java.util.ArrayList;

public class ProfileCommentsView  extends FrameLayout implements Refreshable {
	ArrayList<StormHashMap>commentList;
	ListView listView;
	String profileId;
	/**
	 * Seconds since the epoch at which the last response arrived; 0 means none yet, which forces a
	 * fetch.
	 */
	int lastRefreshTime;

	public ProfileCommentsView(Context context, String profileId_) {
		super(context);
		profileId = profileId_;
		
		init();
	}

	void init() {
		LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
		inflater.inflate(R.layout.profile_comments_view, this, true);

		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(new ProfileCommentsViewAdapter(getContext(), profileId));
		lastRefreshTime = 0;
	}
	
	void fetchcommentList(StormHashMap callResult) {
		// A null result keeps the current list, and a result without "comments" yields an empty
		// list rather than null.
		if (callResult != null) {
			commentList = (ArrayList<StormHashMap>)callResult.get("comments");
		    if (commentList == null) {
                commentList = new ArrayList<StormHashMap>();
            }
		    }
	}
	
	ProfileCommentsViewAdapter getAdapter() {
		return (ProfileCommentsViewAdapter) listView.getAdapter();
	}

	void didReceivecommentList(StormHashMap callResult) {
	    lastRefreshTime =  (int) (System.currentTimeMillis() / 1000L);
	    
	    fetchcommentList(callResult);
		
		getAdapter().setcommentList(commentList);
		getAdapter().notifyDataSetChanged();
	}

	public void hardRefresh() {
		// Fetch all the comments for the specific profile
		StormApi.instance().getCommentsForProfileId(this.profileId, 0, new StormApiRequestDelegate() {
		    public void apiCalledWithResult(StormHashMap callResult) {
		    	didReceivecommentList(callResult);
		    }
		});
	}
	
	public void refresh() {
	    // For example, a response at 1000 s and a refresh at 1020 s is 20 s old, under 30, so the
	    // current list is reused; at 1030 s a new request is made.
	    if ((lastRefreshTime != 0) && (((System.currentTimeMillis() / 1000L) - lastRefreshTime) < 30)) {
	        fetchcommentList(null);
	    } else {
            hardRefresh();
            // The adapter is handed null here until didReceivecommentList supplies the fetched
            // list.
            commentList = null;
        }
        getAdapter().setcommentList(commentList);
        getAdapter().notifyDataSetChanged();
	}
}
