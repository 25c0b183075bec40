/*
 * Animates a market thumbnail with three sparkle views and an alternating background, driven by a
 * java.util.Timer that ticks every 125 ms (8 per second) after a 100 ms delay. Each tick runs on
 * the timer's own thread and only posts an AnimationRunnable to the UI thread through
 * AppBase.runOnUiThread, so view changes happen there. setup() starts the timer once the base
 * class has stored the item, and dealloc() or clearTimer() cancels it and resets the frame
 * counter.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.Deallocable;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;

import java.util.Timer;
import java.util.TimerTask;

public class MarketItemViewAnimated extends MarketItemView implements
		Deallocable {

	/**
	 * Ticks per second; the period is (1/8)*1000 = 125 ms.
	 */
	private static final float REFRESHFREQUENCY = 8;
	/**
	 * Multiplied by 8, this gives a 16-frame cycle, which is 2 seconds at 8 frames per second.
	 */
	private static final int CYCLELENGTH = 2;

	protected ImageView sparkle1View;
	protected ImageView sparkle2View;
	protected ImageView sparkle3View;
	
	private Timer timer;
	protected int showingFrameId;

	public MarketItemViewAnimated(Context context) {
		super(context);
		
		// The super constructor has already inflated the layout from this class's getLayout(), so
		// these views can be found here.
		sparkle1View = (ImageView) findViewById(ResourceHelper
				.getId("sparkle1_view"));
		sparkle2View = (ImageView) findViewById(ResourceHelper
				.getId("sparkle2_view"));
		sparkle3View = (ImageView) findViewById(ResourceHelper
				.getId("sparkle3_view"));
	}
	
	public int getLayout() {
		return ResourceHelper.getLayout("market_item_view_animated");
	}

	/**
	 * super.setup must run first because initTimer reads item.name for the timer's name, so item
	 * has to be set by then.
	 */
	public void setup(Object obj) {
		super.setup(obj);
		initTimer();
	}

	public void clearTimer() {
		if (null != timer) {
			timer.cancel();
			timer = null;
		}

		showingFrameId = 0;
	}

	public void initTimer() {

		// The null check means that calling setup again does not start a second timer until
		// clearTimer has run.
		if (timer == null) {
			timer = new Timer("MarketItemViewAnimated for item: " + item.name);
			{
				Runnable actualTask = new AnimationRunnable(timer, MarketItemViewAnimated.this);

				timer.scheduleAtFixedRate(new TimerTask() {
					private final Runnable task;

					{
						task = actualTask;

					}

					public void run() {
						AppBase.runOnUiThread(task);
					}
				}, 100, (long) ((1f / REFRESHFREQUENCY) * 1000.0f));
			}

			// Draws the first frame straight away instead of waiting for the first tick.
			animation(timer);
			showingFrameId = 0;
		}
	}

	void animation(Timer theTimer) {

		// Keeps the counter in 0..15, so frame 16 wraps to 0.
		showingFrameId = showingFrameId % (CYCLELENGTH * 8);

		// Set the sparkles invisible after one frame
		sparkle1View.setVisibility(View.INVISIBLE);
		sparkle2View.setVisibility(View.INVISIBLE);
		sparkle3View.setVisibility(View.INVISIBLE);

		// Show one sparkle per frame during the first three frames of the cycle
		switch (showingFrameId) {
		case 0:
			sparkle1View.setVisibility(View.VISIBLE);
			break;

		case 1:
			sparkle2View.setVisibility(View.VISIBLE);
			break;

		case 2:
			sparkle3View.setVisibility(View.VISIBLE);
			break;
		}

		// When the layout has a separate background button, the flipping background goes on that
		// button instead of the image button.
		S8ImageButton tmpButton = itemButton;
		if (itemButtonBackgr != null) {
			tmpButton = itemButtonBackgr;
		}

		// For backgrounds we have four sets of flipping between two images:
		switch (showingFrameId % 4) {
		case 0:
			S8Bitmap.setBackgroundResource(tmpButton, R.drawable.thumbnail_backgr);
			break;

		case 2:
			S8Bitmap.setBackgroundResource(tmpButton, R.drawable.thumbnail_backgr_02);
			break;
		}

		showingFrameId++;

	}

	public void dealloc() {
		
		clearTimer();
		
	}

}
