/*
 * Shows a factory product as a market tile. It runs MarketItemView's setup first and then
 * overwrites quantity, income, experience, cost and thumbnail from the item. Every label inherited
 * from the superclass except itemButton is null-checked before use, while quantityLabel is looked
 * up here.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class FactoryItemView extends MarketItemView {
    protected TextView quantityLabel;

    public FactoryItemView(Context context) {
        super(context);
        quantityLabel = (TextView)findViewById(R.id.quantity_label);
    }
    
    @Override
    protected int getLayout() {
        return R.layout.factory_item_view;
    }
    
    @Override
    public void setup(Object targetObject) {
        // The superclass fills the item field and the shared labels first; everything below only
        // overwrites them, and nothing happens when item is null.
        super.setup(targetObject);

        if (item != null) {
            // With a quantity of zero, the quantity and income labels keep what the superclass
            // set. The cast applies to the multiplier alone and the product is computed as a long,
            // so a multiplier of 2 with income 150 shows "+300".
            if (item.quantity > 0) {
                quantityLabel.setText("x" + StringUtil.stringWithAmount(item.quantity));
                if (incomeLabel != null) {
                    incomeLabel.setText("+" + StringUtil.stringWithAmount((long)UserItemMastery.incomeMultiplier(item.id) * item.income));
                }
            }
            
            if (experienceLabel != null) {
                // Placement and harvest experience are summed, so 5 and 10 show "+15 XP". A zero
                // total uses INVISIBLE, which keeps the label's layout space.
                if ((item.experience + item.harvestExperience) > 0) {
                    experienceLabel.setVisibility(View.VISIBLE);
                    experienceLabel.setText("+" + StringUtil.stringWithAmount(item.experience + item.harvestExperience) + " XP");
                } else {
                    experienceLabel.setVisibility(View.INVISIBLE);
                }
            }
            
            // Any positive favor cost prices the tile in gems with favorCost. Otherwise it shows
            // coins with cost, even when cost is zero.
            if (item.favorCost > 0) {
                if (costImage != null) {
                    S8Bitmap.setImageResource(costImage, R.drawable.factory_item_gems);
                }
                if (costLabel != null) {
                    costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
                }
            } else {
                if (costImage != null) {
                    S8Bitmap.setImageResource(costImage, R.drawable.factory_item_coins);
                }
                if (costLabel != null) {
                    costLabel.setText(StringUtil.stringWithAmount(item.cost));
                }
            }
            itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
        }
    }

    @Override
    public int getBackgroundImageId() {
        return R.drawable.thumbnail_backgr_cookfront;
    }
}
