/*
 * Runs game server API calls over HTTP and hands the parsed JSON results back on the UI thread.
 * Blocking calls go through a shared queue that the run() loop drains one at a time, while
 * non-blocking calls each get a thread of their own; the sync variants park the caller on the
 * ApiCall monitor until the request finishes. executeApiCall signs the serialized parameters with
 * a native hash of session token, method and context, and executeHttpRequest sends the request
 * with retries. receivedApiCallResult merges any gameData into the RootGameContext before it
 * notifies the delegates. HttpClient objects are reused through a static pool, and a failed queued
 * call flushes every call still waiting in the queue.
 */
package com.belratix.base;

import android.util.Log;

import com.belratix.dolphin.AppBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Each instance is its own worker thread, and the constructor starts it, so an instance begins
 * draining its queue as soon as it exists.
 */
public class StormApiBase extends Thread {

    /**
     * Global listener that receivedApiCallResult notifies on the UI thread, both before and after
     * the per-call delegate.
     */
    public StormApiDelegate delegate;
    /**
     * Guarded by its own monitor. Producers offer a call and then notify, and run() polls or waits
     * while holding the same lock.
     */
    protected Queue<ApiCall> queue;
    public static final boolean usePost = true;
    public static final boolean useCompression = true;
    /**
     * With 2, executeHttpRequest is entered with retries 2, 1 and 0, which allows at most three
     * attempts per call.
     */
    private static final int RETRIES = 2; // Number of total retries
    private static final int RETRY_INTERVAL = 1000; // Milliseconds to wait before retrying request, exponential back off
    public static final int MAINTENANCE_REQUEST_ERROR_CODE = -1999;

    public static StormApiBase instance() {
        return (StormApiBase) ConfigManager.instance().getValue("StormApi");
    }

    // methods to implement for subclasses, and the native methods
    protected String getApiContext() {
        return null;
    }

    /**
     * A call counts as blocking unless a subclass marks it non-blocking. With the default below,
     * every method goes through the queue.
     */
    protected boolean isBlockingCall(String method) {
        return isNonBlockingCall(method) == false;
    }
    
    protected boolean isNonBlockingCall(String method) { // default implementation
        return false;
    }
    
    /**
     * Hook that executeApiCall runs before it serializes the parameters, so anything added here is
     * both hashed and sent.
     */
    protected void addPiggyBackedParameters(ApiCall apiCall){

    }

    public void getAds(StormApiRequestDelegate delegate) {
    }
    
    public void applyChanges(StormApiRequestDelegate delegate) {
    }
    
    public void processAndroidMarketTransactions(int transactionId,
            String receiptData, String signature,
            StormApiRequestDelegate delegate) {
        // The transaction id is sent as a string, for example 42 becomes "42".
        StormHashMap params = new StormHashMap();
        params.put("id", String.valueOf(transactionId));
        params.put("data", receiptData);
        params.put("signature", signature);
        asyncCallMethod("processAndroidMarketTransactions", params, delegate);
    }

    public void processAmazonMarketTransaction(String amazonUserID, String token,
            String sku, StormApiRequestDelegate delegate) {
        StormHashMap params = new StormHashMap();
        params.put("userId", amazonUserID);
        params.put("token", token);
        params.put("sku", sku);
        asyncCallMethod("processAmazonMarketTransaction", params, delegate);        
    }

    /**
     * The result becomes the sh query parameter that executeApiCall appends to the request URL.
     */
    public static native String calculateHash(String sessionToken, String method,
            String parameters, String apiContext);

    public static native String calculateHmac(String dataToDigest, String key);

    public JSONObject cachedJsonResponse = null;
    /**
     * Written only after a login response is parsed, on whichever thread ran that request.
     */
    public String cachedJsonString = null;
    public String cachedSystemDataVersion = null;
    
    private static final int MAX_NUM_HTTP_CLIENTS = 5;
    /**
     * Static, so every instance shares it. All access to it goes through its own monitor.
     */
    private static final Queue<HttpClient> httpClients = new LinkedList<HttpClient>();

