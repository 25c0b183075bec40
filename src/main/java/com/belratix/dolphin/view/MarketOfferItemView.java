package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;

public class MarketOfferItemView extends MarketItemView {
	public MarketOfferItemView(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.market_offer_item_view;
	}
}
