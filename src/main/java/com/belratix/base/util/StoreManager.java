/*
 * Runs in-app purchases through the market billing service and forwards each paid purchase to the
 * game server. buyItem() records a delegate, which is later told the server's answer or a cancel
 * on the UI thread. Purchases paid before the app has loaded are queued and sent later by ping().
 * One listener serves as both the billing callback and the server request delegate, so the
 * server's reply comes back through it to processTransactionResponse. The single instance is an
 * AmazonStoreManager when the market source starts with "amazon".
 */
package com.belratix.base.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.vending.billing.MarketBillingService;
import com.belratix.app.AppConfig;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;

import java.util.Vector;

public class StoreManager {

	// The view that buys: told when a purchase starts, how the server took it, or that it was canceled.
	public interface Delegate {
		void processTransaction();

		void processTransactionResponse(StormHashMap callResult);

		void transactionCanceled(boolean isUserCanceled);
	}

	// debugging: paid purchases are not sent to our server
	public static boolean IAP_DEBUG_BLOCKING_OUR_SERVER = false;

	private static StoreManager instance;

	private Delegate delegate;
	private boolean hasProductsOnSale;
	private boolean serviceBound;
	/**
	 * Null means not checked yet; resetIAPSupported() clears it so the next isIAPSupported call
	 * asks the service again.
	 */
	private Boolean iapSupported;
	private final MarketListener listener = new MarketListener();
	// paid purchases that came before our server could be reached
	private final Vector<String[]> pendingPurchases = new Vector<String[]>();

	public static synchronized StoreManager instance() {
		if (instance == null) {
			instance = AppConfig.MARKET_SOURCE.startsWith("amazon") ? new AmazonStoreManager() : new StoreManager();
		}
		return instance;
	}

	public boolean hasProductsOnSale() {
		return hasProductsOnSale;
	}

	public void setHasProductsOnSale(boolean hasProductsOnSale) {
		this.hasProductsOnSale = hasProductsOnSale;
	}

	public void setContext(Activity activity) {
		// Binds through the activity's application context; while a bind fails, each later call
		// tries again.
		if (!serviceBound) {
			serviceBound = MarketBillingService.bind(activity.getApplicationContext(), listener);
		}
	}

	public void resetIAPSupported() {
		iapSupported = null;
	}

	public boolean isIAPSupported() {
		// The service is asked only after binding. Before that the answer is false and nothing is
		// cached, so a later call still asks.
		if (iapSupported == null && serviceBound) {
			iapSupported = AppConfig.ENABLE_IAP && MarketBillingService.checkBillingSupported() == MarketBillingService.RESULT_OK;
		}
		return iapSupported != null && iapSupported;
	}

	// starts buying a product for the delegate; false if the purchase could not start
	public boolean buyItem(String productId, int count, Delegate delegate) {
		// The delegate is kept for the asynchronous answer and told processTransaction before the
		// request, even if the request then fails to start.
		this.delegate = delegate;
		delegate.processTransaction();
		return buyItem(productId, count);
	}

	protected boolean buyItem(String sku, int count) {
		// Only single-unit purchases go through; any other count, or an unbound service, returns
		// false without a request.
		if (count != 1 || !serviceBound) {
			return false;
		}
		MarketBillingService.requestPurchase(sku);
		return true;
	}

	// sends the purchases that came before our server could be reached
	public void ping(Context context) {
		// Each queued entry holds the request id, signed data and signature as strings, and the id
		// is parsed back to an int. Entries leave the queue oldest first.
		while (!pendingPurchases.isEmpty()) {
			String[] purchase = pendingPurchases.remove(0);
			sendPurchase(Integer.parseInt(purchase[0]), purchase[1], purchase[2]);
		}
	}

	protected void processTransactionResponse(final StormHashMap callResult) {
		// Runs on the UI thread; a delegate that is null by then is told nothing.
		RootAppBase.runOnUiThread(new Runnable() {
			public void run() {
				if (delegate != null) {
					delegate.processTransactionResponse(callResult);
				}
			}
		}, true);
	}

	private void transactionCanceled(final boolean isUserCanceled) {
		RootAppBase.runOnUiThread(new Runnable() {
			public void run() {
				if (delegate != null) {
					delegate.transactionCanceled(isUserCanceled);
				}
			}
		}, true);
	}

	private void sendPurchase(int transactionId, String signedData, String signature) {
		StormApiBase.instance().processAndroidMarketTransactions(transactionId, signedData, signature, listener);
	}

	private class MarketListener implements MarketBillingService.Listener, StormApiRequestDelegate {

		public void onPurchaseResponse(int requestId, int responseCode, String signedData, String signature) {
			// Checks run in order: cancels first, then the debug switch, then queueing while the
			// app has not loaded, else sending at once.
			if (responseCode == MarketBillingService.RESULT_USER_CANCELED) {
				transactionCanceled(true);
			} else if (responseCode != MarketBillingService.RESULT_OK) {
				transactionCanceled(false);
			} else if (IAP_DEBUG_BLOCKING_OUR_SERVER) {
				Log.d("Storm8", "IAP debug: blocked request to our server");
			} else if (!RootAppBase.hasLoaded) {
				// The request id is stored as a string so that all three values fit one String
				// array.
				pendingPurchases.add(new String[] { String.valueOf(requestId), signedData, signature });
			} else {
				sendPurchase(requestId, signedData, signature);
			}
		}

		public void apiCalledWithResult(StormHashMap callResult) {
			processTransactionResponse(callResult);
		}
	}
}
