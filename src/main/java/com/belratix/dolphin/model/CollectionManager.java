/*
 * A lazily created singleton that, for a harvest change event, picks a collection item by a
 * weighted random roll over the context's part frequencies. It tags the event with that item and
 * shows the found dialog on the UI thread.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.CollectionFoundDialogViewBase;

import java.util.Random;

public class CollectionManager {
	private static CollectionManager instance = null;
	private Random random = new Random();

	public static CollectionManager instance() {
		if (instance == null) {
			instance = new CollectionManager();
		}
		return instance;
	}

	public void selectCollectibleItem(ChangeEvent ce) {
		StormHashMap frequencies = GameContext.instance().ensemblePartFrequencies;
		if (frequencies == null || !(ce instanceof ChangeEvent.HarvestCell || ce instanceof ChangeEvent.HarvestRestaurantContractCell)) {
			return;
		}
		// The roll lies in [0, 100) and is checked against running sums in key order; with {"5":
		// 20, "9": 30}, a roll of 42 selects item 9, and a roll of 60 selects nothing.
		float roll = random.nextFloat() * 100;
		float sum = 0;
		for (String key : frequencies.keySet()) {
			sum += frequencies.getFloat(key);
			if (roll < sum) {
				// Frequency keys must be integer text, or parseInt throws.
				final int itemId = Integer.parseInt(key);
				ce.collectionItemId = itemId;
				final S8ActivityBase activity = AppBase.instance().currentActivity();
				AppBase.runOnUiThread(new Runnable() {
					public void run() {
						new CollectionFoundDialogViewBase(activity, itemId).show();
					}
				});
				return;
			}
		}
	}
}
