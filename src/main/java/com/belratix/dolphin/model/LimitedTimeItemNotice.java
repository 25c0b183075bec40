package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

// An item sold for a limited time.
public class LimitedTimeItemNotice extends DisplayNotice {
	public int itemId;
	public int expiredTime;
	public String details;
}
