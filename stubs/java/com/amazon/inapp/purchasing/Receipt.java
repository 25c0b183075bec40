// Stand-in for Amazon's in-app purchasing SDK (a billing service, which can't be had): called members only.
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String sku;
	private final String purchaseToken;

	Receipt(String sku, String purchaseToken) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
