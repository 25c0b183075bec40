/*
 * Mandatory notice carrying the layout of an announcement: its size, background image, a text box
 * with font size and RGBA colour, button and close rectangles, close delay and whether the screen
 * is tappable.
 */
package com.belratix.base;

public class AnnouncementNotice extends MandatoryNotice {
	public boolean showingNotice;
	public int width;
	public int height;
	public String backgroundImageUrl;
	public int textX;
	public int textY;
	public int textW;
	public int textH;
	public float textFontSize;
	public int textR;
	public int textG;
	public int textB;
	public int textA;
	public int buttonX;
	public int buttonY;
	public int buttonW;
	public int buttonH;
	public boolean closeButtonVisible;
	public String closeButtonImageUrl;
	public int closeX;
	public int closeY;
	public int closeW;
	public int closeH;
	public float closeDelay;
	public boolean isScreenTappable;
}
