/*
 * Notice of a gift item sale, with an expiry time and text.
 */
package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

public class GiftSaleNotice extends DisplayNotice {
	public int itemId;
	public int expiredTime;
	public String displayPts;
	public String notice;
}
