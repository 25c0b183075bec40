package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.NeighborRowViewBase;

/** A neighbor's row in the neighbor list: visit, gift, remove. */
public class NeighborRowView extends NeighborRowViewBase {
	public NeighborRowView(Context context) {
		super(context);
	}
}