    // constructor
    public StormApiBase() {
        // The queue is created before start(), so run() never sees a null queue.
        queue = new LinkedList<ApiCall>();
        start();
    }

    // get and free http client
    protected HttpClient checkOutHttpClient() {
        HttpClient result;
        synchronized (httpClients) {
            result = httpClients.poll();
        }

        // When the pool is empty, a new client is created outside the lock.
        if (result == null) {
            result = new DefaultHttpClient();
        }
        return result;
    }

    protected void checkInHttpClient(HttpClient httpClient) {
        synchronized (httpClients) {
            // Holds at most five idle clients. Any client returned beyond that is simply not kept.
            if (httpClients.size() < MAX_NUM_HTTP_CLIENTS) {
                httpClients.offer(httpClient);
            }

            // otherwise discard it. already have enough
        }
    }

    // module to perform network calls
    public void run() {
        // The worker never leaves this loop, so the thread lives for the rest of the process.
        while (true) {
            ApiCall apiCall = null;
            synchronized (queue) {
                apiCall = queue.poll();
                if (apiCall == null) {
                    // wait if we didn't find anything in the queue
                    try {
                        // The wait releases the queue lock until a producer notifies. The second
                        // poll can still return null after an interrupt, which the null check
                        // below handles.
                        queue.wait();
                    } catch (InterruptedException e) {
                        // don't care
                    }
                    apiCall = queue.poll();
                }
            }

            if (apiCall != null) {
                HttpClient httpClient = checkOutHttpClient();
                // This counts as success only if the response has a callResult with
                // requestErrorCode 0, no sessionTimeOut server error and success set to true.
                boolean apiCallSuccess = executeApiCall(httpClient, apiCall);

                if (!apiCallSuccess) {
                    // discard queued requests after a failed call and report them as failed
                    synchronized(queue) {
                        RootAppBase.runOnUiThread(new Runnable() {
                            // The copy is made while the queue lock is held and before clear(), so
                            // the UI thread still reports the calls that this thread drops.
                            Queue<ApiCall> pendingCalls = new LinkedList<ApiCall>(queue);
                            public void run() {
                                StormHashMap callResult = new StormHashMap();
                                callResult.put("success", false);
                                // Every pending delegate receives the same map, which holds only
                                // success false.
                                for (ApiCall tempApiCall : pendingCalls) {
                                    // this is just to avoid a hang for the requester, let the error handlers do their stuff
                                    if (tempApiCall.delegate != null) {
                                        tempApiCall.delegate.apiCalledWithResult(callResult);
                                    }
                                }
                            }
                        });
                        // Sync callers waiting on a dropped call are woken here, because their
                        // calls will never reach executeApiCall and would otherwise wait forever.
                        for (ApiCall pendingCall : queue) {
                            if (pendingCall.synchronously) {
                                synchronized (pendingCall) {
                                    pendingCall.notify();
                                }
                            }
                        }
                        queue.clear();
                    }
                }

                // The client goes back to the pool after every queued call, whether it succeeded
                // or failed.
                checkInHttpClient(httpClient);
            }
        }
    }

    public void asyncCallMethod(String method, StormHashMap parameters,
            StormApiRequestDelegate delegate) {
        final ApiCall apiCall = new ApiCall(method, parameters, delegate);
        apiCall.synchronously = false;

        if (isBlockingCall(method)) {
            synchronized (queue) {
                queue.offer(apiCall);
                queue.notify();
            }
        } else { // non-blocking calls
            // A non-blocking call's success is ignored, so its failure never flushes the queue.
            new Thread() {
                ApiCall call = apiCall;
                @Override
                public void run() {
                    HttpClient httpClient = checkOutHttpClient();
                    executeApiCall(httpClient, call);
                    checkInHttpClient(httpClient); // return when done
                }
            }.start();
        }
    }

