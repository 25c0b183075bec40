/*
 * Base notice data: an action string and an icon name.
 */
package com.belratix.base;

public class DisplayNotice {
	public String action;
	public String icon;
}
