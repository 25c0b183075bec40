package com.belratix.dolphin.drive;

public class UI {
	public static final int UI_USER_INTERFACE_IDIOM_PHONE = 0;

	/**
	 * On Android the GL surface is already laid out in landscape, so the scene must not be turned: the camera
	 * takes the phone orientation (no screen rotation) on every device.
	 */
	public static int UI_USER_INTERFACE_IDIOM() {
		return UI_USER_INTERFACE_IDIOM_PHONE;
	}
}
