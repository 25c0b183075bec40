/*
 * Dialog describing a crate. The constructor inflates the layout and wires the close button to
 * dismiss; init sets the title to the crate item's name and the description to a fixed string.
 * getView builds and fills one in a single call.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;

public class CrateInfoView extends DialogView {
	protected TextView titleLabel;
	protected TextView descriptionLabel;

	public CrateInfoView(Context context) {
		super(context);
		S8LayoutInflater.getInflater(context).inflate(R.layout.crate_info_view, this, true);
		titleLabel = (TextView) findViewById(R.id.name_label);
		descriptionLabel = (TextView) findViewById(R.id.description_label);
		View closeButton = findViewById(R.id.close_button);
		// A view missing from the layout is skipped rather than failing.
		if (closeButton != null) {
			closeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	public void init(StormHashMap info) {
		Item crate = Item.loadById(info.getInt("crateId"));
		// An unknown crate id leaves the title as the layout has it.
		if (titleLabel != null && crate != null) {
			titleLabel.setText(crate.name);
		}
		if (descriptionLabel != null) {
			descriptionLabel.setText(R.string.crate_info_view_message);
		}
	}

	public static CrateInfoView getView(Context context, StormHashMap info) {
		CrateInfoView view = new CrateInfoView(context);
		view.init(info);
		return view;
	}
}
