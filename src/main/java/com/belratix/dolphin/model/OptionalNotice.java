/*
 * A display notice that adds a text and two image strings.
 */
package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

public class OptionalNotice extends DisplayNotice {
	public String text;
	public String headerImage;
	public String buttonImage;
}
