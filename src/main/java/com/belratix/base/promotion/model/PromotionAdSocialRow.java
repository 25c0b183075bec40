/*
 * Promotion ad for a social row, whose action button shows the play text when the package is
 * launchable and the install text otherwise.
 */
package com.belratix.base.promotion.model;

public class PromotionAdSocialRow extends ExecutablePromotionAd {
	public String description;
	public String iconImageUrl;
	public String playButtonText;
	public String installButtonText;

	public String actionButtonText() {
		return launchable() ? playButtonText : installButtonText;
	}
}
