/*
 * Backs a three-section list: pending received gifts, part requests, then news comments, all read
 * from the shared GameContext news map. refresh either reuses that map or, through hardRefresh,
 * asks StormApi for the feed and rebuilds when the delegate is called back. Both paths end in
 * refreshFromServerCallResult, which swaps the lists and calls notifyDataSetChanged. The loaded
 * flag lets getView show a placeholder row in the news section until that rebuild. Row views are
 * reused through convertView and filled by ReceivedGiftRowView, PartRequestRowView or
 * NewsFeedRowView.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.ReceivedGiftItem;

import java.util.List;

class NewsFeedListViewAdapter extends TableViewAdapter {

	// data
	private List<?> commentList = null;
	/**
	 * getView casts entries per section: ReceivedGiftItem for gifts, StormHashMap for part
	 * requests and comments.
	 */
	private List<?> receivedGifts = null;
	private List<?> partRequests = null;
	/**
	 * False from construction and after hardRefresh until the rebuild runs; while false the news
	 * section shows "Loading...".
	 */
	private boolean loaded;
	private String profileId;

	private Context context;
	
	public NewsFeedListViewAdapter (Context context_, String profileId_) {
		context = context_;
		profileId = profileId_;
	}
	
	
	protected void refreshFromServerCallResult(StormHashMap result) {
		loaded = true;
		// Lists are read from the shared GameContext news map; a null map empties all three, so
		// each section falls back to its empty case.
		StormHashMap news = GameContext.instance().news;
		
		if (news == null) {
			commentList = null;
			receivedGifts = null;
			partRequests = null;
		} else {
			commentList = news.getArray("content");
			receivedGifts = news.getArray("receivedGifts");
			partRequests = news.getArray("partRequests");
		}
		
		notifyDataSetChanged();
	}
		
	public void hardRefresh() {
		loaded = false;
		commentList = null;
		receivedGifts = null;
		
		StormApi.instance().getNewsFeed(new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				refreshFromServerCallResult(callResult);
			}
		});
		// Notifying right away redraws the news section with the loading row before the server
		// answers.
		notifyDataSetChanged();
	}

	public void refresh() {
		// A valid cached "news" key skips the request and rebuilds from the cached map; otherwise
		// a fresh fetch starts.
		if (!GameContext.instance().isKeyValid("news", 30)) {
			hardRefresh();
		} else {
			refreshFromServerCallResult(null);
		}
	}
	
	@Override
	protected View getHeader(int section, View convertView, ViewGroup parent) {
		View view = null;
		
		// Empty gift or part-request sections get a bare View as header so no image shows; the
		// news header always shows.
		if (section == 0) {
			if ((receivedGifts != null) && (!receivedGifts.isEmpty())) {
				ImageView imageView = new ImageView(context);
				view = imageView;
				S8Bitmap.setImageResource(imageView, R.drawable.section_header_pending_gifts);
			} else {
				view = new View(context);
			}
			
		} else if (section == 1) {
			if ((partRequests != null) && (!partRequests.isEmpty())) {
				ImageView imageView = new ImageView(context);
				view = imageView;
				S8Bitmap.setImageResource(imageView, R.drawable.section_header_materials_requests);
			} else {
				view = new View(context);
			}	
			
		} else {
			ImageView imageView = new ImageView(context);
			view = imageView;
			S8Bitmap.setImageResource(imageView, R.drawable.section_header_news_feed);
		}
		
		return view;
	}

	@Override
	protected int getRows(int section) {
		
		int rows = 0;
		if (section == 0) {
			rows = ((receivedGifts != null) ? receivedGifts.size() : 0);
		} else if (section == 1) {
			rows = ((partRequests != null) ? partRequests.size() : 0);
		} else {
			// Never zero: a null or empty comment list still yields one row for the placeholder,
			// e.g. null gives 1 and three comments give 3.
			rows = ((commentList == null || commentList.size() == 0) ? 1 : commentList.size());
		}
		return rows;
	}

	@Override
	protected int getSections() {
		return 3;
	}

	@Override
	protected View getView(int section, int row, View convertView, ViewGroup parent) {
		View view = null;
		
		if (section == 0) {
			ReceivedGiftRowView record = ReceivedGiftRowView.class.cast(convertView);
			if (record == null) {
				record = new ReceivedGiftRowView(context);
			}
			view = record;
			
			record.setWithReceivedGiftItem((ReceivedGiftItem)receivedGifts.get(row));
		} else if (section == 1) {
			PartRequestRowView prrv = PartRequestRowView.class.cast(convertView);
			if (prrv == null) {
				prrv = new PartRequestRowView(context);
			}
			view = prrv;
			prrv.setWithRequestItem((StormHashMap)partRequests.get(row));
		} else {
			NewsFeedRowView nfrv = NewsFeedRowView.class.cast(convertView);
			if (nfrv == null) {
				nfrv = new NewsFeedRowView(context);
			}
			view = nfrv;
			 
			// Placeholder rows pass an empty profile id, which hides the name and arrow in
			// NewsFeedRowView.
			if (!loaded) {
				nfrv.setUp("", "", "", "Loading...", "", 0);
			} else if (commentList == null || commentList.size() == 0) {
				nfrv.setUp("", "", "", "No news yet.", "", 0);
			} else {
				StormHashMap comment = (StormHashMap)commentList.get(row);
				nfrv.setUp(
						profileId,
						comment.getName("fromName"),
						comment.getString("fromId"),
						comment.getString("content"),
						comment.getString("storyId"),
						comment.getInt("createdTime"));
			}
		}
		return view;
	}
}
