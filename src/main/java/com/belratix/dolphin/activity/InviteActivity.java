/*
 * Offers two ways to invite friends: a mail chooser prefilled with subject and body, and an SMS
 * app prefilled with a text, all texts taken from the app constants. Both back paths return to the
 * main menu with a flip.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;

public class InviteActivity extends S8Activity {

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.invite_activity);

		onClick(R.id.invite_with_email_button, new View.OnClickListener() {
			public void onClick(View v) {
				inviteWithEmail(v);
			}
		});
		onClick(R.id.invite_with_text_button, new View.OnClickListener() {
			public void onClick(View v) {
				inviteWithText(v);
			}
		});
		onClick(R.id.back_button, new View.OnClickListener() {
			public void onClick(View v) {
				goBack(v);
			}
		});
	}

	/**
	 * Buttons absent from the layout are skipped.
	 */
	private void onClick(int id, View.OnClickListener listener) {
		View view = findViewById(id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	public void inviteWithEmail(View sender) {
		AppConstants constants = GameContext.instance().appConstants;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, constants.invitationEmailSubject);
		intent.putExtra(Intent.EXTRA_TEXT, constants.invitationEmailBody);
		intent.setType("text/plain");
		// The chooser lets the user pick any app that handles a plain-text ACTION_SEND.
		startExternalActivity(Intent.createChooser(intent, "Send invite mail..."));
	}

	public void inviteWithText(View sender) {
		String body = GameContext.instance().appConstants.invitationTextBody;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", ""));
		// sms_body is the extra SMS apps read as the prefilled message text.
		intent.putExtra("sms_body", body);
		intent.setType("vnd.android-dir/mms-sms");
		// If starting fails, e.g. with no app to take the SMS, the user gets a failure dialog
		// instead of a crash.
		try {
			startExternalActivity(intent);
		} catch (Exception e) {
			MessageDialogView.getViewWithFailureMessage(this, "SMS is not supported on this device!").show();
		}
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			goBack(null);
		}
	}

	public void goBack(View view) {
		AppBase.instance().playTapSound();
		AppBase.jumpToPage("MainMenuActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
}
