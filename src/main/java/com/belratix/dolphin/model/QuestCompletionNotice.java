/*
 * Display notice carrying the quest that was completed.
 */
package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

public class QuestCompletionNotice extends DisplayNotice {
	public Quest quest;
}
