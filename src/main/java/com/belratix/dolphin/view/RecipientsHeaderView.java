/*
 * Shows an item's thumbnail above a two-line caption that is worded either as a request to friends
 * or as an offer to send, depending on a flag. The constructor inflates the layout and caches the
 * image and the two labels. setWithItemId looks up the item, then fills both the caption and the
 * image, while setHeaderWithItemName sets only the text.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class RecipientsHeaderView extends RelativeLayout {
    protected S8ImageView itemImageView;
	protected TextView labelHeaderLine1;
	protected TextView labelHeaderLine2;
    
    public RecipientsHeaderView(Context context) {
		super(context);
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		// Attaching to this view makes the inflated children its own, so the findViewById calls
		// below can find them.
		inflater.inflate(R.layout.recipients_header_view, this, true);
		
		itemImageView =  (S8ImageView)this.findViewById(R.id.item_image_view);
		labelHeaderLine1 =  (TextView)this.findViewById(ResourceHelper.getId("label_header_line_1"));
		labelHeaderLine2 =  (TextView)this.findViewById(ResourceHelper.getId("label_header_line_2"));
		
		this.setClickable(true);
	}

    public void setHeaderWithItemName(String name, boolean requestFromNeighbors)
    {
    	// With name "Hammer", true gives "You need Hammer." / "Ask your friends!" and false gives
    	// "Send Hammer" / "to your friends!".
    	if(requestFromNeighbors == true)
    	{
    		labelHeaderLine1.setText("You need " + name + ".");
    		labelHeaderLine2.setText("Ask your friends!");
    	}
    	else
    	{
    		labelHeaderLine1.setText("Send " + name);
    		labelHeaderLine2.setText("to your friends!");
    	}
    }
    
    public void setWithItemId(int itemId, boolean requestFromNeighbors)
    {
		Item item = Item.loadById(itemId);

		// If no item matches the id, the header keeps whatever text and image it already had.
		if(item != null)
		{
			this.setHeaderWithItemName(item.name, requestFromNeighbors);

			String imageUrl = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath);
			itemImageView.setImageUrl(imageUrl); 
			
		}
    }
    
    /**
     * With no flag given, the send wording is used.
     */
    public void setWithItemId(int itemId)
    {
    	this.setWithItemId(itemId,false);
    }
    
}
