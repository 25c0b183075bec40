/*
 * Item modify view that wires the layout's sell button, when the layout has one, so that a click
 * asks the game activity to sell the view's current cell.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.view.ItemModifyViewBase;

public class ItemModifyView extends ItemModifyViewBase {
	public ItemModifyView(Context context) {
		super(context);

		View sellButton = findViewById(R.id.sell_button);
		if (sellButton != null) {
			sellButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Clicks made while no cell is set are ignored.
					if (cell != null) {
						CallCenter.getGameActivity().sellCell(cell);
					}
				}
			});
		}
	}
}
