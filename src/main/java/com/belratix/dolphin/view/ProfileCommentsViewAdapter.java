package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class ProfileCommentsViewAdapter extends TableViewAdapter {
	private Context context;
	private String profileId;
	private ArrayList<StormHashMap> commentList;

	public ProfileCommentsViewAdapter(Context context, String profileId) {
		this.context = context;
		this.profileId = profileId;
	}

	public void setcommentList(ArrayList<StormHashMap> commentList) {
		this.commentList = commentList;
	}

	protected int getSections() {
		return 1;
	}

	protected int getRows(int section) {
		return commentList == null ? 1 : commentList.size();
	}

	protected boolean showHeaderForEmptySection(int section) {
		return section == 0;
	}

	protected View getHeader(int section, View view, ViewGroup viewGroup) {
		return view instanceof WallCommentHeader ? view : new WallCommentHeader(context, profileId);
	}

	protected View getView(int section, int row, View view, ViewGroup viewGroup) {
		if (commentList == null) {
			EmptyRowView emptyRowView = view instanceof EmptyRowView ? (EmptyRowView) view : new EmptyRowView(context);
			emptyRowView.setMessage("Loading...");
			return emptyRowView;
		}
		WallRowView rowView = view instanceof WallRowView ? (WallRowView) view : new WallRowView(context);
		StormHashMap comment = commentList.get(row);
		String messageId = comment.getString("messageId");
		rowView.setWithProfileId(profileId, comment.getName("name"), comment.getString("fromId"),
				comment.getString("message"), messageId == null ? "-1" : messageId, comment.getInt("createdTime"));
		return rowView;
	}
}
