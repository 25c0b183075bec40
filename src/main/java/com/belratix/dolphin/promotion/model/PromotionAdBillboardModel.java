/*
 * Singleton model that shows the first billboard promotion ad on the home board. refreshView reads
 * the current ad from the game context and creates, updates or frees a BillboardPrimitive to
 * match. The DriveStar made for this model lists that billboard when it exists, and tapping runs
 * the ad's touch action.
 */
package com.belratix.dolphin.promotion.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.model.AvatarBase;

import java.util.List;

public class PromotionAdBillboardModel extends AvatarBase {
	/**
	 * Created on the first call to instance().
	 */
	protected static PromotionAdBillboardModel instance = null;
	protected PromotionAdBillboard ad;
	protected BillboardPrimitive billboard;

	public static PromotionAdBillboardModel instance() {
		if (null == instance) {
			instance = new PromotionAdBillboardModel();
		}
		return instance;
	}

	protected PromotionAdBillboard currentAd() {
		GameContext gc = GameContext.instance();
		// There is no ad outside the home board or before ads are loaded.
		if (gc == null || gc.ads == null || !gc.isCurrentBoardHome()) {
			return null;
		}
		StormHashMap billboardAds = gc.ads.getDictionary("billboard");
		if (billboardAds == null) {
			return null;
		}
		List<?> ads = billboardAds.getArray("ads");
		// Only the first entry counts, and only if it parsed as a PromotionAdBillboard; an ad with
		// a null or empty texture counts as none.
		if (ads == null || ads.isEmpty() || !(ads.get(0) instanceof PromotionAdBillboard)) {
			return null;
		}
		PromotionAdBillboard first = (PromotionAdBillboard) ads.get(0);
		return first.texture != null && first.texture.length() > 0 ? first : null;
	}

	public void refreshView() {
		PromotionAdBillboard newAd = currentAd();
		// Without an ad the billboard is freed, so the drive star lists nothing and taps are
		// ignored.
		if (newAd == null) {
			if (billboard != null) {
				billboard.dealloc();
				billboard = null;
			}
			ad = null;
			return;
		}

		if (billboard == null) {
			billboard = new BillboardPrimitive(associatedView());
		}
		ad = newAd;
		// A width or height of zero or less keeps the billboard's current size.
		if (ad.width > 0) {
			billboard.setWidth(ad.width);
		}
		if (ad.height > 0) {
			billboard.setHeight(ad.height);
		}
		billboard.setPosition(ad.x, 0, ad.z);
		billboard.setTextureFile(ad.texture);
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		// The anonymous star reads the billboard field on each call, so it follows the latest
		// refreshView.
		return new DriveStar(this) {
			@Override
			public int billboardList(BillboardPrimitive[] newBillboards) {
				if (billboard == null) {
					return 0;
				}
				newBillboards[0] = billboard;
				return 1;
			}
		};
	}

	@Override
	public boolean isTappable() {
		return ad != null && billboard != null;
	}

	@Override
	public void tapped() {
		if (isTappable()) {
			ad.executeTouchAction();
		}
	}
}
