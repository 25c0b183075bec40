/*
 * A FrameLayout that fills itself from the layout resolved by the name "processing_view" and
 * consumes the touches that reach it.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;

public class ProcessingView extends FrameLayout {

	public ProcessingView(Context context) {
		super(context);

		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        // Passing true attaches the inflated views as children of this frame instead of returning
        // them unattached.
        inflater.inflate(ResourceHelper.getLayout("processing_view"), this, true);
        
	}
	
	/**
	 * Intercept all touch events so that no controls below are affected during
	 * progress
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

}
