/*
 * Header for the friend-request screen that holds an invite text field, the player's account name
 * and a button to pick one. An invite can be sent from the Done key or the invite button, and it
 * needs an account name. Without a name it opens the name-picking overlay instead; with one it
 * passes the typed text to the social activity and empties the field. refresh() must be called to
 * switch between showing the name and showing the choose button.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.model.UserInfo;

public class FriendRequestHeader extends RelativeLayout {
	protected EditText inviteField;
	protected TextView accountNameLabel;
	protected TextView chooseAccountNameLabel;
	protected TextView accountTextLabel;
	protected Button chooseAccountNameButton;

	public FriendRequestHeader(Context context) {
		super(context);
		this.init();
	}

	void init() {
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(R.layout.friend_request_header, this, true);

		inviteField = (EditText)this.findViewById(R.id.invite_field);
		accountNameLabel = (TextView)this.findViewById(R.id.account_name_label);
		chooseAccountNameButton = (Button)this.findViewById(R.id.choose_account_name_button);

		// One specific device model gets tighter padding on the invite field.
		if ("Kindle Fire".equals(Build.MODEL)) {
			inviteField.setPadding(4, 1, 0, 2);
		}

		inviteField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Only the Done action is consumed; returning false for other actions leaves them
				// to the default editor handling.
				boolean handled = (actionId == EditorInfo.IME_ACTION_DONE);
				if (handled)
					FriendRequestHeader.this.sendAccountInvite();
				return handled;
			}
		});
		chooseAccountNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FriendRequestHeader.this.chooseAccountName();
			}
        });
		this.findViewById(R.id.invite_friend_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FriendRequestHeader.this.sendAccountInvite();
			}
        });
	}

	void refresh() {
		UserInfo userInfo = GameContext.instance().userInfo;

		// A null or empty name counts as unset.
		if (userInfo.accountName != null && userInfo.accountName.length() > 0) {
			accountNameLabel.setText(userInfo.accountName);
			accountNameLabel.setVisibility(View.VISIBLE);
			chooseAccountNameButton.setVisibility(View.INVISIBLE);
		} else {
			accountNameLabel.setVisibility(View.INVISIBLE);
			chooseAccountNameButton.setVisibility(View.VISIBLE);
		}
	}

	void chooseAccountName() {
		ChangeAccountNameDialogView changeAccountNameDialogView = new ChangeAccountNameDialogView(this.getContext());
		// The dialog is shown first and then filled by refresh().
		ViewUtil.showOverlay(changeAccountNameDialogView);
		changeAccountNameDialogView.refresh();
	}

	void sendAccountInvite() {
		UserInfo userInfo = GameContext.instance().userInfo;
		if (userInfo.accountName == null || userInfo.accountName.length() == 0) {
			this.chooseAccountName();
		} else {
			if (this.getContext() instanceof SocialActivity) {
				SocialActivity activity = (SocialActivity) this.getContext();
				activity.invite(inviteField.getText().toString());
			}

			// The field is cleared even when the context is not the social activity and no invite
			// was sent.
			inviteField.clearFocus();
			inviteField.setText("");
		}
	}
}
