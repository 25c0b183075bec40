/*
 * Shows one food gift in the gift picker. After the inherited setup, it sizes the item button's
 * padding by item kind and fills the quantity from the shared gift map. For two app variants it
 * also sets a singular or plural unit label, and it forwards taps to the hosting gift activity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GiftItem;

import java.util.HashMap;

public class FoodGiftItemView extends FactoryItemView {
	public TextView unitLabel;

	public FoodGiftItemView(Context context) {
		super(context);
		this.unitLabel = (TextView)this.findViewById(ResourceHelper.getId("unit_label"));
	}
	
	@Override
	protected int getLayout() {
		return R.layout.food_gift_item_view;
	}
	
	@Override
	public void setup(Object object) {
		super.setup(object);
		if (this.item != null) {
			// Padding is given in dp and converted to pixels with +0.5 rounding; at density 1.5,
			// 40 dp gives (int)60.5 = 60 px and 66 dp gives 99 px.
			float scale = getResources().getDisplayMetrics().density;
			int topPadding = 0, bottomPadding = 0;
			
			if (this.item.isConstructablePart() || this.item.isDisplay()) {
				topPadding = (int) (40 * scale + 0.5f);
				bottomPadding = (int) (66 * scale + 0.5f);
			}
			else {
				topPadding = (int) (16 * scale + 0.5f);
				bottomPadding = (int) (56 * scale + 0.5f);
			}
			
			itemButton.setPadding(0, topPadding, 0, bottomPadding);
		
			HashMap<String, GiftItem> giftItems = GameContext.instance().giftItems;
			if (giftItems != null) {
				// Gift entries are keyed by the item id as a string.
				GiftItem gi = giftItems.get(String.valueOf(this.item.id));
				this.quantityLabel.setText(String.valueOf(gi.quantity));
				if (unitLabel != null && (AppBase.RESTAURANT_STORY() || AppBase.BAKERY_STORY())) {
					//Add plate units to label
					if (this.item.isConstructablePart() || this.item.isDisplay()) {
						// Only a quantity above 1 gets the plural, so 0 and 1 both read singular.
						unitLabel.setText(gi.quantity >1? "Pieces" : "Piece");
					}
					else {
						unitLabel.setText(gi.quantity >1? "Plates" : "Plate");
					}
					
				}
			}
		}
	}
	
	@Override
	protected void itemButtonPressed(View view) {
		// Taps do nothing unless the view is hosted by the gift activity.
		if (this.getContext() instanceof GiftActivity) {
			GiftActivity activity = (GiftActivity)this.getContext();
			activity.itemSelected(this.item.id);
		}
	}
	
	@Override
	public int getBackgroundImageId() {
		return R.drawable.thumbnail_backgr_gift;
	}
}
