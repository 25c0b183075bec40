package com.belratix.dolphin.view;

import com.belratix.app.model.Item;

public interface ItemUnlockedProtocol {
	public void itemWasUnlocked(Item item);
}
