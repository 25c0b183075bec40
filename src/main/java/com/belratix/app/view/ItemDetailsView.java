package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.ItemDetailsViewBase;

/** The restaurant's label over the selected cell: its name and progress. */
public class ItemDetailsView extends ItemDetailsViewBase {
	public ItemDetailsView(Context context) {
		super(context);
	}
}
