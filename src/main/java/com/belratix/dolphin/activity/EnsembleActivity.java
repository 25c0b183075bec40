/*
 * Hosts an EnsembleListView inside the layout's container, passes refresh on to it, and on close
 * or back returns to the game board with a slide.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.R;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.EnsembleListView;

public class EnsembleActivity extends S8Activity {
	protected EnsembleListView ensembleListView;

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.ensemble_activity);

		ensembleListView = new EnsembleListView(this);
		((ViewGroup)findViewById(R.id.xib_container)).addView(ensembleListView);
	}

	@Override
	public void refresh() {
		// refresh may come before onCreate has built the list.
		if (ensembleListView != null) {
			ensembleListView.refresh();
		}
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			dismissed(null);
		}
	}

	public void dismissed(View view) {
		AppBase.instance().playTapSound();
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
	}
}
