/*
 * A title view that inflates its layout, found by name through ResourceHelper, into itself and
 * keeps the image and progress bar for subclasses.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;

public class TitleScreenView extends FrameLayout {
	protected ImageView titleImage;
	protected ProgressBar progressBar;

	public TitleScreenView(Context context) {
		super(context);

		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        inflater.inflate(ResourceHelper.getLayout("title_screen_view"), this, true);
        
		titleImage = (ImageView) findViewById(ResourceHelper.getId("title_image"));
		progressBar = (ProgressBar) findViewById(ResourceHelper.getId("progress_bar"));
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true claims every touch that reaches this view and that no child handled, so
		// touches don't pass to views behind the title screen.
		return true;
	}

}
