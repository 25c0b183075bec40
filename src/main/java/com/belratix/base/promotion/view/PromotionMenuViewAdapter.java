/*
 * List adapter over the menu's promotion ads, which are given through setupData(); with no list
 * set it reports zero rows. getView reuses a PromotionMenuItemView when one is passed in, points
 * its action delegate at the menu view and fills it from the ad at that position.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belratix.base.promotion.model.PromotionAdMenuItem;

import java.util.List;

class PromotionMenuViewAdapter extends BaseAdapter {
	private Context context;
	private PromotionMenuView menuView;
	private List<PromotionAdMenuItem> ads;

	PromotionMenuViewAdapter(Context context, PromotionMenuView menuView) {
		this.context = context;
		this.menuView = menuView;
	}

	public void setupData(List<PromotionAdMenuItem> ads) {
		this.ads = ads;
	}

	public int getCount() {
		return ads == null ? 0 : ads.size();
	}

	public Object getItem(int position) {
		// getItem and getView expect setupData to have run; only getCount checks for a null list.
		return ads.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Any other kind of convertView is ignored and a new row view is made.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		PromotionMenuItemView itemView = convertView instanceof PromotionMenuItemView ?
				(PromotionMenuItemView) convertView : new PromotionMenuItemView(context);
		itemView.actionDelegate = menuView;
		itemView.setup(ads.get(position));
		return itemView;
	}
}
