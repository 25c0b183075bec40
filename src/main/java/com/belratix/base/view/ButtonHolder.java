/*
 * View holder wrapping an S8ImageButton, adding nothing to ViewHolder.
 */
package com.belratix.base.view;

public class ButtonHolder extends ViewHolder {
	public ButtonHolder(S8ImageButton button) {
		super(button);
	}
}
