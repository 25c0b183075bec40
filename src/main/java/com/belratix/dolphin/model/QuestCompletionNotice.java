package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

// A notice that a quest is complete.
public class QuestCompletionNotice extends DisplayNotice {
	public Quest quest;
}
