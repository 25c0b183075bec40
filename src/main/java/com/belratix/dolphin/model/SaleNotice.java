/*
 * Display notice that also carries a sale's discount, expiry time and displayPts string.
 */
package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

public class SaleNotice extends DisplayNotice {
	public int discount;
	public int expiredTime;
	public String displayPts;
}
