/*
 * Shows a dialog that reports coins earned and closes when its okay button is tapped.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;

public class WelcomeBackView extends DialogView {

	public TextView coinsEarnedLabel;
	public WelcomeBackView(Context context, long coins, int newRanking) {
		super(context);
		// Attaching the inflated layout to this view lets the following findViewById calls find
		// the label and button.
		S8LayoutInflater.getInflater(context).inflate(R.layout.welcome_back_view, this, true);

		
		this.coinsEarnedLabel = (TextView)this.findViewById(R.id.coins_earned_label);
		
		this.findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View b) {
				WelcomeBackView.this.dismiss();
			}
		});

		// init runs last, once coinsEarnedLabel has been assigned; an override that reads it would
		// fail if called earlier.
		this.init(coins, newRanking);
	}
	
	protected void init(long coins, int newRanking) {
		// The coin count goes through StringUtil.stringWithAmount before display.
		this.coinsEarnedLabel.setText(StringUtil.stringWithAmount(coins));
	}
}
