/*
 * Gift entry with its display position and quantity.
 */
package com.belratix.dolphin.model;

public class GiftItem {
	public int displayOrder;
	public int quantity;
}
