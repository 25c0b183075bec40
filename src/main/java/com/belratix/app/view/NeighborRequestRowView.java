/*
 * Neighbor request row that only forwards its context to NeighborRequestRowViewBase.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.NeighborRequestRowViewBase;

public class NeighborRequestRowView extends NeighborRequestRowViewBase {
	public NeighborRequestRowView(Context context) {
		super(context);
	}
}
