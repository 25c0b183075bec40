/*
 * Follow-up dialog that shows one item's name and thumbnail; the mastery dialog opens it when a
 * rank grants that item. The constructor inflates the layout, binds the two views, wires the okay
 * button to dismiss and then fills both views from the item id.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class ItemMasteryItemDialogView extends DialogView {
	protected TextView itemNameLabel;
    protected S8ImageView itemImageView;

    public ItemMasteryItemDialogView(Context context, int itemId) {
        super(context);

        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        li.inflate(ResourceHelper.getLayout("item_mastery_item_dialog_view"), this, true);

        itemNameLabel = (TextView) findViewById(ResourceHelper.getId("item_name_label"));
        itemImageView = (S8ImageView) findViewById(ResourceHelper.getId("item_image_view"));

        // Okay Button
        View okayButtonView = findViewById(R.id.okay_button);
        okayButtonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {                	
        			dismiss();
                }
            });

        // Runs after the views are bound, because init writes into them.
        init(itemId);
    }

    /**
     * An id that doesn't load leaves the name and image as the layout defines them, and the dialog
     * still opens.
     */
    void init(int itemId) {
        Item item = Item.loadById(itemId);
        if (item != null) {
        	itemNameLabel.setText(item.name);
        	itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
        }
    }
}
