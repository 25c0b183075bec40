/*
 * A blocking overlay that inflates the processing layout into itself and returns true from
 * onTouchEvent, consuming the touches that reach it so they are not passed on to views behind it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.base.util.S8LayoutInflater;

public class ProcessingView extends FrameLayout {
	public ProcessingView(Context context) {
		super(context);
		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
		inflater.inflate(R.layout.processing_view, this, true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// eat up the touch event
		return true;
	}
}
