/*
 * Countdown display of six single-digit TextViews showing the hours, minutes and seconds left
 * until expiredTime, measured against GameContext's current time. init inflates the layout,
 * collects the digit views and starts a Runnable on the handler that recomputes the digits and
 * reposts itself every 900 ms. cleanup cancels the pending tick, and setExpiredTime changes the
 * target, which is picked up on the next tick.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.S8LayoutInflater;

public class TimerView extends FrameLayout
{
	/**
	 * Indices 0-1 hold seconds, 2-3 minutes and 4-5 hours, each pair with the ones digit first and
	 * the tens digit second.
	 */
	protected TextView[] timerTexts;

	private Handler tickHandler = new Handler();

	protected int expiredTime;
	
	private Runnable updateTimer = new Runnable() {
		public void run() {
			int difference = expiredTime - GameContext.instance().now();
			// Clamping makes an expired timer show all zeros. For a difference of 3725: hours 1,
			// remainder 125, minutes 2, seconds 5.
			if ( difference < 0 )
			{
				difference = 0;
			}
			
			int hours = difference / (60*60);
			setNumberText(hours, timerTexts, 4);
			difference = difference % (60*60);
			
			int minutes = difference / 60;
			setNumberText(minutes, timerTexts, 2);
			difference = difference % 60;
			
			int seconds = difference;
			setNumberText(seconds, timerTexts, 0);
			
			// Slightly under one second, so the shown seconds change on time; the runnable keeps
			// reposting itself until cleanup removes it.
			tickHandler.postDelayed(this, 900);
		}
	};

	public TimerView(Context context, AttributeSet attrs)
	{
		super(context,  attrs);
		init();
	}
	
	public TimerView(Context context)
	{
		super(context);
		init();
	}
	
	public void init()
	{
		Context context = getContext();
		Resources resources = getResources();
		String packageName = context.getPackageName();
		
		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
		inflater.inflate(R.layout.timer_view, this, true);
			
		this.timerTexts = new TextView[6];
		for(int i = 0; i < 6; i++)
		{
			// Ids are looked up by the names timer_text_1 to timer_text_6 in the app's own
			// package.
			timerTexts[i] = (TextView)findViewById(resources.getIdentifier("timer_text_" + (i + 1), "id", packageName));
		}
		
		// Removing first keeps a repeated init call from running two tick loops at once.
		tickHandler.removeCallbacks(updateTimer);
		tickHandler.post(updateTimer);
	}
	
	public void cleanup()
	{
		tickHandler.removeCallbacks(updateTimer);
	}
	
	public void setExpiredTime(int time)
	{
		expiredTime = time;
	}
	
	protected static void setNumberText(int number, TextView[] textView, int offset)
	{
		textView[offset].setText(String.valueOf(number % 10));
		// For 47, "7" goes to offset and "4" goes to offset+1.
		textView[offset + 1].setText(String.valueOf(number / 10));
	}	
}
