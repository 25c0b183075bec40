/*
 * Notice of an item offered until an expiry time.
 */
package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

public class LimitedTimeItemNotice extends DisplayNotice {
	public int itemId;
	public int expiredTime;
	public String details;
}
