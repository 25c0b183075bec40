/*
 * Holds an avatar's id, icon image URL and dialog for a promotion ad, and takes its readiness from
 * that dialog.
 */
package com.belratix.dolphin.promotion.model;

import com.belratix.base.promotion.model.ExecutablePromotionAd;
import com.belratix.base.promotion.model.PromotionAdDialog;

public class PromotionAdAvatar extends ExecutablePromotionAd {
	public int avatarId;
	public String iconImageUrl;
	public PromotionAdDialog dialog;
	
	/**
	 * The result is whatever the dialog reports, so `dialog` must be set before this is called, or
	 * it throws NullPointerException.
	 */
	public boolean  isReady() {
		return dialog.isReady();
	}
}
