package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.NeighborRequestRowViewBase;

/** A pending neighbor request's row: accept or reject it. */
public class NeighborRequestRowView extends NeighborRequestRowViewBase {
	public NeighborRequestRowView(Context context) {
		super(context);
	}
}
