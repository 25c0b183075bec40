package com.belratix.dolphin.model;

// A stack of items in the player's storage (gameData.storedItems).
public class UserItem {
	public int itemId;
	public int count;
	public int lastStoredTime;
	public String giftName;
}
