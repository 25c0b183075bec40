package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

// A notice the player opens from the notice button (gameData.optionalNotices).
public class OptionalNotice extends DisplayNotice {
	public String text;
	public String headerImage;
	public String buttonImage;
}
