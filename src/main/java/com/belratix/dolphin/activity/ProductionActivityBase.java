/*
 * Shows a factory's contract list inside the market screen and starts the contract the player
 * picks. setFactoryCell and the onPause/onCreate pair decide which category page survives between
 * openings. setupCategories and populateCurrentItemList fill the subcategory buttons and the item
 * grid from GameContext. itemSelected cancels any running contract on the factory cell and queues
 * a new one, and goToCashStore hands off to MarketActivity through CallCenter values.
 */
package com.belratix.dolphin.activity;

import android.content.res.Resources;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.FactoryItemView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class ProductionActivityBase extends MarketActivity {
	/**
	 * Cell whose factory item the screen lists contracts for; it is replaced only through
	 * setFactoryCell so the page-reset rule runs.
	 */
	public Cell factoryCell;
	/**
	 * Snapshot taken in onPause; cachedApplianceId is 0 when there was no factory cell or item.
	 */
	public int cachedSubCategory;
	public int cachedPage;
	public int cachedApplianceId;
	
	@Override
	protected void onPause() {
		cachedSubCategory = currentSubcategory;
		cachedPage = currentPage;
		cachedApplianceId = (factoryCell != null && factoryCell.getItem() != null) ? factoryCell.getItem().id : 0;
		super.onPause();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Restores the saved subcategory and page only for the same appliance: cached id 17 with a
		// factory item of id 17 restores them; any other id keeps the current values.
		if ((cachedApplianceId != 0) && ((factoryCell != null) && (factoryCell.getItem() != null))) {
			if (factoryCell.getItem().id == cachedApplianceId) {
				currentSubcategory = cachedSubCategory;
				currentPage = cachedPage;
			}
		}
	}
	
	public int getLayout() {
		return R.layout.production_activity;
	}

	/**
	 * Keeps currentPage only when both cells hold items with equal category and subcategory. For
	 * example, old item category 3/subcategory 1 and new item 3/2 reset the page to 0, and so does
	 * a null cell or item on either side. Passing the current cell changes nothing.
	 */
	public void setFactoryCell(Cell factoryCell2) {
		if (factoryCell != factoryCell2) {
			if (factoryCell != null && factoryCell2 != null) {
				Item oldFactoryItem = factoryCell.getItem();
				Item newFactoryItem = factoryCell2.getItem();
				
				 // keep the page only if both factories share category and subcategory
				if (oldFactoryItem != null && newFactoryItem != null) {
					if (oldFactoryItem.category != newFactoryItem.category ||
							oldFactoryItem.subcategory != newFactoryItem.subcategory) {
						currentPage = 0;
					}
				} else {
					currentPage = 0;
				}
			} else {
				currentPage = 0;
			}
			
			factoryCell = factoryCell2;
		}
	}

	/**
	 * Fixed grid metrics read by the MarketActivity layout: items 133 wide, 2 of left padding and
	 * 4 between items.
	 */
	@Override
	public float getItemWidth() {
		return 133.0f;
	}

	@Override
	public float getContentPaddingLeft() {
		return 2.0f;
	}

	@Override
	public float getHorizontalSpacing() {
		return 4.0f;
	}

	@Override
	protected Class<? extends View> getDefaultItemViewClass() {
		return FactoryItemView.class;
	}

	/**
	 * Needs at least two contract subcategories, or all buttons stay reset. Otherwise it fills at
	 * most numberOfSubcategoryButtons buttons in list order and tags each with its subcategory.
	 * Category 2 and subcategory 5, for example, load "category2-5_button.png".
	 */
	@Override
	public void setupCategories(int category) {
		resetSubcategoryButtons();
		ArrayList<Object> subCategories = GameContext.instance().contractCategories;
	    if (null == subCategories || subCategories.size() < 2) {
	    	return; // no contract
		}
		int index = 0;
		for (Object subCatObj : subCategories) {
			if (index >= numberOfSubcategoryButtons) {
				break;
			}
			int subcategory = (Integer) subCatObj;
			String fileName = String.format("category%d-%d_button.png", category, subcategory);
			S8ImageButton subcategoryButton = subcategoryButtons[index++];
			subcategoryButton.setTag(subcategory);
			subcategoryButton.setEnabled(true);
			ImageUtilExtensions.setImageButtonToFileName(subcategoryButton, fileName);
		}
	}
	
	/**
	 * Returns early if the purchase check fails. A factory already running the chosen contract
	 * gets an error dialog, or a tutorial close. Any other running contract is cancelled before
	 * the new action is queued, and the screen then closes.
	 */
	@Override
	public void itemSelected(final int itemId, boolean crossCategory) {
		Item selectedItem = Item.loadById(itemId);
		if (!this.checkIfUserCanBuyItem(selectedItem, 1, true)) {
			return;
		}
		
		if (factoryCell != null && factoryCell.getItem().isFactory()) {
			// selecting the contract that is already running shows an error
			if (factoryCell.secondaryItemId == selectedItem.id) {
				if (TutorialParser.instance().isUserInTutorial()) {
                    TutorialParser.instance().marketClosedNoSelection();
                    forceClose();
                    return;
                }
				Resources res = this.getResources();
				MessageDialogView dialog = MessageDialogView.getView(this,
						"header_failure.png",
						res.getString(R.string.error_cancel_contract_identical),
						null, null, null);
				dialog.show();
				return;
			}

			BoardManager.instance().cancelContract(factoryCell);
		}
		if (factoryCell != null) {
			// action type 5 starts a contract
			ActionWrapper wrapper = new ActionWrapper(5, factoryCell.getPoint(), selectedItem.id);
			ActionQueue.instance().enqueueWrapper(wrapper);
			if (TutorialParser.instance().isUserInTutorial()) {
				ActionTransitions.playActionSound(wrapper);
			}
		}
		updateViewsForSelectedItemId(selectedItem.id);

		this.forceClose();
		
		fromActionMenu = true;
		
		if (TutorialParser.instance().isUserInTutorial()) {
            TutorialParser.instance().marketSelectedItem(itemId);
        }
	}

	/**
	 * Empty hook that subclasses can override; itemSelected calls it with the chosen id before
	 * closing.
	 */
	public void updateViewsForSelectedItemId(int id) {
	}
	
	@Override
	public void populateCurrentItemList(int category, int subcategory) {
		Collection<Item> items = GameContext.instance().items.values();
		for (Item item : items) {
			if ((item.flags & 4) != 0) {
				// skip items that are hidden
				continue;
			}
			if (item.isVirtual()) {
				// skip virtual items
				continue;
			}
			
			if (!item.isContract()) {
				// skip items that are not contracts
				continue;
			}
			
			if (item.category != category) {
				// skip the items that do not belong to the selected category
				continue;
			}

			if (item.subcategory != subcategory && subcategory != 0) {
				// skip the items that do not belong to the selected
				// subcategory
				continue;
			}

			if (isItemVisible(item)) {
				currentItemList.add(item);
			}
		}
		// Orders by ascending displayOrder. Collections.sort is stable, so ties and non-Item
		// entries keep their insertion order.
		Collections.sort(currentItemList, new Comparator<Object>() {
			public int compare(Object arg0, Object arg1) {
				if (arg0 instanceof Item && arg1 instanceof Item) {
					int order1 = ((Item) arg0).displayOrder;
					int order2 = ((Item) arg1).displayOrder;
					if (order1 == order2) {
						return 0;
					}
					return order1 < order2?-1:1;
				}
				return 0;
			}
		});
	}

	/**
	 * Does nothing below level 3, during the tutorial, or when no cash store category is
	 * configured. Otherwise it stores the target category, subcategory, scroll request and
	 * back-navigation settings for MarketActivity, then flips to it; backing out returns to
	 * ProductionActivity.
	 */
	public void goToCashStore(View v) {
        if (GameContext.instance().userInfo.getLevel() < 3
                || TutorialParser.instance().isUserInTutorial()) {
            return;
        }
        AppConstants appConstants = GameContext.instance().appConstants;
        if (appConstants.cashStoreCategory == 0) {
            return; // no cash store category configured
        }
        CallCenter.set("MarketActivity", "currentCategory", appConstants.cashStoreCategory);
        CallCenter.set("MarketActivity", "currentSubcategory", appConstants.cashStoreSubcategory);
        CallCenter.set("MarketActivity", "requestScrollToCashItems", true);
        CallCenter.set("MarketActivity", "onBackEnterAnimation", R.anim.flip_show);
        CallCenter.set("MarketActivity", "onBackExitAnimation", R.anim.flip_hide);
        CallCenter.set("MarketActivity", "onBackPageName",
                "ProductionActivity");

        AppBase.jumpToPage("MarketActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }
}