    public void syncCallMethod(String method, StormHashMap parameters,
            StormApiRequestDelegate delegate) {
        final ApiCall apiCall = new ApiCall(method, parameters, delegate);
        apiCall.synchronously = true;

        if (isBlockingCall(method)) {
            // The caller locks apiCall before it enqueues. The worker's notify must take that same
            // monitor, so it can't run until wait() releases it, and the wakeup can't be lost.
            synchronized (apiCall) {
                synchronized (queue) {
                    queue.offer(apiCall);
                    queue.notify();
                }

                try {
                    // This returns once the HTTP request ends, which can be before the UI thread
                    // has handed the result to the delegate.
                    apiCall.wait();
                } catch (InterruptedException e) {
                    // don't care
                }
            }
        } else { // non-blocking calls
            // This takes the same lock-before-start step as the blocking branch, so the new
            // thread's notify waits until this thread is waiting.
            synchronized (apiCall) {
                new Thread() {
                    ApiCall call = apiCall;
                    @Override
                    public void run() {
                        HttpClient httpClient = checkOutHttpClient();
                        executeApiCall(httpClient, call);
                        checkInHttpClient(httpClient); // return when done
                    }
                }.start();

                try {
                    apiCall.wait();
                } catch (InterruptedException e) {
                    // don't care
                }
            }
        }
    }

    protected boolean executeApiCall(HttpClient httpClient, final ApiCall apiCall) {
        String apiContext = getApiContext();
        String nflrt = "";
        String st = "";

        RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
        // The token stays empty when there is no session or the session has no token.
        if (gameContext.session != null) {
            st = gameContext.session.getString("token");

            if (st == null) {
                st = "";
            }
        }

        final String method = apiCall.method;

        addPiggyBackedParameters(apiCall);
        String parametersString = null;
        // Null parameters are serialized as an empty JSON object, "{}".
        if (apiCall.parameters != null){
            JSONObject json = new JSONObject(apiCall.parameters);
            parametersString = json.toString();
        } else{
            JSONObject json = new JSONObject();
            parametersString = json.toString();
        }

        String sh = "";
        String nativeSh = "";
        // Login is hashed and sent with an empty session token, even when a session already
        // exists.
        if (method.equals("login")) {
            // login is sent without a session token
            st = "";
            sh = calculateHash(st, method, parametersString, apiContext);
            nativeSh = calculateHash(st, method, parametersString,
                    apiContext);
        } else {
            sh = calculateHash(st, method, parametersString, apiContext);
            nativeSh = calculateHash(st, method, parametersString,
                    apiContext);
        }
        // If the two hash results differ, both values and the inputs are logged and the process
        // ends.
        if (!sh.equals(nativeSh)) {
            Log.d(
                    "GameLog",
                    "The new hash function doesn't match. Got: "
                            + nativeSh
                            + ", expected: "
                            + sh);
            Log.d(
                    "GameLog",
                    "Input: " + method + ", " + parametersString
                            + ", " + apiContext);
            System.exit(1);
        }

        // The base URL is read from the system property storm.api.url, with a built-in default.
        // nflrt is always empty here, and ctx, st and sh are URL-encoded.
        final String urlString = System.getProperty("storm.api.url", "https://game.example/api.php") + "?cv=1.5.5.7.3s24&method=" + method +
                "&ctx=" + URLEncoder.encode(apiContext) +
                "&nflrt=" + URLEncoder.encode(nflrt) +
                "&st=" + URLEncoder.encode(st) +
                "&sh=" + URLEncoder.encode(sh);

        StormHashMap rv = null;
        rv = executeHttpRequest(httpClient, apiCall, urlString, parametersString, RETRIES);
        // The sync caller is woken before the result reaches the UI thread, as noted in
        // syncCallMethod.
        if (apiCall.synchronously) {
            // synchronously called
            synchronized (apiCall) {
                apiCall.notify();
            }
        }

        final StormHashMap result = rv;

        // Delivery always goes through the UI thread, including a null result, which
        // receivedApiCallResult turns into a connection error.
        RootAppBase.runOnUiThread(new Runnable() {
            ApiCall call = apiCall;
            StormHashMap apiResult = result;
            public void run() {
                receivedApiCallResult(call, apiResult);
            }
        });

        // This stays false when the response is null or has no callResult, and a false value makes
        // run() flush the queue.
        boolean callSuccess = false;
        if (result != null) {
            StormHashMap callResult = result.getDictionary("callResult");
            if (callResult != null) {
                callSuccess = callSucceeded(callResult);
                callSuccess = (callSuccess && callResult.getBoolean("success"));
            }

        }

        return callSuccess;
    }

