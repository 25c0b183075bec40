package com.belratix.dolphin.view;

import com.belratix.app.model.Item;

/** Told when the player unlocked an item early (UnlockDialogView). */
public interface ItemUnlockedProtocol {
	public void itemWasUnlocked(Item item);
}
