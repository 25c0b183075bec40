/*
 * Lazily created singleton over TutorialParserBase; the private constructor makes instance() the
 * only way to get one, and no behaviour is added.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.dolphin.controllers.helpers.TutorialParserBase;

public class TutorialParser extends TutorialParserBase {
	private static TutorialParser instance = null;

	public static TutorialParser instance() {
		if (instance == null) {
			instance = new TutorialParser();
		}
		return instance;
	}

	private TutorialParser() {
	}
}
