package com.belratix.base.view;

import android.graphics.drawable.BitmapDrawable;

public class ImageLoader {
	// the placeholder shown when an image can't be had; never kept in the image cache
	public static BitmapDrawable defaultImageDrawable = null;

	protected static ImageLoader instance = null;

	public static ImageLoader instance() {
		if (null == instance) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void setLoadImageDelegate(ImageDelegate delegate) {
	}

	public void clearTasks() {
	}

	public static interface ImageDelegate {
		public void imageLoaded(String fullUrl, BitmapDrawable image);
	}
}
