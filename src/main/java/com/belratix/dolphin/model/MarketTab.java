package com.belratix.dolphin.model;

// A tab of the market: the item category it shows and its image.
public class MarketTab {
	public int category;
	public String imagePath;
}
