package com.belratix.dolphin.model;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.dolphin.promotion.model.PromotionAdAvatar;

public class PromoterAvatar extends Avatar {
	private PromotionAdAvatar ad;

	public PromoterAvatar(PromotionAdAvatar ad) {
		super();
		this.ad = ad;
		randomizeType();
	}

	public void enter() {
		// fetches the ad's dialog images while it walks in, so that a tap on it finds them
		ad.isReady();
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
		// its ad's dialog, whose button runs the ad
		PromotionAdDialogView adDialogView = new PromotionAdDialogView(CallCenter.getGameActivity(), ad.dialog);
		adDialogView.show();
		adDialogView.refresh();
	}
}
