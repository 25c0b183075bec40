package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

// A notice that introduces a new quest.
public class QuestIntroNotice extends DisplayNotice {
	public Quest quest;
}
