/*
 * Display notice carrying the quest being introduced.
 */
package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

public class QuestIntroNotice extends DisplayNotice {
	public Quest quest;
}
