package com.belratix.dolphin.model;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.dolphin.promotion.model.PromotionAdAvatar;

public class PromoterAvatar extends Avatar {
	private PromotionAdAvatar ad;

	public PromoterAvatar(PromotionAdAvatar ad) {
		super();
		this.ad = ad;
		randomizeType();
	}

	public void enter() {
		enterRestaurant();
	}

	public void goAway() {
		leaveRestaurant();
	}

	@Override
	public boolean isTappable() {
		return true;
	}

	@Override
	public boolean isPromoter() {
		return true;
	}

	@Override
	public void tapped() {
		GameController.instance().sawPromotionAd();
		ad.executeTouchAction();
	}
}
