/*
 * Promotion ad for the bar, adding an image URL and a notification bubble count.
 */
package com.belratix.base.promotion.model;

public class PromotionAdBarItem extends ExecutablePromotionAd {
	public String imageUrl;
	public int notificationBubble;
}
