package com.belratix.base;

// A notice that the player has to see (html, text or url), built by the JSON parser.
public class MandatoryNotice extends DisplayNotice {
	public String text;
	public boolean hasButton;
	public String buttonText;
	public String buttonImage;
	public String html;
	public String url;
}
