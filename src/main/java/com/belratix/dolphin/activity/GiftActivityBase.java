/*
 * Shows a gift-picking screen on top of the market screen. A category refresh first takes the gift
 * table from the shared game context, then fills the item list with matching non-virtual items in
 * display order. The category buttons come from the gift category list, up to four of them.
 * Picking an item stores the recipient, the item and the close-page settings in CallCenter under
 * "GiftRecipientActivity" and moves to that screen. Going back returns to the close page, or
 * closes the screen when none is set.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.GiftItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class GiftActivityBase extends MarketActivity {
	/**
	 * Cleared on every category refresh, and recreated there if it has been set to null.
	 */
	protected HashSet<Object> selectedRecipients = new HashSet<Object>(1);

	public int recipientAccountId;
	
	public int selectedItemId;

	/**
	 * Keys are item ids written as decimal strings; populateCurrentItemList parses them with
	 * Integer.valueOf, so a non-numeric key throws NumberFormatException.
	 */
	public HashMap<String, GiftItem> giftItems; // Dictionary of GiftItems by itemId

	@Override
	public int getLayout() {
		return R.layout.gift_activity;
	}
	
    @Override
    public Class<? extends View> getItemViewClass(Object object) {
    	return GiftItemView.class;
    }	

	@Override
	public void setTitleImage(S8ImageView titleImageView, CategorySlot categorySlot) {
		if (titleImageView != null) {
			titleImageView.setImageResource(R.drawable.header_pickagift);
		}	
	}
	
    public void fetchGiftItems() {
		// Stores a reference to the context's map; refreshForCategory calls this first so
		// giftItems is set before the list is filled.
		this.giftItems = GameContext.instance().giftItems;
    }
    
	@Override
	public void populateCurrentItemList(int categoryId, int filterId)
	{
	    // gift items sorted by display order
		Collection<Map.Entry<String,GiftItem>> set = giftItems.entrySet();
        // Entries are copied into an array so they can be sorted, since the map gives no useful
        // order.
        Map.Entry<String,GiftItem>[] list = new Map.Entry[set.size()];
        set.toArray(list);
        Arrays.sort(list, new Comparator<Map.Entry<String,GiftItem>>() {
            public int compare(Map.Entry<String, GiftItem> obj1, Map.Entry<String, GiftItem> obj2) {
            	GiftItem giftItem1 = obj1.getValue();
            	GiftItem giftItem2 = obj2.getValue();
                int v1 = giftItem1.displayOrder;
                int v2 = giftItem2.displayOrder;
                // Sorts ascending by displayOrder, so orders 3, 1, 2 come out as 1, 2, 3;
                // Arrays.sort on objects is stable, so equal orders keep their array order.
                return (v1 == v2) ? 0 : (v1 < v2 ? -1 : 1);
            }
        });
        for (Map.Entry<String,GiftItem> entry: list) {
            int itemId = Integer.valueOf(entry.getKey());
            // Gift ids with no entry in the items table are skipped.
            Item item = GameContext.instance().items.get(itemId);
            if (item != null)
            {
            	// filterId 0 means no filter; filterId 5 keeps only items whose category is 5.
            	if (filterId == 0 || item.category == filterId)
            	{
            		if (!item.isVirtual())
            			currentItemList.add(item);
            	}
            }
        }
	}

	@Override
	public void refreshForCategory(int categoryId, int filterId) {	
		// load the gift items
		fetchGiftItems();

		// Gift items are loaded before this helper runs.
		this.refreshForCategoryHelper(categoryId, filterId);

		// clear out the set of selected recipients.
		if (this.selectedRecipients == null) {
			this.selectedRecipients = new HashSet<Object>(1);
		}
		this.selectedRecipients.clear();
	}
	
	@Override
	public void setupCategories(int gender) {
		ArrayList<Object> cats = GameContext.instance().giftCategories;
		// Buttons 1 to 4 use list positions 0 to 3; with only two categories, buttons 3 and 4 get
		// catId 0 and are disabled and hidden.
		for (int buttonIndex = 1; buttonIndex <= 4; ++buttonIndex) {
			S8ImageButton button = null;
			int catId = 0;
			if (cats != null && buttonIndex - 1 < cats.size())
				catId = Integer.valueOf(String.valueOf(cats.get(buttonIndex - 1)));
			if (buttonIndex == 1)
				button = this.subcategory1Button;
			else if (buttonIndex == 2)
				button = this.subcategory2Button;
			else if (buttonIndex == 3)
				button = this.subcategory3Button;
			else if (buttonIndex == 4)
				button = this.subcategory4Button;
			String imageName;
			// A missing button ends the loop, and later buttons are left untouched.
			if (button == null)
				break;
			else if (catId != 0) {
				// catId 12 loads "category12_button.png", and the id is kept on the button as its
				// tag.
				imageName = "category" + catId + "_button.png";
				button.setTag(new Integer(catId));
				button.setEnabled(true);
                ImageUtilExtensions.setImageButtonToFileName(button, imageName);
			} else {
				button.setEnabled(false);
				button.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void goBack(View sender) {
		if ((onClosePageName != null) && (onClosePageName.length() > 0)) {
            // Both of these pages get a currentSection value before their intent is built.
            if (onClosePageName.equals("ProfileActivity")) {
                CallCenter.set(onClosePageName, "currentSection", "newsfeed");
            }
            else if (onClosePageName.equals("SocialActivity")) {
            	CallCenter.set(onClosePageName, "currentSection", "neighborList");
            }
			Intent intent = CallCenter.getActivityIntent(this, onClosePageName);
			transitToActivity(intent, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
		} else {
			// With no close page recorded, the screen simply closes.
			forceClose();
		}
	}
	
	@Override
	public void itemSelected(int itemId, boolean inCustomizeMode) {
		this.selectedItemId = itemId;
		
		// These values are set before getActivityIntent so the recipient screen can read them, and
		// the close-page settings are passed along with them.
		CallCenter.set("GiftRecipientActivity", "accountId", this.recipientAccountId);
		CallCenter.set("GiftRecipientActivity", "itemId", itemId);
		
        CallCenter.set("GiftRecipientActivity", "onClosePageName", this.onClosePageName);
        CallCenter.set("GiftRecipientActivity", "onCloseEnterAnimation", this.onCloseEnterAnimation);
        CallCenter.set("GiftRecipientActivity", "onCloseExitAnimation", this.onCloseExitAnimation);
		
		Intent intent = CallCenter.getActivityIntent(this, "GiftRecipientActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
}
