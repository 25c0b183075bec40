/*
 * Promotion ad for the menu, adding a title, description, icon, play and install button texts, and
 * a bubble count.
 */
package com.belratix.base.promotion.model;

public class PromotionAdMenuItem extends ExecutablePromotionAd {
	public String title;
	public String description;
	public String iconImageUrl;
	public String playButtonText;
	public String installButtonText;
	public int notificationBubble;
}
