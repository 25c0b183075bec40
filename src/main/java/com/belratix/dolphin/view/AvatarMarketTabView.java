/*
 * Shows avatar items in a paged market grid, lets the user pick a category tab and one of up to
 * five subcategory buttons, and tries items on an attached avatar display. Choosing a tab or
 * subcategory updates currentCategory/currentSubcategory, resets paging to page 0 and refreshes; a
 * refresh repopulates the item list and restyles the subcategory buttons. Selecting, deselecting
 * and removing an item all go through avatarDisplayView and then updateItemViews. Undo rebuilds
 * the avatar from the user's stored JSON. Buy-all totals the worn unpurchased items, checks favors
 * and then cash, and records each purchase locally and as a change event.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ScrollView;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.AvatarMarketTab;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the delegate for avatar changes and undo dialogs; avatarDisplayView and parentView are
 * public and are not set in this class, so they must be assigned before the item and purchase
 * methods run.
 */
public class AvatarMarketTabView extends MarketTabView implements AvatarChangeDelegate, UndoActionDelegate {

	/**
	 * Dereferenced without a null check everywhere except isItemSelected.
	 */
	public AvatarDisplayView avatarDisplayView;
	public ChangeAvatarDialogView parentView;
	
	/**
	 * Holds five buttons; updateSubcategoryButtons overwrites their tags with subcategory ids,
	 * which subcategoryButtonTapped then reads.
	 */
	private S8ImageButton subcategoryButtons[];

	public AvatarMarketTabView(Context context) {
		super(context);
	}
	
