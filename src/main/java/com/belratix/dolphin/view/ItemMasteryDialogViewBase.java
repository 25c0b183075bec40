/*
 * Dialog for reaching a new mastery rank on an item, listing the rank, any recurring coin bonus, a
 * coin or favor-point reward, experience, and a four-icon rating. The constructor inflates the
 * layout, binds the views, wires the okay button to dismiss, then fills everything through init.
 * On dismiss, a mastery that grants a reward item opens a second dialog for that item as an
 * overlay. The static updateMasteryRatingIcons overloads take the four icon views as arguments and
 * set their images from a level.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class ItemMasteryDialogViewBase extends DialogView {
	protected TextView itemNameLabel;
	protected TextView firstMessageLabel;
	protected TextView secondMessageLabel;
	protected TextView thirdMessageLabel;
    protected S8ImageView itemImageView;
	protected ImageView level1MasteryImageView;
	protected ImageView level2MasteryImageView;
	protected ImageView level3MasteryImageView;
	protected ImageView level4MasteryImageView;
	protected ImageView coinsImageView;
	protected ImageView gemsImageView;
	protected ImageView experienceImageView;
	protected View coinsView;
	protected View gemsView;
	protected View experienceView;
    protected TextView coinsLabel;
    protected TextView gemsLabel;
    protected TextView experienceLabel;

    /**
     * Kept so dismiss can check for a reward item.
     */
    protected ItemMastery itemMastery;

    public ItemMasteryDialogViewBase(Context context, UserItemMastery userItemMastery, ItemMastery itemMastery) {
        super(context);

        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        li.inflate(ResourceHelper.getLayout("item_mastery_dialog_view"), this, true);

        itemNameLabel = (TextView) findViewById(ResourceHelper.getId("item_name_label"));
        firstMessageLabel = (TextView) findViewById(ResourceHelper.getId("first_message_label"));
        secondMessageLabel = (TextView) findViewById(ResourceHelper.getId("second_message_label"));
        thirdMessageLabel = (TextView) findViewById(ResourceHelper.getId("third_message_label"));
        itemImageView = (S8ImageView) findViewById(ResourceHelper.getId("item_image_view"));
        level1MasteryImageView = (ImageView) findViewById(ResourceHelper.getId("level1_mastery_image_view"));
        level2MasteryImageView = (ImageView) findViewById(ResourceHelper.getId("level2_mastery_image_view"));
        level3MasteryImageView = (ImageView) findViewById(ResourceHelper.getId("level3_mastery_image_view"));
        level4MasteryImageView = (ImageView) findViewById(ResourceHelper.getId("level4_mastery_image_view"));
        coinsView = findViewById(R.id.coins_view);
        gemsView = findViewById(R.id.gems_view);
        experienceView = findViewById(R.id.experience_view);
        coinsLabel = (TextView) findViewById(R.id.coins_label);
        gemsLabel = (TextView) findViewById(R.id.gems_label);
        experienceLabel = (TextView) findViewById(R.id.experience_label);

        // Okay Button
        View okayButtonView = findViewById(R.id.okay_button);
        // The okay button goes through dismiss, so the reward-item follow-up runs from here too.
        okayButtonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {                	
        			dismiss();
                }
            });

        // Must run after every view is bound, since init writes into them.
        init(userItemMastery, itemMastery);
    }

	/**
	 * Builds both icon names from a size prefix, so "large_" gives leaf_mastery_large_active.png
	 * and leaf_mastery_large_inactive.png, then passes them to the name-based overload.
	 */
	public static void updateMasteryRatingIcons(
			int level,
			ImageView level1ImageView,
			ImageView level2ImageView,
			ImageView level3ImageView,
			ImageView level4ImageView,
			String imageType)
	{
		String activeImageName = String.format("leaf_mastery_%sactive.png", imageType);
		String inactiveImageName = String.format("leaf_mastery_%sinactive.png", imageType);
		updateMasteryRatingIcons(level, level1ImageView, level2ImageView, level3ImageView, level4ImageView, activeImageName, inactiveImageName);
	}
	
	/**
	 * Sets the first level icons to the active image and the rest to the inactive one, capped at
	 * four. Level 2 lights icons 1 and 2, any level above 3 lights all four, and zero or a
	 * negative level lights none. Each name is resolved to a resource id on every call.
	 */
	@SuppressWarnings("deprecation")
	public static void updateMasteryRatingIcons(
			int level,
			ImageView level1ImageView,
			ImageView level2ImageView,
			ImageView level3ImageView,
			ImageView level4ImageView,
			String activeImageName,
			String inactiveImageName)
	{
        final String ITEM_MASTERY_MASTERED_ICON = activeImageName;
        final String ITEM_MASTERY_NOT_YET_MASTERED_ICON = inactiveImageName;
        
		if (level > 3)
		{
			S8Bitmap.setImageResource(level1ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
			S8Bitmap.setImageResource(level2ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
			S8Bitmap.setImageResource(level3ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
			S8Bitmap.setImageResource(level4ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
		}
		else if (level > 2)
		{
			S8Bitmap.setImageResource(level1ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
			S8Bitmap.setImageResource(level2ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
			S8Bitmap.setImageResource(level3ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
			S8Bitmap.setImageResource(level4ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
		}
		else if (level > 1)
		{
			S8Bitmap.setImageResource(level1ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
			S8Bitmap.setImageResource(level2ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
			S8Bitmap.setImageResource(level3ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
			S8Bitmap.setImageResource(level4ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
		}
		else if (level > 0)
		{
			S8Bitmap.setImageResource(level1ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
			S8Bitmap.setImageResource(level2ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
			S8Bitmap.setImageResource(level3ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
			S8Bitmap.setImageResource(level4ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
		}
		else
		{
			S8Bitmap.setImageResource(level1ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
			S8Bitmap.setImageResource(level2ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
			S8Bitmap.setImageResource(level3ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
			S8Bitmap.setImageResource(level4ImageView,ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
		}
	}

    /**
     * The labels are filled only when both mastery records are non-null and the item id loads;
     * otherwise the views keep their layout defaults, but itemMastery is still stored for dismiss.
     */
    void init(UserItemMastery userItemMastery, ItemMastery itemMastery) {
    	this.itemMastery = itemMastery;

    	if (userItemMastery != null && itemMastery != null) {
	        Item item = Item.loadById(userItemMastery.itemId);
	        if (item != null) {
	        	// The rank text joins the user's mastery level and the item name: level 2 of an
	        	// item named Corn reads "Rank 2 of Corn".
	        	firstMessageLabel.setText("Rank " + userItemMastery.masteryLevel + " of " + item.name);
	        	secondMessageLabel.setText("You've Earned:");
	        	// The recurring-bonus line is cleared when the percent is zero or below, so no old
	        	// text remains.
	        	if (itemMastery.rewardRecurringPercent > 0) {
	        		thirdMessageLabel.setText(getContext().getString(R.string.item_mastery_more_coins, itemMastery.rewardRecurringPercent, item.name));
	        	} else {
	        		thirdMessageLabel.setText("");
	        	}
	        	itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
	            if (itemImageView.getDrawable() != null) itemImageView.getDrawable().mutate(); // keep later changes off the shared drawable state
	            
	            // Favor points take priority over cash: when any are granted the coin box is
	            // hidden and the cash amount is not written. The singular unit is used for exactly
	            // one point, since this branch already needs more than zero.
	            if (itemMastery.rewardFavorPoints > 0) {
	            	coinsView.setVisibility(View.INVISIBLE);
	            	gemsView.setVisibility(View.VISIBLE);
	            	gemsLabel.setText(String.format("+%d %s", itemMastery.rewardFavorPoints,
	            			(itemMastery.rewardFavorPoints <= 1) ? getContext().getString(R.string.favor_point) : getContext().getString(R.string.favor_points)));
	            } else {
	            	// With no favor points the coin box shows the cash reward formatted by
	            	// stringWithAmount, even when that amount is zero.
	            	coinsView.setVisibility(View.VISIBLE);
	            	gemsView.setVisibility(View.INVISIBLE);
	            	coinsLabel.setText("+" + StringUtil.stringWithAmount(itemMastery.rewardCash));
	            }
	            // The "large_" prefix selects the large variant of the rating icons.
	            updateMasteryRatingIcons(userItemMastery.masteryLevel, level1MasteryImageView, level2MasteryImageView, level3MasteryImageView, level4MasteryImageView, "large_");
	            experienceLabel.setText("+" + itemMastery.rewardExperience + " XP");
	        }
    	}
    }

	/**
	 * The base dismissal runs first; then a non-zero rewardItemId opens ItemMasteryItemDialogView
	 * for that item, so the two dialogs appear one after the other.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		
        if (itemMastery != null && itemMastery.rewardItemId != 0) {
	        ItemMasteryItemDialogView itemMasteryItemDialogView = new ItemMasteryItemDialogView(getContext(), itemMastery.rewardItemId);
	        ViewUtil.showOverlay(itemMasteryItemDialogView);
        }
	}
}
