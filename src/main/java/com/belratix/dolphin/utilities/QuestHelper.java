/*
 * Builds a row of bubble markers along a progress bar and sizes a fill image to match the
 * progress. The five-argument setBarProgress rebuilds every child of bubbleView. It places
 * barLength bubbles evenly across a bar 256 density-independent pixels long, filled below index
 * progress and empty from there on, with a glow image added at index progress. It then stretches
 * progressView to match. The four-argument overload passes false for blinkBubbleOn, which the
 * shown body never reads.
 */
package com.belratix.dolphin.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.dolphin.AppBase;

public class QuestHelper {

	public static void setBarProgress(int barLength,int progress,ImageView progressView,ViewGroup bubbleView)
	{
		setBarProgress(barLength,progress,progressView,bubbleView, false);
	}
	public static void setBarProgress(int barLength,int progress,ImageView progressView,ViewGroup bubbleView, boolean blinkBubbleOn)
	{
		float scale = AppBase.instance().getResources().getDisplayMetrics().density;
		int  emptyPopIndicator = ResourceHelper.getDrawable("progress_bubble_empty");
		int fillPopIndicator = ResourceHelper.getDrawable("progress_bubble_fill");
		int glowPopIndicator = ResourceHelper.getDrawable("progress_bubble_glow");
		float barLengthPix = 256.0f * scale;
		// There are barLength - 1 gaps, so the first bubble sits at 0 and the last at the bar's
		// end; e.g. scale 2 and barLength 5 give 512 / 4 = 128 px, so the margins are 0, 128, 256,
		// 384, 512.
		float pixPerPop = barLengthPix / (float)(barLength - 1);
		RelativeLayout.LayoutParams lparams = null;
		
		//Clear bubbleView
		while (bubbleView.getChildCount() > 0) {
		    View subview = bubbleView.getChildAt(0);
		    bubbleView.removeView(subview);
		}
		
		for (int i = 0; i < barLength; i++)
		{
			ImageView bubble = new ImageView(CallCenter.getGameActivity());
			if (i < progress)
			{
				S8Bitmap.setImageResource(bubble, fillPopIndicator);
			}
			else
			{
				S8Bitmap.setImageResource(bubble, emptyPopIndicator);
			}
			lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			lparams.setMargins((int)(i * pixPerPop), 0, 0, 0);
			bubble.setLayoutParams(lparams);
			bubbleView.addView(bubble);
			// No index matches when progress is at or past barLength, so a full bar gets no glow.
			if ( i == progress )
			{
				// The glow shares the layout params of the bubble it highlights
				ImageView bubbleGlow = new ImageView(CallCenter.getGameActivity());
				S8Bitmap.setImageResource(bubbleGlow, glowPopIndicator);
				// The glow is shifted 8 raw pixels left; this offset is not scaled by density.
				lparams.setMargins((int)(i * pixPerPop - 8.0f), 0, 0, 0);
				bubbleGlow.setLayoutParams(lparams);
				bubbleView.addView(bubbleGlow);
			}
		}
		// With the 128 px spacing above, progress 3 gives 3 * 128 = 384, which reaches the glowing
		// bubble, and progress 5 of 5 gives 4 * 128 = 512, which is the last bubble.
		int bubbleCount = (progress < barLength) ? progress : (progress - 1);
		// progressView must sit in a RelativeLayout for this cast to hold.
		lparams = (RelativeLayout.LayoutParams)progressView.getLayoutParams();
		lparams.width = (int)(bubbleCount * pixPerPop);
		progressView.setLayoutParams(lparams);
	}
}
