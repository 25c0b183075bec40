package com.belratix.base.promotion.model;

public class PromotionAdNewsIcon {
	// view image for news icon
	public String imageUrl;
	// details dialog that appears when tapping icon
	public PromotionAdDialog dialogAd;

	public boolean isReady() {
		return dialogAd != null ? dialogAd.isReady() : false;
	}
}
