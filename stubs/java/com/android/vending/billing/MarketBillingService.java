// Stand-in for the Android Market in-app billing service (a host service of the Market app, which can't be had):
// the calls StoreManager makes. Billing is supported once bound; every purchase request is answered unpaid
// (RESULT_ERROR) unless a test's own call sets the next answer with respondWith. Answers come at once.
package com.android.vending.billing;

import android.content.Context;

public class MarketBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ERROR = 6;

	/** What the service tells the app about a purchase request. */
	public interface Listener {
		/** signedData (the order, JSON) and signature are set only for RESULT_OK. */
		void onPurchaseResponse(int requestId, int responseCode, String signedData, String signature);
	}

	private static Listener listener;
	private static int requestCount;
	private static Integer nextResponse;

	public static boolean bind(Context context, Listener purchaseListener) {
		listener = purchaseListener;
		return true;
	}

	public static int checkBillingSupported() {
		return listener != null ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public static int requestPurchase(String productId) {
		int requestId = ++requestCount;
		int responseCode = nextResponse == null ? RESULT_ERROR : nextResponse;
		nextResponse = null;
		String signedData = null;
		String signature = null;
		if (responseCode == RESULT_OK) {
			signedData = "{\"nonce\":" + requestId + ",\"orders\":[{\"orderId\":\"order-" + requestId + "\",\"productId\":\""
					+ productId + "\",\"purchaseState\":0,\"purchaseTime\":" + System.currentTimeMillis() + "}]}";
			signature = "signature-" + requestId;
		}
		if (listener != null) {
			listener.onPurchaseResponse(requestId, responseCode, signedData, signature);
		}
		return requestId;
	}

	/** For tests only: the answer to the next purchase request (RESULT_OK pays). */
	public static void respondWith(int responseCode) {
		nextResponse = responseCode;
	}
}
