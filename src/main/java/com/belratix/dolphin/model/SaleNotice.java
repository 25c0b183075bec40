package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

// A sale of favor points: the discount tag, the end time and the point packages shown ("10,25,...").
public class SaleNotice extends DisplayNotice {
	public int discount;
	public int expiredTime;
	public String displayPts;
}
