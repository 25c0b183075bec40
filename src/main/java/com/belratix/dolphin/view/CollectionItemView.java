/*
 * Ensemble item view that differs only in inflating the collection_item_view layout; both
 * constructors defer to EnsembleItemView.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belratix.app.R;

public class CollectionItemView extends EnsembleItemView {
	public CollectionItemView(Context context) {
		super(context);
	}

	public CollectionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getLayout() {
		return R.layout.collection_item_view;
	}
}
