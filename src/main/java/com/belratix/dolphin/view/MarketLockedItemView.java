/*
 * Shows a market item the player cannot use yet: a dimmed thumbnail, its unlock level, and one of
 * three detail panels. The constructor binds child views from the layout given by getLayout; any
 * may be absent, so each use is null-checked. setup fills them from the item field after the base
 * setup, choosing between an unlock price, a maturity time and a buy price. itemButtonPressed
 * opens an unlock dialog only for items with a positive unlock cost in layouts that have the
 * unlock panel.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.List;

public class MarketLockedItemView extends MarketItemViewBase
{
	protected TextView unlockLevelLabel;
	
	protected View costView;
	protected ImageView costImage;
	protected TextView costLabel;
	
	protected View unlockView;
	protected TextView unlockCost; 
	
	protected View maturityView;
	protected TextView maturityValueLabel;
	protected TextView maturityPeriodLabel;
	
	public MarketLockedItemView(Context context) 		{
		
		   super(context);

		   unlockLevelLabel = (TextView)MarketLockedItemView.this.findViewById(R.id.unlock_level_label);
		   
		   costView = MarketLockedItemView.this.findViewById(R.id.cost_view);
		   costImage = (ImageView)MarketLockedItemView.this.findViewById(R.id.cost_image);
		   costLabel = (TextView)MarketLockedItemView.this.findViewById(R.id.cost_label);
		   
		   unlockView = MarketLockedItemView.this.findViewById(R.id.unlock_view);
		   unlockCost = (TextView)MarketLockedItemView.this.findViewById(R.id.unlock_cost);
		   
		   maturityView = MarketLockedItemView.this.findViewById(R.id.maturity_view);
		   maturityValueLabel = (TextView)MarketLockedItemView.this.findViewById(R.id.maturity_value_label);
		   maturityPeriodLabel = (TextView)MarketLockedItemView.this.findViewById(R.id.maturity_period_label);
		   
		   itemButton.setUsePrivateDrawable(true);
	   }
	
	@Override
	protected int getLayout() 	
	{
		   return R.layout.market_locked_item_view;
	}

	/**
	 * Only layouts containing the unlock_view panel offer unlocking; itemButtonPressed checks this
	 * before opening the dialog.
	 */
	protected boolean unlockSupported()
	{
		return (unlockView != null); 
	}

	public void setup( Object obj )
	{
		super.setup( obj );

		if ( item != null )	    
		{
			// Dims the thumbnail and its background to mark the item as locked.
			itemButton.setAlpha(127);
			
			if ( itemButtonBackgr != null )
			{
				itemButtonBackgr.setAlpha(127);
			}
			
			if ( unlockLevelLabel != null )
			{
				// level 1000 marks a goal item instead of a real unlock level
				if (item.minLevel == 1000) {
					unlockLevelLabel.setText("Goal");
				}
				else {
					unlockLevelLabel.setText("Level " + Integer.toString(item.minLevel));
				}
			}
			
			// A zero unlock cost hides all three panels, leaving only the level label and
			// thumbnail.
			if (item.unlockFp() == 0) 
			{
				if (unlockView != null)
				{
					unlockView.setVisibility(View.INVISIBLE);
				}
				if (costView != null)
				{
					costView.setVisibility(View.INVISIBLE);
				}
				if (maturityView != null)
				{
					maturityView.setVisibility(View.INVISIBLE);
				}
			} 
			else
			{
				// With a positive unlock cost the unlock panel shows, and both other panels are
				// hidden first so that at most one of them is turned back on below, with nothing
				// left visible from an earlier setup call.
				if (unlockView != null)
				{
					unlockView.setVisibility(View.VISIBLE);
				}
				if (costView != null)
				{
					costView.setVisibility(View.INVISIBLE);
				}
				if (maturityView != null)
				{
					maturityView.setVisibility(View.INVISIBLE);
				}
			
				if (unlockCost != null)
				{
					unlockCost.setText( StringUtil.stringWithAmount(item.unlockFp()) );
				}
		
				// Contracts, crops and trees with a positive maturity show their growth time
				// instead of a price.
				if (item.maturity > 0 && (item.isContract() || item.isCrop() || item.isTree()))
				{
					if (maturityView != null)
					{
						maturityView.setVisibility(View.VISIBLE);
					}
					
					// The first string fills the value label and the second the period label, so
					// the list needs at least two entries.
					List<String> maturityStrings = item.maturityStrings();
		
					if (maturityValueLabel != null)
					{
						maturityValueLabel.setText( maturityStrings.get(0) );
					}
					if (maturityPeriodLabel != null)
					{
						maturityPeriodLabel.setText( maturityStrings.get(1) );
					}
				}
				else
				{
					if (costView != null)
					{
						costView.setVisibility(View.VISIBLE);
					}
	
					if (costImage != null)
					{
		                // mutate gives this view its own drawable state, so the alpha change below
		                // does not dim other views that share the same drawable.
		                Drawable costDrawable = costImage.getDrawable();
		                costDrawable.mutate();	
					}
					
					if (costImage != null)
					{
						costImage.getDrawable().setAlpha(127);
					}
					
					// A positive favor cost is priced in gems; otherwise the coin cost is shown.
					if (item.favorCost > 0)
					{
						if (costImage != null)
						{
							S8Bitmap.setImageResource(costImage, R.drawable.gem_xsmall);
						}
						
						if (costLabel != null)
						{
							costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
						}
					} 
					else { 
						if (costImage != null)
						{
							S8Bitmap.setImageResource(costImage, R.drawable.coins_xsmall);
						}
						if (costLabel != null)
						{
							costLabel.setText( StringUtil.stringWithAmount(item.cost) );
						}
					}
				}
			}
		
			itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
			if (AppBase.PETSHOP_STORY())
			{
				itemButton.setBackgroundResource(0);
			}
		}
	}
	
	/**
	 * Acts only when the item has an unlock cost, the layout has an unlock panel and the current
	 * activity implements ItemUnlockedProtocol; the activity is cast to S8Activity before that
	 * check, and in any other case the press does nothing.
	 */
	public void itemButtonPressed(View sender)
	{
		if ( (item.unlockFp()>0) && (unlockSupported()))
		{
			S8Activity currentVC = (S8Activity)AppBase.instance().currentActivity();
			if ( currentVC instanceof ItemUnlockedProtocol  )
			{					
				new UnlockDialogView(this.getContext(), item, (ItemUnlockedProtocol)currentVC).show();
			}   
		}
	}
}
