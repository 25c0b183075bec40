package com.belratix.base.promotion.model;

/** A promoted game in the promotion menu: play it when installed, else install it. */
public class PromotionAdMenuItem extends ExecutablePromotionAd {
	public String title;
	public String description;
	public String iconImageUrl;
	public String playButtonText;
	public String installButtonText;
	public int notificationBubble;
}
