/*
 * Full-screen title view. It inflates its layout, swaps in a higher-resolution title image chosen
 * by device model and available memory, and keeps the progress bar reference. It consumes every
 * touch so nothing beneath it reacts while it is shown.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belratix.app.R;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;

public class TitleScreenView extends FrameLayout 
{
    protected ImageView  titleImage;
    protected ProgressBar progressBar;
    
    public TitleScreenView(Context context)
    {
        super(context);
 
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        inflater.inflate(R.layout.title_screen_view, this, true);
        
        this.titleImage = (ImageView) findViewById(R.id.title_image);

        // RootAppBase.getAvailableMemory() divided by 1024*1024; the 35 and 30 thresholds below
        // compare against this value.
        final float availableMemory = RootAppBase.getAvailableMemory() / (1024.0f * 1024.0f);
         
        if (this.titleImage != null) {
	         // The model check comes first, so that device gets xxlarge regardless of memory;
	         // otherwise above 35 picks xlarge, above 30 picks large (32 gives large), and
	         // anything lower leaves the layout's own image.
	         if("Nexus 10".equals(Build.MODEL))
	         {
	             S8Bitmap.setImageResource(this.titleImage, R.drawable.title_landscape_xxlarge);
	         }
	         else if(availableMemory > 35.0)
	         {
	             S8Bitmap.setImageResource(this.titleImage, R.drawable.title_landscape_xlarge);
	         }
	         else if(availableMemory > 30.0)
	         {
	             S8Bitmap.setImageResource(this.titleImage, R.drawable.title_landscape_large);
	         }
        }
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    /**
     * Returning true marks every touch as handled, whatever its action.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // Consume all clicks
        return true;
    }
}
