/*
 * Builds a horizontal strip of promotion items from the "bar" dictionary of the game context's
 * ads. Each refresh clears the strip, creates one item view per ad, tags it with its list index
 * and sends its taps to actionButtonPressed. That method maps the index back to the ad and ignores
 * taps in the first second after a refresh.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootGameContext;
import com.belratix.base.promotion.model.PromotionAdBarItem;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;

import java.util.List;

public class PromotionBarView extends FrameLayout implements Refreshable {
	
	public String location;
	
	public List<PromotionAdBarItem> ads;
	
	protected long lastRefresh;
	
	protected LinearLayout containerView;
	
	public PromotionBarView(Context context) {
		super(context);
		init();
	}
	
	public PromotionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
		inflater.inflate(R.layout.promotion_bar_view, this, true);
		containerView = (LinearLayout) findViewById(R.id.container_view);
	}
	
	public void refresh() {
		// Stored so actionButtonPressed can ignore taps that come right after the strip is
		// rebuilt.
		lastRefresh = System.currentTimeMillis();
		
		containerView.removeAllViews();
		
		// A tag of "1" keeps the bar empty
		if (getTag() != null && "1".equals(getTag().toString())) {
			return;
		}
		
		RootGameContext gc = (RootGameContext)ConfigManager.instance().getValue("GameContext");
		// If the "bar" dictionary is missing, ads is not cleared, so the previous list is drawn
		// again.
		if (gc.ads != null && gc.ads.getDictionary("bar") != null) {
			ads = (List<PromotionAdBarItem>) gc.ads.getDictionary("bar").getArray("ads");
		}
		
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				actionButtonPressed(v);
			}
		};
		
		if (ads != null) {
			LinearLayout.LayoutParams layoutParams = null;
			int i = 0;
			for (PromotionAdBarItem row : ads) {
				PromotionBarItemView itemView = new PromotionBarItemView(getContext());
				itemView.setup(row.imageUrl, row.notificationBubble);
				// The tag is the ad's position in ads, which actionButtonPressed uses to find the
				// row.
				itemView.setTag(i);
				itemView.setOnClickListener(listener);
				
				if (i == 0) {
					containerView.addView(itemView);
					
					// The first item's params object, filled in by addView, gets a 5-pixel right
					// margin and is then reused for every later item, so all items share the same
					// spacing.
					layoutParams = (LinearLayout.LayoutParams)itemView.getLayoutParams();
					layoutParams.setMargins(0, 0, 5, 0);
				} else {
					containerView.addView(itemView, layoutParams);
				}
				
				++ i;
			}
		}
		
	}
	
	public void actionButtonPressed(View sender) {
		// For example, a tap 800 ms after refresh is ignored, while one at 1200 ms runs.
		if ((System.currentTimeMillis() - lastRefresh) > 1000) {
			// The Integer tag is turned into a string and parsed back into the list index.
			PromotionAdBarItem row = ads.get(Integer.valueOf(sender.getTag().toString()));
			row.executeTouchAction();
		}
	}
}
