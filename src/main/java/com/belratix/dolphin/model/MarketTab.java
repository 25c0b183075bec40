/*
 * Market tab's category number and image path.
 */
package com.belratix.dolphin.model;

public class MarketTab {
	public int category;
	public String imagePath;
}
