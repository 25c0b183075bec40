package com.belratix.dolphin.promotion.model;

import com.belratix.base.promotion.model.ExecutablePromotionAd;

/**
 * A promotion ad standing on the player's board as a billboard: its texture, its size
 * and the grid point it stands on.
 */
public class PromotionAdBillboard extends ExecutablePromotionAd {
	public String texture;
	public float width;
	public float height;
	public float x;
	public float z;
}
