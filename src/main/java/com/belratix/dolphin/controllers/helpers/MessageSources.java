package com.belratix.dolphin.controllers.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The message center's rows, one list per section (MessageCenterActivityAdapter):
 * 1 received gifts, 2 neighbor requests, 3 part requests; 4-6 are the RPG sections.
 */
public class MessageSources {
	public List<Object> receivedGifts = new ArrayList<Object>();
	public List<Object> groupInvites = new ArrayList<Object>();
	public List<Object> partRequests = new ArrayList<Object>();
	public List<Object> attacks = new ArrayList<Object>();
	public List<Object> protectionEvents = new ArrayList<Object>();
	public List<Object> hitlistNews = new ArrayList<Object>();
}
