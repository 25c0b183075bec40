package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

// A sale of favor points that comes with a gift item.
public class GiftSaleNotice extends DisplayNotice {
	public int itemId;
	public int expiredTime;
	public String displayPts;
	public String notice;
}
