/*
 * A clickable header that inflates its layout into itself and uses its edit button to toggle the
 * paired list view's editing mode, flipping the flag, reloading the list, then updating the button
 * image.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;

public class NeighborListHeader extends RelativeLayout {
	NeighborListView listView;
	ImageButton editButton;
	
	public NeighborListHeader(Context context, NeighborListView listView) {
		super(context);
		// The list view must be stored before init runs, because refresh reads its editing flag
		// during construction.
		this.listView = listView;
		this.init();
		this.setClickable(true);
	}

	void init() {
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(R.layout.neighbor_list_header, this, true);
		
		this.editButton = (ImageButton)findViewById(R.id.edit_button);

		this.editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NeighborListHeader.this.editClicked(v);
			}
		});
		
		// Matches the button image to whatever editing state the list already has.
		this.refresh();
	}
	
	void refresh() {
		if (this.listView.getEditing()) {
			// While editing, the button shows the done image; otherwise it shows the edit image.
			S8Bitmap.setBackgroundResource(this.editButton, ResourceHelper.getDrawable("done_btn"));
		} else {
			S8Bitmap.setBackgroundResource(this.editButton, ResourceHelper.getDrawable("edit_btn")); 
		}
	}
	
	void editClicked(View button) {
		this.listView.setEditing(!this.listView.getEditing());
		this.listView.reloadData();
		// Runs after the flag flips, so the image reflects the new state.
		this.refresh();
	}
}
