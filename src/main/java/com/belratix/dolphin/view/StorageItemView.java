/*
 * Shows one stored item as a fixed-size tile. The constructor inflates the layout, scales the tile
 * to screen density, finds the child views and wires the button. setup takes a UserItem, loads its
 * catalog Item by id, then fills in the name, quantity, gift tag, thumbnail, build marker and
 * energy text, and shrinks the name font to fit. A tap passes the item's id to the current
 * activity, but only when that activity is a StorageActivity. The item field is assigned only
 * inside setup, so the click handler relies on setup having run first.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class StorageItemView extends RelativeLayout implements Setupable
{
	/**
	 * Tile size in density-independent units; the constructor multiplies both by display density,
	 * so density 2.0 gives a 280x240 pixel tile.
	 */
	public static final float ITEM_WIDTH = 140f;
	public static final float ITEM_HEIGHT = 120f;

    // Elements
    protected S8ImageButton itemButton;

    protected S8ImageView itemImageView;
    protected TextView itemNameLabel;
    protected View giftTagView;
    protected TextView giftTagLabel;
    protected TextView quantityLabel;
    protected ImageView buildImageView;
    protected TextView energyLabel;
    /**
     * Catalog entry resolved in setup from the UserItem's itemId; the click handler reads its id.
     */
    protected Item item;

    /**
     * Resolved by name at runtime and overridable; views the layout may lack (gift label, image
     * view, build image, energy label) are null-checked in setup.
     */
    public int getLayout() {   	
    	return ResourceHelper.getLayout("storage_item_view");
    }
    
    public StorageItemView(Context context) 
    {
        super(context);

        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        // attachToRoot true adds the inflated children directly under this RelativeLayout, so
        // findViewById below searches them.
        inflater.inflate(getLayout(), this, true);
        
        final float scale = getResources().getDisplayMetrics().density;
        // The int cast truncates, so density 1.5 gives 210x180 pixels.
        setLayoutParams(new RelativeLayout.LayoutParams((int)(ITEM_WIDTH*scale),(int)(ITEM_HEIGHT*scale)));
        
        this.itemButton = (S8ImageButton) findViewById(R.id.item_button);

        // Delegating to a protected method lets subclasses change click handling without touching
        // the listener.
        this.itemButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View sender) {
                    StorageItemView.this.itemButtonClicked(sender);
                }
            });
        
        this.itemImageView = (S8ImageView) findViewById(ResourceHelper.getId("item_image_view"));
        this.itemNameLabel = (TextView) findViewById(ResourceHelper.getId("item_name_label"));

        this.giftTagView = findViewById(ResourceHelper.getId("gift_tag_view"));
        this.giftTagLabel = (TextView) findViewById(ResourceHelper.getId("gift_tag_label"));
        this.quantityLabel = (TextView) findViewById(ResourceHelper.getId("quantity_label"));
        this.buildImageView  = (ImageView) findViewById(ResourceHelper.getId("build_image_view"));
        
        // The energy label exists only in some layouts
        try
        {
        	// Reflection on the generated R.id class; if no such field exists, getField throws and
        	// the catch leaves energyLabel null, which setup treats as "no energy text".
        	int energyLabelId = R.id.class.getField("energy_label").getInt(null);
        	this.energyLabel = (TextView) findViewById(energyLabelId);
        }
        catch(Exception e)
        {
        	this.energyLabel = null;
        }
    }

    @Override
    public void setup(Object object)
    {
        // Any other argument, including null, is ignored and the view keeps its previous contents.
        if (object instanceof UserItem)
        {
            UserItem userItem = (UserItem) object;
            
            int itemId = userItem.itemId;

            // When the lookup yields null, nothing below runs and every label keeps its old text.
            this.item =  Item.loadById(itemId);
            
            if (this.item != null)
            {
                this.itemNameLabel.setText(this.item.name);
                if (this.giftTagLabel != null)
                {
                	this.giftTagLabel.setText(userItem.giftName);
                }
                // A count of 3 shows "x3".
                this.quantityLabel.setText("x" +  userItem.count);
                // Shown only for a non-null, non-empty giftName; INVISIBLE keeps the tag's layout
                // space so the tile does not reflow.
                this.giftTagView.setVisibility((userItem.giftName != null && userItem.giftName.length() != 0) ? View.VISIBLE : View.INVISIBLE);
    
                this.itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(this.item.imagePath));

                if (this.itemImageView != null)
                {
	                this.itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(this.item.imagePath));
                }
                
                if (this.buildImageView != null)
                {
                	// Reset before the check so a view set up again for a non-constructable item
                	// hides the marker.
                	buildImageView.setVisibility(View.INVISIBLE);
                	if (item.isConstructablePart()){                		
                		buildImageView.setVisibility(View.VISIBLE);                		
                	}	                	
                }
                
                if (this.energyLabel != null) {                	
                	// Energy 5 shows "+5 Energy"; a refill item with energy 0 hides the label.
                	if (item.isEnergyRefill() && item.energy != 0) {
                		int energy = item.energy;                		
                		energyLabel.setVisibility(View.VISIBLE);	                	                    
                		energyLabel.setText("+" + energy + " Energy");                		
                	} else {
                		energyLabel.setVisibility(View.INVISIBLE);
                	}
                }
                
                // Shrink the name font until it fits the label width
                final float scale = getResources().getDisplayMetrics().density;
                // The loop starts at size 14 and compares the measured name width times density
                // against 120; each pass that is too wide lowers the size by one.
                int fontSize = 14;
                float maxTextLength = 120f;
                {
                	Paint paint = new Paint();
                	do
                	{
                		paint.setTextSize(fontSize);
                		float length = scale * paint.measureText(this.item.name);
                		
                		// The floor of 4 ends the loop even when the name is still wider than 120,
                		// so a very long name settles at size 4.
                		if( length > maxTextLength && fontSize > 4)
                		{
                			fontSize--;
                		}
                		else
                		{
                			break;
                		}
                	}while(true);
                }
                // setTextSize(float) is interpreted in scaled pixels.
                this.itemNameLabel.setTextSize(fontSize);
            }
        }
    }

    protected void itemButtonClicked(View sender) {
        // Outside a StorageActivity the tap is ignored.
        if (AppBase.instance().currentActivity() instanceof StorageActivity)
        {
            ((StorageActivity) AppBase.instance().currentActivity()).itemSelected(this.item.id);
        }
    }
}
