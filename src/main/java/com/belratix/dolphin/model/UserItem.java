/*
 * Plain record of how many of one item a user holds, with last stored time and gift name.
 */
package com.belratix.dolphin.model;

public class UserItem {
	public int itemId;
	public int count;
	public int lastStoredTime;
	public String giftName;
}
