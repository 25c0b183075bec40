/*
 * Adds a mastery panel to a market item view: four leaf icons and a progress bar toward the next
 * mastery level. The constructor binds the panel's views, mostly looked up by resource name. setup
 * reads the item's mastery tiers and the player's granted mastery from GameContext, sizes the bar,
 * and lights the leaves through updateMasteryRatingIcons, which is public and static so it can
 * also be used with large icons. The panel stays hidden when the player is below the required
 * level or the item has no mastery data.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;

import java.util.ArrayList;

public class MarketMasteryItemView extends MarketItemView
{			
	protected View itemMasteryView;
	protected ImageView level1MasteryImageView;
	protected ImageView level2MasteryImageView;
	protected ImageView level3MasteryImageView;
	protected ImageView level4MasteryImageView;
	protected ImageView masteryProgress;
	
	protected ImageView backgroundImageView;
	protected ImageView foregroundImageView;
	
	
	public MarketMasteryItemView(Context context) 
	{
		super(context);
		itemMasteryView = this.findViewById(ResourceHelper.getId("item_mastery_view"));
		level1MasteryImageView = (ImageView) this.findViewById(ResourceHelper.getId("level1_mastery_image"));
		level2MasteryImageView = (ImageView) this.findViewById(ResourceHelper.getId("level2_mastery_image"));
		level3MasteryImageView = (ImageView) this.findViewById(ResourceHelper.getId("level3_mastery_image"));
		level4MasteryImageView = (ImageView) this.findViewById(ResourceHelper.getId("level4_mastery_image"));
		masteryProgress = (ImageView) this.findViewById(R.id.progress_bar);
	}

	@Override
	protected int getLayout() 
	{
		return ResourceHelper.getLayout("market_mastery_item_view");
	}
	
	public int getBackgroundImageId()
	{
		return R.drawable.thumbnail_mastery_backgr;
	}
	
	public void setup( Object obj )
	{
		super.setup( obj );

		if ( item != null )	    
		{
			// Starts hidden and becomes visible only if the level check passes and tiers exist; it
			// is applied on every setup with an item.
			int visibility = View.INVISIBLE;
			if (GameContext.instance().userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForItemMastery)
			{
				// Tiers are keyed by the item id as a string, and the entry at the player's
				// current mastery level is read as the next level's data.
				ArrayList<ItemMastery> itemMasteryArray = GameContext.instance().itemMastery.get(""+item.id);
				if (itemMasteryArray != null)
				{
					visibility = View.VISIBLE;
					
					int masteryLevel = 0;
					// The bar always shows at least a tenth of its width, even with no progress.
					float progressBarWeight = 0.1f;
					
					UserItemMastery grantedMastery = (GameContext.instance().userItemMastery != null) ? GameContext.instance().userItemMastery.get(""+item.id) : null;
					if (grantedMastery != null)
					{
						// above level 3 the item is fully mastered
						if (grantedMastery.masteryLevel > 3)
						{
							masteryLevel = 4;
							progressBarWeight = 1f;
						}
						else
						{
							masteryLevel = grantedMastery.masteryLevel;
							
							// A level at or past the end of the tier list leaves the bar at its
							// base tenth.
							ItemMastery nextLevelMasteryData = (grantedMastery.masteryLevel < itemMasteryArray.size()) ? itemMasteryArray.get(grantedMastery.masteryLevel) : null;
							if (nextLevelMasteryData != null)
							{
								// Progress over threshold is clamped to 0..1 and mapped onto the
								// remaining nine tenths, e.g. progress 50 of threshold 100 gives
								// 0.1 + 9*0.5/10 = 0.55; negative progress counts as 0 and a
								// threshold below 1 counts as 1, so there is no division by zero.
								progressBarWeight += 9*Math.min((float)Math.max(grantedMastery.masteryProgress,0)/Math.max(nextLevelMasteryData.masteryThreshold,1), 1)/10;
							}
						}
					}
					
					// Update progress bar width
					float density = getResources().getDisplayMetrics().density;
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)masteryProgress.getLayoutParams();
					// The full bar is 70 dp wide; at density 2 a weight of 0.55 gives
					// (int)(140*0.55) = 77 pixels.
					layoutParams.width = (int)(70 * density * progressBarWeight);
					masteryProgress.setLayoutParams(layoutParams);

					updateMasteryRatingIcons(masteryLevel, level1MasteryImageView, level2MasteryImageView, level3MasteryImageView, level4MasteryImageView, false);
				}
			}
			itemMasteryView.setVisibility(visibility);
		}
	}
	
	/**
	 * Lights the first masteryLevel leaves and grays the rest, so 4 or more lights all four, 0 or
	 * less lights none, and level 2 lights leaves 1 and 2; largeIcons picks the large active and
	 * inactive drawables.
	 */
	public static void updateMasteryRatingIcons(int masteryLevel, ImageView level1MasteryImageView, ImageView level2MasteryImageView, ImageView level3MasteryImageView, ImageView level4MasteryImageView, boolean largeIcons)
	{
		int leafOn = largeIcons ? R.drawable.leaf_mastery_large_active : R.drawable.leaf_mastery_active;
		int GrayOff = largeIcons ? R.drawable.leaf_mastery_large_inactive : R.drawable.leaf_mastery_inactive;

		if (masteryLevel > 3)
		{
			S8Bitmap.setImageResource(level1MasteryImageView, leafOn);
			S8Bitmap.setImageResource(level2MasteryImageView, leafOn);
			S8Bitmap.setImageResource(level3MasteryImageView, leafOn);
			S8Bitmap.setImageResource(level4MasteryImageView, leafOn);
		} 
		else if (masteryLevel > 2)
		{
			S8Bitmap.setImageResource(level1MasteryImageView, leafOn);
			S8Bitmap.setImageResource(level2MasteryImageView, leafOn);
			S8Bitmap.setImageResource(level3MasteryImageView, leafOn);
			S8Bitmap.setImageResource(level4MasteryImageView, GrayOff);
		} 
		else if (masteryLevel > 1)
		{
			S8Bitmap.setImageResource(level1MasteryImageView, leafOn);
			S8Bitmap.setImageResource(level2MasteryImageView, leafOn);
			S8Bitmap.setImageResource(level3MasteryImageView, GrayOff);
			S8Bitmap.setImageResource(level4MasteryImageView, GrayOff);
		} 
		else if (masteryLevel > 0)
		{
			S8Bitmap.setImageResource(level1MasteryImageView, leafOn);
			S8Bitmap.setImageResource(level2MasteryImageView, GrayOff);
			S8Bitmap.setImageResource(level3MasteryImageView, GrayOff);
			S8Bitmap.setImageResource(level4MasteryImageView, GrayOff);
		} 
		else {
			S8Bitmap.setImageResource(level1MasteryImageView, GrayOff);
			S8Bitmap.setImageResource(level2MasteryImageView, GrayOff);
			S8Bitmap.setImageResource(level3MasteryImageView, GrayOff);
			S8Bitmap.setImageResource(level4MasteryImageView, GrayOff);
		}
	}
}
