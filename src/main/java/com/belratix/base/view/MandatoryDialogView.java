/*
 * Shows a notice inside a dialog as a WebView page, with an optional button that closes the
 * dialog. init picks what to load in priority order: raw HTML with the notice URL as its base,
 * plain text wrapped in a vertically centred HTML table, or the notice URL itself. Every link the
 * page tries to open passes through the WebViewClient to shouldOverrideUrlLoading. That method
 * intercepts paths equal to "/delegate", and when they carry a non-empty goToAppId it starts a
 * VIEW activity through the "AppBase" object from ConfigManager.
 */
package com.belratix.base.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.belratix.base.ConfigManager;
import com.belratix.base.MandatoryNotice;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class MandatoryDialogView extends DialogView {
    WebView webView;
    Button button;

    public MandatoryDialogView(Context context) {
        super(context);

        // Inflating with attachToRoot true makes the layout's children part of this view, so the
        // findViewById lookups below can find them.
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        inflater.inflate(ResourceHelper.getLayout("mandatory_dialog_view"), this, true);

        this.webView = (WebView)findViewById(ResourceHelper.getId("web_view"));
        this.button = (Button)findViewById(ResourceHelper.getId("main_button"));

        this.button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                buttonPressed();
            }
        });

        // Returning true from this callback stops the WebView from loading the URL itself.
        // Forwarding to the outer method lets subclasses change the handling.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return MandatoryDialogView.this.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    public void buttonPressed() {
        dismiss();
    }

    /**
     * The close button's visibility is the only signal, so a notice whose hasButton is false
     * reports as not dismissable.
     */
    public boolean isDismissable() {
        return this.button.getVisibility() == View.VISIBLE;
    }

    public void init(MandatoryNotice notice) {
        // Both branches set visibility explicitly, so a later init call overwrites whatever an
        // earlier one left.
        if (!notice.hasButton) {
            this.button.setVisibility(View.INVISIBLE);
        } else {
            this.button.setVisibility(View.VISIBLE);
        }

        // Empty strings count as absent, so a notice with html "" and non-empty text takes the
        // text branch.
        if(notice.html != null && notice.html.length() > 0) {
            this.webView.loadDataWithBaseURL(notice.url, notice.html, null, "UTF-8", null);
        } else if(notice.text != null && notice.text.length() > 0) {
            // The text is concatenated into the markup unescaped, so any tags in it are rendered.
            // The table fills the page so that the cell's vertical-align keeps the text centred.
            String html = "<html><body style=\"font-family: Helvetica; background: none\"><table style=\"height: 100%25; width:100%25\"><tr><td style=\"vertical-align: middle\">" + notice.text + "</td></tr></table></body></html>";
            this.webView.loadData(html, "text/html", "UTF-8");
            }
        else {
            this.webView.loadUrl(notice.url);
        }
    }

    /**
     * Splits on "&" and then "="; for duplicate keys the last pair wins. For example,
     * "goToAppId=12&x&y=" gives {goToAppId: "12"}: "x" has no "=", and split drops the trailing
     * empty string of "y=". Values pass through URLEncoder, so "a b" is stored as "a+b". An empty
     * query gives an empty map.
     */
    protected HashMap<String, String> parseQuery(String query) {
        HashMap<String, String> dict = new HashMap();
        String[] keyValuePairs = query.split("&");

        for(String s: keyValuePairs) {
            String[] splitPair = s.split("=");
            if(splitPair.length >= 2) {
                try {
                    dict.put(splitPair[0], URLEncoder.encode(splitPair[1], "UTF-8"));
                } catch(UnsupportedEncodingException ex) {
                }
            }
        }

        return dict;
    }

    /**
     * Returns false for every other path and for strings java.net.URL rejects, so the WebView
     * loads those normally.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String request) {
        boolean handled = false;

        try {
            URL url = new URL(request);
            if(url.getPath().equals("/delegate")) {
                // A URL without a query yields null from getQuery, so it is replaced by "" before
                // splitting.
                HashMap<String, String> params = parseQuery(url.getQuery() == null ? "" : url.getQuery());
                String goToAppId = params.get("goToAppId");
                if(goToAppId != null && goToAppId.length() > 0) {
                    try {
                        // The goToAppId value only decides whether this runs; the intent always
                        // targets the same fixed store page.
                        Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/category/GAME"));
                        RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
                        appBase.startActivity(i);
                    } catch (Exception e) {
                        Log.e("Storm8", "loading URL=http://play.google.com/store/apps/category/GAME error", e);
                    }
                }
                // Any "/delegate" URL counts as handled even without goToAppId, so the WebView
                // never navigates to it.
                handled = true;
            }
        } catch (MalformedURLException localMalformedURLException) {
        }
        return handled;
    }
}
