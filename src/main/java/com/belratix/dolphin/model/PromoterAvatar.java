package com.belratix.dolphin.model;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.dolphin.promotion.model.PromotionAdAvatar;

// A customer who walks in with a promotion (gameData.ads.avatar); it enters and leaves like the other customers,
// and a tap on it runs its ad.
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
