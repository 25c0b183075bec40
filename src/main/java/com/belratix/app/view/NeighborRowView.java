/*
 * Neighbor row that only forwards its context to NeighborRowViewBase.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.NeighborRowViewBase;

public class NeighborRowView extends NeighborRowViewBase {
	public NeighborRowView(Context context) {
		super(context);
	}
}
