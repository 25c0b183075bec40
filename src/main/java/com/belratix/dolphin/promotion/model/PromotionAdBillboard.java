/*
 * Promotion ad shown as a billboard: texture file, size, and x and z position on the ground.
 */
package com.belratix.dolphin.promotion.model;

import com.belratix.base.promotion.model.ExecutablePromotionAd;

public class PromotionAdBillboard extends ExecutablePromotionAd {
	public String texture;
	public float width;
	public float height;
	public float x;
	public float z;
}
