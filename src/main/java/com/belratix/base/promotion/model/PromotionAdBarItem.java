package com.belratix.base.promotion.model;

/** An ad on the promotion bar: an image, with a count bubble when notificationBubble > 0. */
public class PromotionAdBarItem extends ExecutablePromotionAd {
	public String imageUrl;
	public int notificationBubble;
}
