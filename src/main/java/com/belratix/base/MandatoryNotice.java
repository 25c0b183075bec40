/*
 * Display notice adding text, an optional button with text and image, HTML and a URL.
 */
package com.belratix.base;

public class MandatoryNotice extends DisplayNotice {
	public String text;
	public boolean hasButton;
	public String buttonText;
	public String buttonImage;
	public String html;
	public String url;
}
