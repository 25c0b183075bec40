/*
 * Reuses the market screen to list the player's stored item stacks, and hands the picked item to
 * the game screen for placement. populateCurrentItemList fills the list from GameContext's stored
 * items. itemSelected then switches to GameActivity in mode 9 with that item as the current one.
 * The hideBackButton flag is read in onCreate and cleared on selection, goBack and forceClose, so
 * it lasts for one opening only.
 */
package com.belratix.app.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.StorageItemView;

import java.util.Collections;
import java.util.Comparator;

public class StorageActivity extends MarketActivity {
	// set through CallCenter when a gift is used from the news ("use gift")
	public boolean hideBackButton;

	{
		onBackPageName = "GameActivity";
	}

	@Override
	public int getLayout() {
		return R.layout.storage_activity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (hideBackButton) {
			hideBackButton();
		} else {
			showBackButton();
		}
	}

	@Override
	public float getItemWidth() {
		return StorageItemView.ITEM_WIDTH;
	}

	@Override
	public float getItemHeight() {
		return StorageItemView.ITEM_HEIGHT;
	}

	@Override
	public Class<? extends View> getItemViewClass(Object itemObj) {
		return StorageItemView.class;
	}

	@Override
	public void setTitleImage(S8ImageView titleImageView, CategorySlot category) {
	}

	@Override
	public void setupCategories(int category) {
		resetSubcategoryButtons();
	}

	// the stacks still holding items, the most recently stored first
	@Override
	public void populateCurrentItemList(int category, int subcategory) {
		for (UserItem userItem : GameContext.instance().storedItems().values()) {
			// Empty stacks and ids with no loadable Item are skipped, so every listed stack has an
			// item to show.
			if (userItem.count > 0 && Item.loadById(userItem.itemId) != null) {
				currentItemList.add(userItem);
			}
		}
		Collections.sort(currentItemList, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				// Descending by lastStoredTime: with a stored at 50 and b at 80, compare gives 80
				// - 50 = 30 > 0, so the stack stored at 80 comes first.
				return ((UserItem)b).lastStoredTime - ((UserItem)a).lastStoredTime;
			}
		});
	}

	@Override
	public void itemSelected(int itemId, boolean viewAlreadyShown) {
		GameActivity gvc = CallCenter.getGameActivity();
		// When a foreign board is shown, the player's own farm is loaded before the item is handed
		// over.
		if (GameContext.instance().isCurrentBoardForeign()) {
			gvc.gotoMyFarm(null);
		}
		// Cleared so that the next opening shows the back button again.
		hideBackButton = false;
		AppBase.jumpToPage("GameActivity", 0, onCloseExitAnimation, AppBase.menuSlideInSound);
		gvc.setCurrentItemId(itemId);
		// Mode 9 makes the next tap on empty ground queue action 10 with this item (see
		// RestaurantSelectionHandler).
		gvc.setMode(9);
		gvc.showStorageMode();
		gvc.showMarketItemButton();
	}

	@Override
	public void goBack(View view) {
		hideBackButton = false;
		super.goBack(view);
	}

	@Override
	public void forceClose() {
		hideBackButton = false;
		super.forceClose();
	}
}
