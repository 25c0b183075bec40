/*
 * An S8ImageView variant whose two constructors both set the inherited showImageOnSet flag to true
 * after the parent constructor runs.
 */
package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;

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
