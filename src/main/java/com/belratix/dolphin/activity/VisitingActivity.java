/*
 * Shows a neighbour's profile page: the title from GameContext.foreignProfileInfo and a
 * ProfileCommentsView for that profile, added to xib_container. Resuming refreshes the comments.
 * postComment shows the processing state while StormApi posts, then shows a dialog for the result
 * and hard-refreshes the comments. Back returns to GameActivity with a slide_down exit.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ProfileCommentsView;

public class VisitingActivity extends S8Activity {
	protected ProfileCommentsView commentsView;

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.visiting_activity);

		ProfileInfo profile = GameContext.instance().foreignProfileInfo;
		// Without a foreign profile, the comments view gets an empty id and the title keeps its
		// layout text.
		String profileId = profile != null ? profile.profileId : "";
		TextView title = (TextView)findViewById(R.id.profile_title);
		if (title != null && profile != null) {
			title.setText(profile.name);
		}

		commentsView = new ProfileCommentsView(this, profileId);
		((ViewGroup)findViewById(R.id.xib_container)).addView(commentsView);
	}

	@Override
	public void refresh() {
		if (commentsView != null) {
			commentsView.refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	public void postComment(String comment, String profileId) {
		ViewUtil.setProcessing(true);
		StormApi.instance().postComment(comment, profileId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				// The processing state is cleared first, so the result dialog is shown without it.
				ViewUtil.setProcessing(false);
				DialogManager.instance().showDialog(VisitingActivity.this, result);
				// The null check covers a reply arriving before commentsView was built.
				if (commentsView != null) {
					commentsView.hardRefresh();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			dismissed(null);
		}
	}

	// back to the neighbour's board (opened with slide_up)
	public void dismissed(View view) {
		AppBase.instance().playTapSound();
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
	}
}
