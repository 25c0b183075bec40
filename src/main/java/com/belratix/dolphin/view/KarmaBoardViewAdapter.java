package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belratix.base.StormHashMap;
import com.belratix.base.promotion.model.PromotionAdSocialRow;
import com.belratix.base.promotion.view.PromotionAdSocialRowViewBase;

import java.util.ArrayList;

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
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return karmaList == null ? 0 : karmaList.get(position) instanceof PromotionAdSocialRow ? 2 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (karmaList == null) {
			EmptyRowView emptyRowView = convertView instanceof EmptyRowView ? (EmptyRowView) convertView : new EmptyRowView(context);
			emptyRowView.setMessage("Loading...");
			return emptyRowView;
		}
		if (karmaList.get(position) instanceof PromotionAdSocialRow) {
			PromotionAdSocialRowViewBase adView = convertView instanceof PromotionAdSocialRowViewBase ? (PromotionAdSocialRowViewBase) convertView : new PromotionAdSocialRowViewBase(context) {
				// a player's row lends the ad row its layout
				private KarmaRowViewBase modelRow;

				@Override
				public SocialModelRowProtocol modelRow() {
					if (modelRow == null) {
						modelRow = new KarmaRowViewBase(getContext());
					}
					return modelRow;
				}
			};
			adView.setupWithObject((PromotionAdSocialRow) karmaList.get(position));
			return adView;
		}
		KarmaRowViewBase rowView = convertView instanceof KarmaRowViewBase ? (KarmaRowViewBase) convertView : new KarmaRowViewBase(context);
		rowView.setWithKarmaItem((StormHashMap) karmaList.get(position));
		return rowView;
	}
}
