package com.belratix.base.promotion.model;

/** An ad shown as a row among the social (karma board) rows. */
public class PromotionAdSocialRow extends ExecutablePromotionAd {
	public String description;
	public String iconImageUrl;
	public String playButtonText;
	public String installButtonText;

	public String actionButtonText() {
		return launchable() ? playButtonText : installButtonText;
	}
}
