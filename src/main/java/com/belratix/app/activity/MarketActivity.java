package com.belratix.app.activity;

import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.activity.MarketActivityBase;

public class MarketActivity extends MarketActivityBase {

	// The board places the picked item where the player taps next (market mode 6).
	@Override
	public void updateViewsForSelectedItemId(int itemId) {
		GameActivity gvc = CallCenter.getGameActivity();
		if (gvc != null) {
			gvc.setCurrentItemId(itemId);
			gvc.setMarketMode();
		}
	}
}
