/*
 * Market item view that inflates the crate_item_view layout instead of its parent's.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;

public class CrateItemView extends MarketItemView {
	public CrateItemView(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.crate_item_view;
	}
}
