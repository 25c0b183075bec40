package com.belratix.base.view;

/**
 * The ViewHolder of an S8ImageButton: the downloaded image becomes the button's image.
 */
public class ButtonHolder extends ViewHolder {
	public ButtonHolder(S8ImageButton button) {
		super(button);
	}
}
