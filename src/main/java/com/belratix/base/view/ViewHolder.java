package com.belratix.base.view;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ViewHolder {
	protected ImageView view;
	protected String fullUrl;
	protected String loadedImageFullUrl;
	protected boolean showActivity;
	protected boolean usePrivateDrawable;
	// the image's file name (no path, no query), looked up in the bundle first
	public String filename;

	public ViewHolder(ImageView view) {
		this.view = view;
	}

	public ImageView getView() {
		return view;
	}

	public String getFullUrl() {
		return fullUrl;
	}

	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
		if (fullUrl == null || fullUrl.length() == 0) {
			filename = null;
		} else {
			String name = fullUrl;
			int query = name.indexOf('?');
			if (query >= 0) {
				name = name.substring(0, query);
			}
			filename = name.substring(name.lastIndexOf('/') + 1);
		}
	}

	public String getLoadedImageFullUrl() {
		return loadedImageFullUrl;
	}

	public void setLoadedImageFullUrl(String loadedImageFullUrl) {
		this.loadedImageFullUrl = loadedImageFullUrl;
	}

	public void setShowActivity(boolean showActivity) {
		this.showActivity = showActivity;
	}

	public void setUsePrivateDrawable(boolean usePrivateDrawable) {
		this.usePrivateDrawable = usePrivateDrawable;
	}

	public void setImage(BitmapDrawable image, String imageFullUrl) {
		Drawable drawable = image;
		if (usePrivateDrawable && image != null) {
			// a copy of its own, so that changing it (alpha, bounds) leaves the cached image alone
			drawable = new BitmapDrawable(view.getResources(), image.getBitmap());
		}
		view.setImageDrawable(drawable);
		// set after the drawable: the views clear it in setImageDrawable
		loadedImageFullUrl = imageFullUrl;
	}

	public void clearImageNow() {
		view.setImageDrawable(null);
		loadedImageFullUrl = null;
	}
}
