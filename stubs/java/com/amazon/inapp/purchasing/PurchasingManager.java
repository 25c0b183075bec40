// Stand-in for Amazon's in-app purchasing SDK (a billing service, which can't be had).
// Every purchase request is answered unpaid (FAILED) unless a test's own call sets the next answer with respondWith.
package com.amazon.inapp.purchasing;

public class PurchasingManager {
	private static BasePurchasingObserver observer;
	private static int requestCount;
	private static PurchaseResponse.PurchaseRequestStatus nextStatus;
	private static String nextUserId;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		observer.onSdkAvailable(false);
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = "request-" + (++requestCount);
		PurchaseResponse.PurchaseRequestStatus status = nextStatus == null ? PurchaseResponse.PurchaseRequestStatus.FAILED : nextStatus;
		Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL ? new Receipt(sku, "token-" + requestId) : null;
		String userId = nextUserId;
		nextStatus = null;
		nextUserId = null;
		if (observer != null) {
			observer.onPurchaseResponse(new PurchaseResponse(requestId, userId, status, receipt));
		}
		return requestId;
	}

	/** For tests only: the answer to the next purchase request. */
	public static void respondWith(PurchaseResponse.PurchaseRequestStatus status, String userId) {
		nextStatus = status;
		nextUserId = userId;
	}
}
