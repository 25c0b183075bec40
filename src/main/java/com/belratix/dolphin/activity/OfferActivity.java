/*
 * Shows a web page of offers whose address comes from the game context. Links using http or https
 * stay inside the view, and any other scheme is handed to the system. The frame width is derived
 * from the screen, and the border and web view are sized from that width. Back steps through the
 * web view's history before returning to the game screen.
 */
package com.belratix.dolphin.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.ScreenMetrics;

public class OfferActivity extends S8Activity {
	WebView offerView;
	
	@Override
	protected void onCreate() {
		super.onCreate();
		
		setContentView(ResourceHelper.getLayout("offer_activity"));
		
		offerView = (WebView)findViewById(ResourceHelper.getId("offer_view"));
		WebSettings settings = offerView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		offerView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		offerView.loadUrl(GameContext.instance().offersHtml);
		offerView.setBackgroundColor(0);
		offerView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link passes through here and true is returned, so the WebView never loads
				// a link by itself.
				if  (!(url.startsWith("http:") || url.startsWith("https:"))) {
					if (url.startsWith("tpbow")) {
						// When the URL starts with this prefix, its first five characters are
						// removed and the rest is opened as a URI.
						url = url.substring(5);
					}
					// Otherwise allow the OS to handle it
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// If no app can open the URI, the exception is caught and the current page
					// stays.
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		
		RelativeLayout offerFrame = (RelativeLayout)findViewById(ResourceHelper.getId("offer_frame"));
		// The width is the oriented screen width less 100 scaled units, but at least 480 density
		// units; at 1280 wide with scale and density 1 this is max(1180, 480) = 1180.
		int width = (int)Math.max(ScreenMetrics.orientedWidth() - 100 * ScreenMetrics.scale(), 480 * ScreenMetrics.density);
		offerFrame.getLayoutParams().width = width;

		ImageView offerBoarder = (ImageView)findViewById(ResourceHelper.getId("bevel_inside"));
		// The border is 90 density units narrower than the frame, and the web view is 97 narrower.
		offerBoarder.getLayoutParams().width = (int)(offerFrame.getLayoutParams().width - 90 * ScreenMetrics.density);

		offerView.getLayoutParams().width = (int)(offerFrame.getLayoutParams().width - 97 * ScreenMetrics.density);

		
		TextView versionLabel = (TextView)findViewById(R.id.version_label);
		String version = new StringBuilder(getResources().getString(R.string.app_name)).append(" ").append(AppBase.getVersionName()).toString();		
		versionLabel.setText(version);
	}

	@Override
	public void refresh() {
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the page history first, and with none left it leaves the same way the close
		// button does.
		if (offerView != null && offerView.canGoBack()) {
			offerView.goBack();
		} else {
			dismissed(null);
		}
	}
	
	public void dismissed(View view) {
		AppBase.instance().playTapSound();
		// Returns to GameActivity with a slide animation, whichever page opened this one.
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);		
	}
}
