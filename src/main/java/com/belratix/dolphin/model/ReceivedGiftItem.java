/*
 * Plain record of one received gift: the item, sender details, whether it was accepted and when it
 * arrived.
 */
package com.belratix.dolphin.model;

public class ReceivedGiftItem {
	public String giftId;
	public boolean hasAcceptedGift;
	public int itemId;
	public String senderName;
	public int senderAccountId;
	public String senderProfileId;
	public int receivedTime;
}
