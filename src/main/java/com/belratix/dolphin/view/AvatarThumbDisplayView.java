/*
 * Provides a half-scale avatar display view that uses its own thumbnail layout, plus a static
 * check that enables thumbnails only when AppBase.FASHION_STORY() is true.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belratix.base.util.ResourceHelper;
import com.belratix.dolphin.AppBase;

public class AvatarThumbDisplayView extends AvatarDisplayView {

	// Whether or not we should show the avatar thumbnail in various views
	public static boolean shouldShowAvatarThumbnail() {
		boolean showAvatarThumbnail = false;
		
		if(AppBase.FASHION_STORY())
			showAvatarThumbnail = true;
		
		return showAvatarThumbnail;
	}
	
	public AvatarThumbDisplayView(Context context) {
		super(context);
		// Set after super() returns, so the 0.5 scale overrides the parent's value; both
		// constructors must keep this in step.
		this.xibScale = 0.5f;
	}

	public AvatarThumbDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.xibScale = 0.5f;
	}
	
	@Override
	public int getLayout() {
		// Looks up the thumbnail layout by name instead of using the parent's layout.
		return ResourceHelper.getLayout("avatar_thumb_display_view");
	}
	
}
