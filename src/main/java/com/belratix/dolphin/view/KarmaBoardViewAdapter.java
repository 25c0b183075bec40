package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belratix.base.StormHashMap;

import java.util.ArrayList;

/** The karma board: one KarmaRowViewBase per player, a "Loading..." row while the list is fetched. */
class KarmaBoardViewAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Object> karmaList;

	public KarmaBoardViewAdapter(Context context) {
		this.context = context;
	}

	public void setKarmaList(ArrayList<Object> karmaList) {
		this.karmaList = karmaList;
	}

	public int getCount() {
		return karmaList == null ? 1 : karmaList.size();
	}

	public Object getItem(int position) {
		return karmaList == null ? null : karmaList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return karmaList == null ? 0 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (karmaList == null) {
			EmptyRowView emptyRowView = convertView instanceof EmptyRowView ? (EmptyRowView) convertView : new EmptyRowView(context);
			emptyRowView.setMessage("Loading...");
			return emptyRowView;
		}
		KarmaRowViewBase rowView = convertView instanceof KarmaRowViewBase ? (KarmaRowViewBase) convertView : new KarmaRowViewBase(context);
		rowView.setWithKarmaItem((StormHashMap) karmaList.get(position));
		return rowView;
	}
}