	public AvatarMarketTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public S8ScrollView.FillingOrder getScrollViewFillingOrder() {
		return S8ScrollView.FillingOrder.RowFirst;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<AvatarMarketTab> getMarketTabs() {
		// The layout editor preview gets no tabs, so it never touches GameContext.
		if (isInEditMode()) return Collections.emptyList();
		return GameContext.instance().avatarMarketTabs;
	}

	@Override
	public Class<? extends View> getItemViewClass(Object data) {
		return AvatarItemView.class;
	}

	@Override
	public void setTabColors() {
		// Math.round(127.5f) gives 128, so unselected tabs are an opaque mid-grey.
		normalColor = new Color(Math.round(255*0.5f), Math.round(255*0.5f), Math.round(255*0.5f), 255);
		selectColor = new Color(0, 0, 0, 255);
	}
	
	@Override
	public boolean selectTab(int tabIndex) {
		// Read before super.selectTab so the previously selected button can be reset; a negative
		// value means no tab was selected before.
		int oldTab = currentTab;
		boolean success = super.selectTab(tabIndex);
		if (success) {
			if (oldTab >= 0) {
				S8Bitmap.setBackgroundResource(buttons[oldTab], ResourceHelper.getDrawable("avatar_market_tab_category_shape"));
			}
			S8Bitmap.setBackgroundResource(buttons[tabIndex], ResourceHelper.getDrawable("avatar_market_tab_category_shape_selected"));
		}
		return success;
	}
	
	@Override
	public int getLayout() {
		return ResourceHelper.getLayout("avatar_market_tab_view");
	}

	@Override
	public void init() {
		super.init();
		// Enables scrolling and preloads one page on each side of the visible one.
		if (scrollView != null) {
			scrollView.scrollingEnabled = true;
			scrollView.setPreloadPageSize(1);
		}
		
		OnClickListener subTabSelected = new OnClickListener() {
			public void onClick(View button) {
				subcategoryButtonTapped(button);
			}
		};
		
		// Buttons are looked up by the ids subcategory_button1 to subcategory_button5 and used
		// without a null check, so the layout must contain all five.
		subcategoryButtons = new S8ImageButton[5];		
		for (int ii = 0; ii < subcategoryButtons.length; ii++) {
			int resID = getResources().getIdentifier("subcategory_button" + (ii+1), "id", getContext().getPackageName());			
			S8ImageButton subcategoryButton = (S8ImageButton)findViewById(resID);
			subcategoryButton.setOnClickListener(subTabSelected);
			subcategoryButtons[ii] = subcategoryButton;
		}
		
		List<AvatarMarketTab> marketTabs = getMarketTabs();
		// Tab button tags are 1-based Integers, so tab index 0 matches tag 1.
		Integer selectedTabTag = currentTab+1;
		for (S8ImageButton button : buttons) {
			if (button != null) {
				// With three market tabs, the button tagged 4 is hidden.
				button.setVisibility(((Integer)button.getTag()) > marketTabs.size() ? View.INVISIBLE : View.VISIBLE);
				if (button.getTag().equals(selectedTabTag)) {
					S8Bitmap.setBackgroundResource(button, ResourceHelper.getDrawable("avatar_market_tab_category_shape_selected"));
				}
				else {
					S8Bitmap.setBackgroundResource(button, ResourceHelper.getDrawable("avatar_market_tab_category_shape"));
				}
			}
		}
				
		updateSubcategoryButtons();
	}
	
	private void updateSubcategoryButtons() {
		if (subcategoryButtons != null) {
			// Requires at least one market tab, or the lookup fails.
			AvatarMarketTab marketTab = (getMarketTabs().get(selectedTabIndex()));

			for (int ii = 0; ii < subcategoryButtons.length; ii++) {
				String imageName = marketTab.imagePathForIndex(ii);
				S8ImageButton button = subcategoryButtons[ii];
				// A null image name marks an unused slot, which is hidden and keeps its old tag.
				if (imageName != null) {
					button.setVisibility(View.VISIBLE);
					button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imageName));
					button.setTag(marketTab.subcategoryForIndex(ii));
					
					// The Integer tag is unboxed, so this compares values, not references.
					if ((Integer)button.getTag() == currentSubcategory) {
						S8Bitmap.setBackgroundResource(button, ResourceHelper.getDrawable("avatar_market_tab_subcategory_shape_selected"));
					}
					else
					{
						S8Bitmap.setBackgroundResource(button, ResourceHelper.getDrawable("avatar_market_tab_subcategory_shape"));
					}
				}
				else {
					button.setVisibility(View.INVISIBLE);
				}
			}			
		}
	}

	@Override
	public void setupView(int position, View view) {
		if (view instanceof AvatarItemView) {
			AvatarItemView avatarItemView = (AvatarItemView) view;
			avatarItemView.avatarMarketTabView = this;
			// The position indexes currentItemList, whose first entry may be the null inserted by
			// populateCurrentItemListWithCategory; that null is passed to setup.
			avatarItemView.setup((Item)currentItemList.get(position));
		}
	}

	public void tabSelected(View sender) {
		// Tag 1 gives index 0; the sound plays only when the index is in range and super accepts
		// the selection.
		int tabIndex = ((Integer)sender.getTag()).intValue()-1;
		if (tabIndex < getMarketTabs().size() && selectTab(tabIndex)) {
			SoundEffect.play("market_category_change");
		}
	}

	@Override
	public float getItemWidth() {
		return 100.0f;
	}

	@Override
	public float getItemHeight() {
		return 100.0f;
	}

	/**
	 * Four items per page over two rows, filled row by row as set in getScrollViewFillingOrder.
	 */
	@Override
	public int getItemsPerPage() {
		return 4;
	}

	@Override
	public int rowsPerPage() {
		return 2;
	}

	@Override
	public float getHorizontalSpacing() {
		return 20.0f;
	}

	@Override
	public float getVerticalSpacing() {
		return 15.0f;
	}

	@Override
	public float getContentPaddingLeft() {
		return 16.0f;
	}

	@Override
	public float getContentPaddingRight() {
		return 72.0f;
	}

	@Override
	public float getContentPaddingTop() {
		return 5.0f;
	}

	@Override
	public void refresh() {
		super.refresh();
		// Runs after super.refresh so the subcategory highlight follows any change to
		// currentSubcategory.
		updateSubcategoryButtons();
	}

	@Override
	public void populateCurrentItemListWithCategory(int category, int subcategory) {
		super.populateCurrentItemListWithCategory(category, subcategory);

		AvatarMarketTab marketTab = (getMarketTabs().get(selectedTabIndex()));
		String location = marketTab.locationForSubcategory(subcategory);

		// For a location that is not mandatory, a null entry is placed ahead of the items, so six
		// items become seven entries.
		if (!GameContext.instance().appConstants.mandatoryAvatarItemLocations.contains(location)) {
			currentItemList.add(0, null);
		}			
	}

	public void subcategoryButtonTapped(View sender) {
		// The tag holds a subcategory id, not a button index; tapping the current subcategory
		// again does nothing.
		int tappedCategory = (Integer)sender.getTag();
		if (tappedCategory != currentSubcategory) {
			currentSubcategory = tappedCategory;
			// A new subcategory gives a new list, so paging goes back to page 0.
			currentPage = 0;
			pageControl.setCurrentPage(0);
			SoundEffect.play("market_category_change");
			refresh();
		}
	}

	@Override
	public void updateCurrentCategory() {
		int oldCategory = currentCategory;
		int oldSubcategory = currentSubcategory;
		
		AvatarMarketTab marketTab = (getMarketTabs().get(selectedTabIndex()));		
		currentCategory = marketTab.category;

		// Every tab change selects the tab's first subcategory; the page resets only when the
		// category or subcategory actually changed.
		currentSubcategory = marketTab.subcategoryForIndex(0);
		
		if (currentCategory != oldCategory || currentSubcategory != oldSubcategory) {
			currentPage = 0;
			pageControl.setCurrentPage(0);
		}	
	}
	
	public void removeCurrentItem() {
		AvatarMarketTab marketTab = (getMarketTabs().get(selectedTabIndex()));		
		// Maps the current subcategory to a wear location and clears whatever the avatar has
		// there.
		String currentLocation = marketTab.locationForSubcategory(this.currentSubcategory);
		
		avatarDisplayView.avatar.setItem(currentLocation, null);
		avatarDisplayView.refresh();
		updateItemViews();
	}
	
	public boolean isItemSelected(Item item) {
		// Returns false while no display view is attached.
		return avatarDisplayView != null ? avatarDisplayView.avatar.isWearingItem(item) : false;
	}
	
	public void selectItem(Item item) {
		avatarDisplayView.setItem(item);
		updateItemViews();
	}

	public void deselectItem(Item item) {
		avatarDisplayView.unsetItem(item);
		updateItemViews();
	}
	
	public void undoWasConfirmed(View sender) {
		// Drops unsaved try-on changes by rebuilding the avatar from userInfo.avatar.
		avatarDisplayView.avatar = ProfileAvatar.profileAvatarFromJson(GameContext.instance().userInfo.avatar);
		avatarDisplayView.refresh();
		updateItemViews();
	}

	/**
	 * Nothing to do when the undo dialog closes.
	 */
	public void dialogDidClose(View sender) {	
	}

	public void undoAllRequested(View requester) {
		// A request from the display view asks for confirmation; any other requester undoes at
		// once and closes the parent dialog.
		if (requester == avatarDisplayView) {
			ConfirmUndoDialogView undoDialog = ConfirmUndoDialogView.dialogWithDelegate(getContext(), this);
			undoDialog.show();
			SoundEffect.play("market_category_change");
		}
		else {
			undoWasConfirmed(requester);
			parentView.closeButtonTapped(this);
		}
	}
	
	public void buyAllRequested(View requester) {
		UserInfo userInfo = GameContext.instance().userInfo;
		int buyAllCoins = 0;
		int buyAllFavors = 0;
		// Favors are checked before cash, so a user short of both sees only the favor-points
		// dialog.
		ArrayList<Item> purchaseList = avatarDisplayView.avatar.unpurchasedItems();
				
		for (Item item : purchaseList) {
			buyAllCoins += item.cost;
			buyAllFavors += item.favorCost;
		}
		
		if (buyAllFavors > userInfo.favorAmount) {
			DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
		}
		else if (buyAllCoins > userInfo.cash) {
			// For example, a total of 500 with 320 cash shows 180 needed.
			int cashNeeded = (int)(buyAllCoins-userInfo.cash);
			DialogManager.instance().showInsufficientCashDialogWithCashNeeded(getContext(), cashNeeded);
		}
		else {
			BoardManager boardManager = BoardManager.instance();
			GameContext gc = GameContext.instance();
			UserInfo ui = gc.userInfo;
			
			//flush cached quantity changes if the remaining cash after them would not cover the purchase
			if (buyAllCoins > (ui.cash - boardManager.cachedCashDelta())) {
				boardManager.flushCachedQuantityChanges();
			}
			
			// Each unpurchased item is bought once.
			int quantity = 1;
			for (Item item : purchaseList) {
				// Each item is checked again; an item that fails is skipped, but the sound,
				// refresh and close below still happen.
				if (MarketActivity.checkIfUserCanBuyItem(item, quantity, false, getContext())) {
					//log the buy item event
					ChangeEvent.BuyItem event = new ChangeEvent.BuyItem();
					event.time = gc.now();
				    event.itemId = item.id;
					event.quantity = quantity;
				    gc.addChangeEvent(event);
					
				    //update user's inventory locally
					ui.favorAmount -= item.favorCost * quantity;
					ui.totalSpentFavorPoints += item.favorCost * quantity;
					ui.cash -= item.cost * quantity;
					ui.totalSpentCash += item.cost * quantity;
					boardManager.storeItem(item.id, quantity);
					
					//update quest data
					QuestManager.instance().gainItem(item, quantity);
					// The cost is cast to int before being multiplied by the quantity.
					QuestManager.instance().spendCash((int)item.cost * quantity, item);									}
			}
			
			SoundEffect.play("cash");
			avatarDisplayView.refresh();
			updateItemViews();
			parentView.updateCoinsAndFavorPoints();
			// A purchase started from the display view keeps the dialog open; any other requester
			// closes it.
			if (requester != avatarDisplayView) {
				parentView.closeButtonTapped(this);
			}
		}
	}

	/**
	 * Clears the references so this view no longer holds the display, the parent dialog or the
	 * buttons.
	 */
	public void dealloc() {
		avatarDisplayView = null;
		parentView = null;
		subcategoryButtons = null;
	}

	@Override
	public void changePage(View sender) {
		// Only passes the call on to MarketTabView.
		super.changePage(sender);
	}
	
}
