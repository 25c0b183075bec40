/*
 * A RelativeLayout tile that shows one Item's plural name, its thumbnail and how many of it the
 * user has stored. Both constructors inflate the layout and link the child views. setup stores the
 * item and calls refreshState, which looks up the stored count and hands it to setNumberInStorage
 * to update the count badge and the image opacity. refreshState is public, so it can be called
 * again later to resync the count.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class EnsembleItemView extends RelativeLayout implements Setupable {
	protected Item item;
	protected int numberInStorage;

	protected S8ImageButton itemButton;
	protected TextView itemNameLabel;
	public S8ImageView itemImage;
	protected View itemInventoryView;
	protected TextView itemInventoryLabel;
	

	public EnsembleItemView(Context context) {
		super(context);
		initView();
	}
	
	public EnsembleItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	/**
	 * Any input that is not an Item, including null, clears the item so the tile shows a count of
	 * 0; the name label and image are left as they were.
	 */
	public void setup(Object userData) {
		// Set Item
		if (userData instanceof Item) {
			item = (Item)userData;
			itemNameLabel.setText(item.namePlural);
            itemImage.setVisibility(View.VISIBLE);
			itemImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
 		} else {
			item = null;
		}
		
		// Refresh State
		refreshState();
	}
	
	public void playTapSound(View view) {
		AppBase.instance().playTapSound();
	}
	
	public void refreshState() {
		if (item == null) {
			setNumberInStorage(0);
			return;
		}
		// Get Number in User's Storage
        UserItem ui = GameContext.instance().storedItems().get(Integer.toString(item.getUnrotatedItemId()));
        if (ui != null) {
			setNumberInStorage(ui.count);
        } else {
			setNumberInStorage(0);
        }
	}
	
	protected void setNumberInStorage(int num) {
		numberInStorage = num;
		itemInventoryLabel.setText("x" + numberInStorage);
		
		// Only zero hides the badge and dims the image to alpha 63 of 255, about a quarter
		// opacity; a count of 3 shows "x3" at full opacity.
		if (numberInStorage == 0) {
			itemInventoryView.setVisibility(View.INVISIBLE);
			itemInventoryLabel.setVisibility(View.INVISIBLE);
			itemImage.setAlpha(63);
		} else {
			itemInventoryView.setVisibility(View.VISIBLE);
			itemInventoryLabel.setVisibility(View.VISIBLE);
			itemImage.setAlpha(255);
		}
	}
	
	// Linking and Initialization Accessors
	protected void initView() {
		LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
		// With attachToRoot true the inflated children join this layout directly, so the
		// findViewById calls below can find them.
		inflater.inflate(getLayout(), this, true);
		
		// Links
		itemButton = (S8ImageButton)findViewById(R.id.item_button);
		itemNameLabel = (TextView)findViewById(R.id.item_name_label);
		itemImage = (S8ImageView)findViewById(R.id.item_image);
		itemInventoryView = findViewById(R.id.item_inventory_view);
		itemInventoryLabel = (TextView)findViewById(R.id.item_inventory_label);
		
		// Color 0 is fully transparent.
		setBackgroundColor(0);
	}
	
	/**
	 * Subclasses may override this to use another layout, but it must contain the same ids and
	 * view types, because initView casts each view it finds.
	 */
	public int getLayout(){
		return ResourceHelper.getLayout("ensemble_item_view");
	}
}
