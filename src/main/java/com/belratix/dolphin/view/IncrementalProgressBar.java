/*
 * Draws a row of bubble markers for a task made of several parts, with a bar that stretches behind
 * them. setBarProgress rebuilds the bubbles from scratch on every call. It fills the first
 * completedParts bubbles, puts a glow over the next one, and sizes the bar to reach that bubble.
 * The bubbles span a fixed 248 dp track, so their spacing depends on the part count and the screen
 * density.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.dolphin.AppBase;

public class IncrementalProgressBar extends RelativeLayout {
    /**
     * Container for the bubble and glow image views; setBarProgress replaces all of its children.
     */
    protected RelativeLayout bubblesView;
    /**
     * Bar image whose pixel width is set by setBarProgress.
     */
    protected ImageView progressBar;
    
    public IncrementalProgressBar(Context context, AttributeSet attributes) {
        super(context, attributes);
        
        init(context);
    }
    
    protected void init(Context context) {
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        li.inflate(ResourceHelper.getLayout("incremental_progress_bar"), this, true);
        
        bubblesView = (RelativeLayout) findViewById(R.id.dynamic_bubbles);
        progressBar = (ImageView) findViewById(ResourceHelper.getId("progress_image_view"));
    }
    
    public void setBarProgress(int numberOfParts, int completedParts) {
        setBarProgress(numberOfParts, completedParts, false);
    }
    
    public void setBarProgress(int numberOfParts, int completedParts, boolean showAnimation) {
        float scale = AppBase.instance().getResources().getDisplayMetrics().density;
        int bubbleEmptyImage = ResourceHelper.getDrawable("progress_bubble_empty");
        int bubbleFillImage = ResourceHelper.getDrawable("progress_bubble_fill");
        int bubbleGlowImage = ResourceHelper.getDrawable("progress_bubble_glow");
        
        // Gap in pixels between bubble left edges, chosen so the first and last bubbles land 248
        // dp apart; 5 parts at density 2.0 gives 496 / 4 = 124 px.
        float bubbleDistance = (248.0f * scale) / (numberOfParts - 1);
        
        // Old bubbles are cleared first so repeated calls don't stack extra markers.
        while (bubblesView.getChildCount() > 0) {
            View subview = bubblesView.getChildAt(0);
            bubblesView.removeView(subview);
        }
        
        for (int i = 0; i < numberOfParts; i++) {
            ImageView bubbleImageView = new ImageView(CallCenter.getGameActivity());
            
            if (i < completedParts) {
                // Filled
                S8Bitmap.setImageResource(bubbleImageView, bubbleFillImage);
            } else {
                // Empty
                S8Bitmap.setImageResource(bubbleImageView, bubbleEmptyImage);
            }
            
            LayoutParams layout = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Each bubble sits i gaps along the track, shifted 8 px left; with a 124 px gap,
            // bubble 0 is at -8 and bubble 2 at 240.
            layout.setMargins((int) ((float) i * bubbleDistance - 8), 0, 0, 0);
            bubbleImageView.setLayoutParams(layout);
            
            bubblesView.addView(bubbleImageView);
            
            // Only the first unfinished bubble gets a glow, added after it so it draws on top at
            // the same margin; once every part is done no index matches, so no glow is added.
            if (i == completedParts) {
                ImageView glowImageView = new ImageView(CallCenter.getGameActivity());
                
                S8Bitmap.setImageResource(glowImageView, bubbleGlowImage);
                layout.setMargins((int) ((float) i * bubbleDistance - 8), 0, 0, 0);
                glowImageView.setLayoutParams(layout);
                
                bubblesView.addView(glowImageView);
            }
        }
        
        // The bar reaches the next unfinished bubble, or the last bubble once all parts are done:
        // 5 parts with 2 done gives 2 × 124 = 248 px, and 5 done gives index 4, so 496 px.
        int i = (completedParts < numberOfParts) ? completedParts : (completedParts - 1);
        
        LayoutParams layoutParams = (LayoutParams) progressBar.getLayoutParams();
        layoutParams.width = (int) ((float) i * bubbleDistance);
        progressBar.setLayoutParams(layoutParams);
    }
}
