/*
 * Six lists of untyped message items. MessageCenterActivityBase.fetchAll clears and fills
 * receivedGifts, groupInvites and partRequests, and does not touch the other three.
 */
package com.belratix.dolphin.controllers.helpers;

import java.util.ArrayList;
import java.util.List;

public class MessageSources {
	public List<Object> receivedGifts = new ArrayList<Object>();
	public List<Object> groupInvites = new ArrayList<Object>();
	public List<Object> partRequests = new ArrayList<Object>();
	public List<Object> attacks = new ArrayList<Object>();
	public List<Object> protectionEvents = new ArrayList<Object>();
	public List<Object> hitlistNews = new ArrayList<Object>();
}
