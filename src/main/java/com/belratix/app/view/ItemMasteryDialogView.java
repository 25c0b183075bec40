/*
 * Item mastery dialog that hands the context, the user's mastery and the item mastery to
 * ItemMasteryDialogViewBase unchanged.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.view.ItemMasteryDialogViewBase;

public class ItemMasteryDialogView extends ItemMasteryDialogViewBase {
	public ItemMasteryDialogView(Context context, UserItemMastery userItemMastery, ItemMastery itemMastery) {
		super(context, userItemMastery, itemMastery);
	}
}
