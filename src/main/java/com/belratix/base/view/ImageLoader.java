package com.belratix.base.view;

import android.graphics.drawable.BitmapDrawable;

/**
 * Hands loaded images to its delegate (ImageUtil) and keeps the queue of image loads
 * still to run, which is dropped when the game stops.
 */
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
