/*
 * Clickable row that inflates empty_row_view and shows a single message label, optionally
 * recoloured.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.S8LayoutInflater;

public class EmptyRowView extends RelativeLayout{
	TextView label;

	public EmptyRowView(Context context) {
		super(context);
		init();
		setClickable(true);
	}

	void init() {
		LayoutInflater inflater = S8LayoutInflater
				.getInflater(getContext());
		inflater.inflate(R.layout.empty_row_view, this,true);
		label = (TextView) findViewById(R.id.label);
	}

	public void setMessage(String message) {
		label.setText(message);
	}

	/**
	 * The int overloads pass an Android string resource id to TextView.setText.
	 */
	public void setMessage(int message) {
		label.setText(message);
	}

	public void setMessage(String message, int textColor) {
		// The colour is applied before the text, through the matching plain overload.
		label.setTextColor(textColor);
		setMessage(message);
	}

	public void setMessage(int message, int textColor) {
		label.setTextColor(textColor);
		setMessage(message);
	}
}
