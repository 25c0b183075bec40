/*
 * Item details view that passes its context straight to ItemDetailsViewBase and adds nothing.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.ItemDetailsViewBase;

public class ItemDetailsView extends ItemDetailsViewBase {
	public ItemDetailsView(Context context) {
		super(context);
	}
}
