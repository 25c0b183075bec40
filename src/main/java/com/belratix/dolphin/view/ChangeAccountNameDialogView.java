/*
 * Dialog for entering a new account name and sending it to the server. The editor's Done action
 * and the okay button both call setAccountName, which trims the text, hides the keyboard, shows
 * the processing indicator and sends the request. The callback clears the indicator and passes the
 * result to receiveSetAccountNameResponse. That method shows the server's dialog and, on success,
 * refreshes the hosting activity and closes.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.utilities.DialogManager;

public class ChangeAccountNameDialogView extends DialogView {
	protected EditText nameField;
	protected View finishIntroButton;
	protected View signUpView;
	protected Button okButton;

	public ChangeAccountNameDialogView(Context context) {
		super(context);

		S8LayoutInflater.getInflater(context).inflate(R.layout.change_account_name_dialog_view, this, true);

		nameField = (EditText) this.findViewById(R.id.name_editor);
		nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				// Only the Done action submits. Returning false for other actions leaves them to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					setAccountName();
					handled = true;
				}
				return handled;
			}
		});
		this.findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		this.findViewById(R.id.okay_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setAccountName();
			}
		});
		
		// The extra padding applies only when the device model string matches exactly.
		if ("Kindle Fire".equals(Build.MODEL)) {
			nameField.setPadding(4, 1, 0, 2);
		}

	}

	/**
	 * Puts focus on the name field; setAccountName clears that focus again before submitting.
	 */
	public void refresh() {
		nameField.requestFocus();
	}

	public void setAccountName() {
		String temp = nameField.getText().toString();
		temp = temp.trim();
		// Blank or whitespace-only input is ignored: no request is sent and the dialog stays open.
		if (temp.length() != 0) {
			nameField.clearFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			// The indicator stays on until the API callback clears it.
			ViewUtil.setProcessing(true);
			StormApi.instance().setAccountName(temp, new StormApiRequestDelegate() {
				public void apiCalledWithResult(StormHashMap callResult) {
					ViewUtil.setProcessing(false);
					ChangeAccountNameDialogView.this.receiveSetAccountNameResponse(callResult);
				}
			});
		}
	}

	protected void receiveSetAccountNameResponse(StormHashMap callResult) {
		DialogManager.instance().showDialog(getContext(), callResult);
		// On failure the dialog stays open so the name can be changed and resent. On success, the
		// cast requires the dialog's context to be an S8Activity.
		if (callResult.getBoolean("success")) {
			((S8Activity) getContext()).refresh();
			dismiss();
		}
	}
}
