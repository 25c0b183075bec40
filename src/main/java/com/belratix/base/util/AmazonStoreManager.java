/*
 * Connects the Amazon in-app purchasing SDK to the StoreManager purchase flow. setContext
 * registers one inner observer with PurchasingManager, and buyItem starts a purchase request. The
 * observer's onPurchaseResponse checks the response and passes the user id, token and sku to
 * processPurchaseResponse. That method either sends them to the game server through StormApiBase,
 * with the same observer as delegate, or queues them in recoveredPurchases while
 * RootAppBase.hasLoaded is false; ping later replays the queue. Server replies reach
 * apiCalledWithResult and go to processTransactionResponse, the same place failures reach through
 * showFailureResponse.
 */
package com.belratix.base.util;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.belratix.app.AppConfig;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class AmazonStoreManager extends StoreManager {
    
    private AmazonPurchasingObserver observer;
    /**
     * Stays false until onSdkAvailable reports a non-sandbox SDK with AppConfig.ENABLE_IAP set;
     * isIAPSupported and buyItem both read it.
     */
    private boolean sdkAvailable;
    /**
     * Purchases that arrived before the app had loaded; processPurchaseResponse adds to it and
     * ping replays it.
     */
    private Vector<RecoveredPurchase> recoveredPurchases;
    
    public AmazonStoreManager() {
        sdkAvailable = false;
        recoveredPurchases = new Vector<RecoveredPurchase>();
    }
    
    @Override
    public void setContext(Activity activity) {
        debugLog("setContext(" + activity.toString() + " " + activity.hashCode() + ")");
        // Only the first call creates and registers an observer, so the context handed to the SDK
        // is the first activity's and later activities reuse that observer.
        if (null == observer) {
            observer = new AmazonPurchasingObserver(activity);
            debugLog("PurchasingManager.registerObserver(" + observer.hashCode() + ")");
            PurchasingManager.registerObserver(observer);
        }
    }
    
    @Override
    public void resetIAPSupported() {
    }

    @Override
    public boolean isIAPSupported() {
        return sdkAvailable;
    }
    
    @Override
    protected boolean buyItem(String sku, int count) {
        debugLog("buyItem(" + sku + ", " + count + ")");
        // Only single-unit purchases are accepted: a count of 2 returns false without contacting
        // the SDK, as does a call before setContext or before the SDK reported availability. A
        // true result only means the request was sent; the outcome arrives later in
        // onPurchaseResponse.
        if (1 == count && null != observer && sdkAvailable) {
            debugLog("PurchasingManager.initiatePurchaseRequest(" + sku + ")");
            String requestId = PurchasingManager.initiatePurchaseRequest(sku);
            debugLog("RequestID = " + requestId);
            return true;
        }
        return false;
    }
    
    /**
     * Reports failure through the same processTransactionResponse path that server replies take,
     * with success set to false in the result map.
     */
    private void showFailureResponse() {
        debugLog("Amazon IAP Failed");

        StormHashMap callResult = new StormHashMap();
        callResult.put("success", false);
        processTransactionResponse(callResult);
    }
    
    private void processPurchaseResponse(String amazonUserId, String requestId, String purchaseToken, String sku, int status) {
        debugLog(String.format("processPurchaseResponse(amazonUserId=%s, requestId=%s, purchaseToken=%s, sku=%s, status=%d)", amazonUserId, requestId, purchaseToken, sku, status));
        // With this debug flag set, the purchase is only logged and is neither sent nor queued.
        if (StoreManager.IAP_DEBUG_BLOCKING_OUR_SERVER) {
            debugLog("Amazon iap debug:blocked request to our server " + DateFormat.getDateTimeInstance().format(new Date()));
            return;
        }
        
        if (!RootAppBase.hasLoaded) {
            // If for some reason our server isn't accessible yet, keep the purchase information
            // and enqueue it for processing later.
            RecoveredPurchase purchase = new RecoveredPurchase(amazonUserId, purchaseToken, sku);
            // Only the three values the server call needs are stored; requestId and status are not
            // kept.
            recoveredPurchases.add(purchase);
            debugLog("Storm8 API not ready yet.  Enqueueing recovered purchase for later.");
            return;
        }
        
        debugLog("Dispatching purchase information to server.");
        // Passing the observer as delegate routes the server's answer to apiCalledWithResult.
        StormApiBase.instance().processAmazonMarketTransaction(
                amazonUserId,
                purchaseToken,
                sku,
                (StormApiRequestDelegate)observer);
    }
    
    // Processes any purchases that were enqueued before the Storm8 API was ready.
    @Override
    public void ping(Context context) {
        assert(RootAppBase.hasLoaded);
        // Each queued purchase is sent with the same arguments processPurchaseResponse would have
        // used.
        for (RecoveredPurchase purchase : recoveredPurchases) {
            debugLog(String.format("Processing recovered purchase (amazonUserId=%s, purchaseToken=%s, sku=%s)", purchase.amazonUserId, purchase.purchaseToken, purchase.sku));
            purchase.processPurchase();
        }
    }
    
    /**
     * Handles both the SDK callbacks and the game server replies, so one object carries a purchase
     * from the store response to the server result.
     */
    private class AmazonPurchasingObserver extends BasePurchasingObserver implements StormApiRequestDelegate {
        
        AmazonPurchasingObserver(Context context) {
            super(context);
        }
        
        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            debugLog("onPurchaseResponse called");
            if(null == purchaseResponse) {
                debugLog("onPurchaseResponse - Failure: purchaseResponse == null");
                showFailureResponse();
            } else {
                PurchaseResponse.PurchaseRequestStatus purchaseStatus = purchaseResponse.getPurchaseRequestStatus();
                // A missing status or any status other than SUCCESSFUL ends in
                // showFailureResponse; only SUCCESSFUL goes on to the receipt checks.
                if(null == purchaseStatus || purchaseStatus != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                    if (null == purchaseStatus) {
                        debugLog("onPurchaseResponse - Failure: purchase request status == null");
                    } else {
                        debugLog("onPurchaseResponse - Failure: purchage request status != SUCCESSFUL.  Status=" + purchaseStatus.ordinal());
                    }
                    showFailureResponse();
                } else {

                    Receipt receipt = purchaseResponse.getReceipt();
                    if(receipt == null) {
                        debugLog("onPurchaseResponse - Failure: receipt == null");
                        showFailureResponse();
                    } else {

                        String amazonUserId = purchaseResponse.getUserId();
                        String purchaseToken = receipt.getPurchaseToken();
                        String sku = receipt.getSku();
                        String requestId = purchaseResponse.getRequestId();
                        
                        
                        // All four values must be present, and each missing one is logged on its
                        // own before a single failure report. requestId is required here even
                        // though processPurchaseResponse only logs it.
                        if (null == amazonUserId || null == purchaseToken || null == sku || null == requestId) {
                            if (null == amazonUserId) {
                                debugLog("onPurchaseResponse - Failure: amazonUserId == null");
                            } 
                            if (null == purchaseToken) {
                                debugLog("onPurchaseResponse - Failure: purchaseToken == null");
                            }
                            if (null == sku) {
                                debugLog("onPurchaseResponse - Failure: sku == null");
                            }
                            if (null == requestId) {
                                debugLog("onPurchaseResponse - Failure: requestId == null");
                            }
                            showFailureResponse();
                        } else {
                            // At this point the status is always SUCCESSFUL, so the ordinal passed
                            // on is that one, and it is used only in the log line.
                            processPurchaseResponse(amazonUserId, requestId, purchaseToken, sku, purchaseStatus.ordinal());
                        }
                    }
                }
            }
        }
        
        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            debugLog("Amazon IAP SDK available, isSandbox=" + isSandboxMode);
            
            // Sandbox mode turns purchases off even when ENABLE_IAP is true: isSandboxMode true
            // gives false whatever the config says.
            sdkAvailable = AppConfig.ENABLE_IAP && !isSandboxMode;
        }

        @Override
        public void apiCalledWithResult(StormHashMap callResult) {
            // A null result counts as a failed purchase and is not forwarded.
            if (null == callResult) {
                debugLog("Received callResult == null from Storm8 Server");
                showFailureResponse();
            } else {
                debugLog("Received response from Storm8 Server - success = " + callResult.getString("success"));          
                processTransactionResponse(callResult);
            }
        }

    }
    
    /**
     * Holds what is needed to resend a purchase to the server once the app has loaded.
     */
    private class RecoveredPurchase {
        private String amazonUserId;
        private String purchaseToken;
        private String sku;

        public RecoveredPurchase(String amazonUserId_, String purchaseToken_, String sku_) {
            amazonUserId = amazonUserId_;
            purchaseToken = purchaseToken_;
            sku = sku_;
        }


        public void processPurchase() {
            // Uses the same observer as delegate, so replayed purchases report back through
            // apiCalledWithResult.
            StormApiBase.instance().processAmazonMarketTransaction(amazonUserId, purchaseToken, sku, observer);
        }
    }
    
    private void debugLog(String message) {
    }
}
