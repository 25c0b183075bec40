package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;

/** A crate in the market (an item of reward type 5): bought like an item, shown in its own frame. */
public class CrateItemView extends MarketItemView {
	public CrateItemView(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.crate_item_view;
	}
}
