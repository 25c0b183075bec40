/*
 * Lazily created singleton that records user setting changes twice, as a queued change event
 * stamped with the current game time and in the in-memory user info.
 */
package com.belratix.dolphin.utilities;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.ChangeEvent;

public class ClientApi {
	static ClientApi instance = null;
	
	public static ClientApi instance() {
		if (instance == null) instance = new ClientApi();
		return instance;
	}
	
	/**
	 * The boolean goes into the event as "1" or "0"; the event is queued before the local value is
	 * updated.
	 */
	public void setUserInfo(boolean value, String property) {
		ChangeEvent.UserInfo userInfo = new ChangeEvent.UserInfo();
		userInfo.time = GameContext.instance().now();
		userInfo.setting = property;
		userInfo.value = value == true ? "1" : "0";
		GameContext.instance().addChangeEvent(userInfo);
		GameContext.instance().userInfo.setValue(property, value);
	}	
	
	/**
	 * An unchanged state is skipped, so no duplicate event or UI refresh happens; otherwise the
	 * event is queued and the new state stored before the tutorial UI refresh runs.
	 */
	public void setTutorialState(int tutorial_state) {
		GameContext gc = GameContext.instance();
		if (gc.userInfo.tutorialState != tutorial_state) {
			ChangeEvent.UserInfo userInfo = new ChangeEvent.UserInfo();
			userInfo.time = gc.now();
			userInfo.setting = "tutorialState";
			userInfo.value = new Integer(tutorial_state).toString();
			gc.addChangeEvent(userInfo);
			gc.userInfo.tutorialState = tutorial_state;
			TutorialParser.instance().updateTutorialUI();
		}
	}
}
