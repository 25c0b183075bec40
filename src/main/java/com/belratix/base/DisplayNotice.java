package com.belratix.base;

// A notice of the login data (mandatoryNotices, optionalNotices), built by the JSON parser.
public class DisplayNotice {
	public String action;
	public String icon;
}
