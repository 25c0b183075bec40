package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;

public class GiftItemView extends FoodGiftItemView {
	public GiftItemView(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.gift_item_view;
	}
}
