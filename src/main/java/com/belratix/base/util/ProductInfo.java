/*
 * Product data with US-formatted dollar prices.
 */
package com.belratix.base.util;

import java.util.Locale;

public class ProductInfo {
	public String id;
	public float price;
	public float normalPrice;
	public int points;
	public int discount;

	/**
	 * Falls back to the sale price when normalPrice is not positive; for example, normalPrice 0
	 * and price 1.99 give "$1.99" for both prices.
	 */
	public String getRegularPrice() {
		return formatPrice(normalPrice > 0 ? normalPrice : price);
	}

	public String getSalePrice() {
		return formatPrice(price);
	}

	private static String formatPrice(float amount) {
		return String.format(Locale.US, "$%.2f", amount);
	}
}
