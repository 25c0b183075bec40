/*
 * Table adapter with one section that lists suggested group invites under a FriendRequestHeader.
 * Until setData supplies a list, the section has one row showing a "Loading..." placeholder. After
 * that, each row is a FriendRequestRowViewBase set up from the invite map at its position.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class FriendListViewAdapter extends TableViewAdapter {
	private Context context;
	private FriendListView friendListView;
	private ArrayList<Object> suggestedGroupInvites;

	public FriendListViewAdapter(Context context, FriendListView friendListView) {
		this.context = context;
		this.friendListView = friendListView;
	}

	public void setData(ArrayList<Object> suggestedGroupInvites) {
		this.suggestedGroupInvites = suggestedGroupInvites;
	}

	protected int getSections() {
		return 1;
	}

	protected int getRows(int section) {
		// A null list gives one row for the placeholder; an empty list gives no rows.
		return suggestedGroupInvites == null ? 1 : suggestedGroupInvites.size();
	}

	protected boolean showHeaderForEmptySection(int section) {
		// Section 0 shows its header even when it has no rows.
		return section == 0;
	}

	protected View getHeader(int section, View view, ViewGroup viewGroup) {
		// The header is reused when possible and refreshed on every call.
		FriendRequestHeader header = view instanceof FriendRequestHeader ? (FriendRequestHeader) view : new FriendRequestHeader(context);
		header.refresh();
		return header;
	}

	protected View getView(int section, int row, View view, ViewGroup viewGroup) {
		if (suggestedGroupInvites == null) {
			EmptyRowView emptyRowView = view instanceof EmptyRowView ? (EmptyRowView) view : new EmptyRowView(context);
			emptyRowView.setMessage("Loading...");
			return emptyRowView;
		}
		FriendRequestRowViewBase rowView = view instanceof FriendRequestRowViewBase ? (FriendRequestRowViewBase) view : new FriendRequestRowViewBase(context);
		// Each entry is cast to StormHashMap, so any other type throws ClassCastException here.
		rowView.setup((StormHashMap) suggestedGroupInvites.get(row));
		return rowView;
	}
}
