package com.belratix.base.promotion.model;

import com.belratix.base.util.DownloadManager;

/**
 * A promotion ad shown as a dialog with a background image, a close button,
 * a main button and a text label.
 */
public class PromotionAdDialog extends ExecutablePromotionAd {
	// Common params
	public int width;
	public int height;
	public String backgroundImageUrl;

	// Full screen dialog params
	public boolean isScreenTappable;

	// Details view params
	public String closeButtonImageUrl;
	public float closeDelay;
	public int closeX;
	public int closeY;
	public int closeW;
	public int closeH;

	public int buttonX;
	public int buttonY;
	public int buttonW;
	public int buttonH;

	public String text;
	public int textX;
	public int textY;
	public int textW;
	public int textH;
	public int textR;
	public int textG;
	public int textB;
	public int textA;

	public boolean isReady() {
		DownloadManager dm = DownloadManager.instance();

		boolean allImagesAvailable = true;

		// Check the background image
		if (backgroundImageUrl.length() > 0 && !dm.isFileCached(backgroundImageUrl)) {
			// If not, load it
			dm.loadFile(backgroundImageUrl, null);

			allImagesAvailable = false;
		}

		// Check the close button image
		if (closeButtonImageUrl.length() > 0 && !dm.isFileCached(closeButtonImageUrl)) {
			// If not, load it
			dm.loadFile(closeButtonImageUrl, null);

			allImagesAvailable = false;
		}

		return allImagesAvailable;
	}
}
