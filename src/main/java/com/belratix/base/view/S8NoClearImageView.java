package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An S8ImageView that keeps showing its present image while the next one loads
 * (the avatar layers would otherwise blink on every change).
 */
public class S8NoClearImageView extends S8ImageView {
	public S8NoClearImageView(Context context) {
		super(context);
		showImageOnSet = true;
	}

	public S8NoClearImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		showImageOnSet = true;
	}
}
