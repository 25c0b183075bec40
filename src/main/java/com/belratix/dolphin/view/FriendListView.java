/*
 * Lists suggested group invites through a custom adapter, reading them from the shared game
 * context. On refresh it uses the cached list when the context's key check passes. When the check
 * fails, it requests fresh group data from the server, clears the list meanwhile, and repopulates
 * the adapter when the asynchronous callback arrives.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;

import java.util.ArrayList;

public class FriendListView extends FrameLayout implements Refreshable {
	ListView friendsListTable;
	boolean editing;
	ArrayList<Object> suggestedGroupInvites;

	public FriendListView(Context context) {
		super(context);
		this.init();
	}

	void init() {
		System.gc();
		S8LayoutInflater.getInflater(this.getContext()).inflate(R.layout.neighbor_list_view, this, true);
		friendsListTable = (ListView)this.findViewById(R.id.neighbors_list_table);
		friendsListTable.setAdapter(new FriendListViewAdapter(this.getContext(), this));
	}

	FriendListViewAdapter getAdapter() {
		return (FriendListViewAdapter)friendsListTable.getAdapter();
	}

	/**
	 * A null shared list is replaced by an empty one, so this path always hands the adapter a
	 * non-null list.
	 */
	void fetchGroupData() {
		suggestedGroupInvites = GameContext.instance().suggestedGroupInvites;
		if (suggestedGroupInvites == null) {
			suggestedGroupInvites = new ArrayList<Object>();
		}
	}

	void didReceiveGroupInfo(StormHashMap info) {
		this.fetchGroupData();
		getAdapter().setData(suggestedGroupInvites);
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void refresh() {
		if (GameContext.instance().isKeyValid("groupMarker", 30) == false) {
			StormApi.instance().getGroupData(new StormApiRequestDelegate() {
				@Override
				public void apiCalledWithResult(StormHashMap result) {
					FriendListView.this.didReceiveGroupInfo(result);
				}
			});
			// The adapter is handed null here and gets the fetched list only when
			// didReceiveGroupInfo runs from the callback.
			suggestedGroupInvites = null;
		} else {
			this.fetchGroupData();
		}

		getAdapter().setData(suggestedGroupInvites);
		getAdapter().notifyDataSetChanged();
	}

	public void reloadData() {
		this.getAdapter().notifyDataSetChanged();
	}
}
