/*
 * Shows the bundled help page in a WebView with a transparent background; back first steps back
 * through the page history and then returns to the main menu.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.webkit.WebView;

import com.belratix.app.R;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;

public class HelpActivity extends S8Activity {
	public static final String HELP_URL = "file:///android_asset/help.html";

	protected WebView helpView;

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.help_activity);

		helpView = (WebView)findViewById(R.id.web_view);
		helpView.setBackgroundColor(0);
		helpView.loadUrl(HELP_URL);

		View backButton = findViewById(R.id.back_button);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBack(v);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		if (ViewUtil.handleBackPressed()) {
			return;
		}
		// Links followed inside the help are undone one at a time before the screen is left.
		if (helpView != null && helpView.canGoBack()) {
			helpView.goBack();
		} else {
			goBack(null);
		}
	}

	public void goBack(View view) {
		AppBase.instance().playTapSound();
		AppBase.jumpToPage("MainMenuActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
}