    /**
     * Sends the API request (POST for long parameters, GET otherwise) and parses
     * the JSON response, retrying with exponential back off.
     *
     * @param httpClient
     * @param apiCall
     * @param urlString
     * @param parametersString
     * @param retries
     * @return the parsed response, or null on failure
     */
    protected StormHashMap executeHttpRequest(HttpClient httpClient, ApiCall apiCall, String urlString,
            String parametersString, int retries) {
        StormHashMap rv = null;

        // A negative retry count ends the recursion with a null result.
        if (retries < 0) {
            return rv;
        }

        // Exponential back off
        int waitMilliseconds = (RETRIES - retries) <= 0 ? 0 : (1 << (RETRIES - retries - 1)) * RETRY_INTERVAL;
        // The back off grows with each attempt: retries 2 waits 0 ms, retries 1 waits (1<<0)*1000
        // = 1000 ms, and retries 0 waits (1<<1)*1000 = 2000 ms.
        if (waitMilliseconds > 0) {
            try {
                Thread.sleep(waitMilliseconds);
            } catch (InterruptedException e) {
            }
        }

        // Only a missing entity, IllegalStateException and the catch-all Exception retry. The
        // other caught failures return rv as it stands, normally null.
        try {
            AppBase.markTime("execute " + apiCall.method + ":start HTTP request");

            // Construct the parameters need for post
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            // The whole parameter JSON travels as a single form field named p.
            params.add(new BasicNameValuePair("p", parametersString));

            HttpRequestBase httpRequest = null;

            // Parameter strings of 100 characters or more go as a POST form body, and shorter ones
            // as GET query text. For example, "{}" has length 2, so it is sent by GET.
            if (parametersString.length() >= 100) {
                httpRequest = new HttpPost(urlString);
                httpRequest.setHeader("Accept-Encoding", "gzip,deflate");
                ((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            } else {
                String ulrStringWithParamsEncoded = urlString + "&" + URLEncodedUtils.format(params, "UTF-8");
                httpRequest = new HttpGet(ulrStringWithParamsEncoded);
                httpRequest.setHeader("Accept-Encoding", "gzip,deflate");
            }

            HttpResponse response = httpClient.execute(httpRequest);
            HttpEntity httpEntity = response.getEntity();

            if (httpEntity != null) {
                AppBase.markTime("execute " + apiCall.method + ":processing HTTP result");
                InputStream instream = httpEntity.getContent();
                Header contentEncoding = httpEntity.getContentEncoding();
                // The stream is unwrapped only for gzip or deflate. Any other encoding value is
                // read as raw text.
                if (contentEncoding != null && useCompression) {
                    if(contentEncoding.getValue().equals("gzip")) {
                        instream = new GZIPInputStream(instream);
                    } else if(contentEncoding.getValue().equals("deflate")) {
                        instream = new InflaterInputStream(instream);
                    }
                }
                // readLine drops line breaks, and JSON tolerates that because breaks are only
                // whitespace outside string values.
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                StringBuffer strbuffer = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    strbuffer.append(line);

                }
                instream.close();
                reader.close();
                String jsonString = strbuffer.toString();
                AppBase.markTime("execute " + apiCall.method + ":before JSONObject " + jsonString.length());
                rv = JsonParserYajl.instance().parse(jsonString);

                // For login, the raw JSON is cached together with gameData.systemDataVersion, or
                // with "" when gameData is absent.
                if ("login".equals(apiCall.method)) {
                    cachedJsonString = jsonString;
                    StormHashMap gameData = rv.getDictionary("gameData");
                    if(gameData != null){
                        cachedSystemDataVersion = gameData.getString("systemDataVersion");
                    } else {
                        cachedSystemDataVersion = "";
                    }
                }
                AppBase.markTime("execute " + apiCall.method + ":after generating map");
                // gives gc opportunity to run at most appropriate time
                System.gc();
                AppBase.markTime("execute " + apiCall.method + ":after gc");
            } else {
                // A response with no entity counts as a failed attempt and retries with one fewer
                // retry left.
                rv = executeHttpRequest(httpClient, apiCall, urlString, parametersString, retries - 1);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("GameLog", "", e);
        } catch (ClientProtocolException e) {
            Log.e("GameLog", "", e);
        } catch (IllegalStateException e) {
            Log.e("GameLog", "", e);
            rv = executeHttpRequest(httpClient, apiCall, urlString, parametersString, retries - 1);
        } catch (UnknownHostException e) {
            // ignore errors if the device has no connection
            Log.e("GameLog", "", e);
        } catch (NoRouteToHostException e) {
            // ignore errors  if the device has no connection
            Log.e("GameLog", "", e);
        } catch (OutOfMemoryError e) {
            Log.e("GameLog", "", e);
            // After an OutOfMemoryError, the method asks for a collection and returns without
            // retrying.
            System.gc();
        } catch (Exception e) {
            // ignore connection issues
            Log.e("GameLog", "StormApi IOException method:" + apiCall.method, e);
            rv = executeHttpRequest(httpClient, apiCall, urlString, parametersString, retries - 1);
        }
        return rv;
    }

    protected void receivedApiCallResult(ApiCall apiCall, StormHashMap result) {
        // A null result reaches only the per-call delegate, with success false and connectionError
        // true. The global delegate is not told.
        if (result == null) {
            if (apiCall.delegate != null) {
                // treat null value as an error
                StormHashMap callResult = new StormHashMap();
                callResult.put("success", new Boolean(false));
                callResult.put("connectionError", new Boolean(true));
                apiCall.delegate.apiCalledWithResult(callResult);
            }
            return;
        }

        // merge gameData before notifying the delegates
        StormHashMap gameData = result.getDictionary("gameData");
        // gameData is merged before any delegate runs, so handlers already see the updated context
        // fields. mergeChanges sets the public fields named by the keys, then the updateGameData
        // hook runs, then cacheUserInfo runs if userInfo is present.
        if (gameData != null) {
            RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
            gameContext.mergeChanges(gameData);
            updateGameData(gameData);


            if(gameData.containsKey("userInfo")){
                gameContext.cacheUserInfo();
            }
        }
        StormHashMap callResult = result.getDictionary("callResult");
        // A response with no callResult is reported to the delegates as success false.
        if (callResult == null) {
            callResult = new StormHashMap();
            callResult.put("success", new Boolean(false));
        }
        // The order is fixed: the global willReceiveResult first, then the call's own delegate,
        // then the global didReceiveResult.
        if (delegate != null) {
            delegate.willReceiveResult(callResult);
        }
        if (apiCall.delegate != null) {
            apiCall.delegate.apiCalledWithResult(callResult);
        }
        if (delegate != null) {
            delegate.didReceiveResult(callResult);
        }

    }

    protected void updateGameData(StormHashMap newGameData) {
    }

    public static boolean callSucceeded(StormHashMap callResult) {
        // A call succeeds only when requestErrorCode is 0 and serverErrorCode is not
        // "sessionTimeOut". For example, code 0 with "sessionTimeOut" gives false.
        boolean callSucceeded = (callResult.getInt("requestErrorCode") == 0) ? true : false;
        String serverErrorCode = null;
        if (callSucceeded) {
            serverErrorCode = callResult.getString("serverErrorCode");
            if (serverErrorCode != null && serverErrorCode.equals("sessionTimeOut")) {
                callSucceeded = false;
            }
        }
        return callSucceeded;
    }
    
    public void setDeviceToken(String token, StormApiRequestDelegate delegate) {
        // A null or empty token sends no call, and the delegate is never invoked.
        if (token != null && token.length() > 0) {
            StormHashMap parameters = new StormHashMap();
            parameters.put("deviceToken", token);
            asyncCallMethod("setDeviceToken", parameters, delegate);
        }
    }

}
