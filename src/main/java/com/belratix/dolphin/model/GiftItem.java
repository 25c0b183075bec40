package com.belratix.dolphin.model;

// An item the player can send as a gift (gameData.giftItems).
public class GiftItem {
	public int displayOrder;
	public int quantity;
}
