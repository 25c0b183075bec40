/*
 * Singleton server client that turns each game action into a named asynchronous call with a flat
 * parameter map. Calls are sent through the base class's pipeline. This class adds the JSON
 * platform context, attaches pending change events to every call except login, and routes each
 * response's game data into GameController. A response is reconciled against the change events
 * first, then applied in two steps: preUpdateGameData, followed by either the normal update or the
 * forced one, depending on whether the game has loaded.
 */
package com.belratix.dolphin;

import android.content.Context;
import android.provider.Settings;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.ApiCall;
import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;

import org.json.JSONObject;

public class StormApi extends StormApiBase {

	protected static StormApi instance;

	public static synchronized StormApi instance() {
		if (instance == null) {
			instance = new StormApi();
		}
		return instance;
	}

	@Override
	protected String getApiContext() {
		// Produces JSON such as {"os":…, "osVersion":…, "market":…}, built from the AppConfig
		// constants.
		StormHashMap ctx = new StormHashMap();
		ctx.put("os", AppConfig.OS_NAME);
		ctx.put("osVersion", AppConfig.OS_VERSION);
		ctx.put("market", AppConfig.MARKET_SOURCE);
		return new JSONObject(ctx).toString();
	}

	@Override
	protected void addPiggyBackedParameters(ApiCall apiCall) {
		// Login carries no change events.
		if (apiCall.method.equals("login")) {
			return;
		}
		GameContext gc = GameContext.instance();
		// applyChanges always carries the events list, even when it is empty. Any other call
		// carries it only when events are pending.
		if (apiCall.method.equals("applyChanges") || gc.hasChangeEvents()) {
			// Creates the parameter map when the call has none yet.
			if (apiCall.parameters == null) {
				apiCall.parameters = new StormHashMap();
			}
			apiCall.parameters.put("changes", gc.getChangeEvents());
		}
	}

	@Override
	protected void updateGameData(StormHashMap newGameData) {
		// Events are reconciled only when the response includes userInfo.
		if (newGameData.containsKey("userInfo")) {
			// drop the events that the server says it has applied already
			GameContext.instance().validateChangeEvents();
		}
		GameController gc = GameController.instance();
		// This step runs for every response, before either update path.
		gc.preUpdateGameData(newGameData);
		// before the first login is processed, AppBase.processLoginResponse loads the game (GameController.loadGame); the
		// login's store data (products on sale) is taken in still
		if (AppBase.hasLoaded) {
			gc.postUpdateGameData(newGameData);
		} else {
			gc.postUpdateGameDataForced(newGameData);
		}
	}

	protected static String udid(Context context) {
		// The platform's ANDROID_ID. When it is null or empty, the constant
		// AppConfig.EMULATOR_UDID identifies the device instead.
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (udid == null || udid.length() == 0) {
			udid = AppConfig.EMULATOR_UDID;
		}
		return udid;
	}

	/**
	 * keysAndValues alternate key and value, and every key must be a String or the cast fails. A
	 * trailing unpaired value is dropped, so ("a", 1, "b") sends only {a: 1}. Numeric values are
	 * boxed as they are given.
	 */
	private void call(String method, StormApiRequestDelegate delegate, Object... keysAndValues) {
		StormHashMap params = new StormHashMap();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		asyncCallMethod(method, params, delegate);
	}

	public void login(Context context, StormApiRequestDelegate delegate) {
		// Login sends only the device identifier.
		call("login", delegate, "udid", udid(context));
	}

	@Override
	public void applyChanges(StormApiRequestDelegate delegate) {
		// the events themselves are added when the call is sent (addPiggyBackedParameters)
		call("applyChanges", delegate);
	}

	@Override
	public void getAds(StormApiRequestDelegate delegate) {
		call("getAds", delegate);
	}

	public void getBoardForProfileId(String profileId, StormApiRequestDelegate delegate) {
		call("getBoardForProfileId", delegate, "profileId", profileId);
	}

	public void buyItem(int itemId, StormApiRequestDelegate delegate) {
		// Buys a single unit.
		buyItem(itemId, 1, delegate);
	}

	public void buyItem(int itemId, int quantity, StormApiRequestDelegate delegate) {
		// Both numbers are sent unchanged, and a quantity of zero or less is not checked here.
		call("buyItem", delegate, "itemId", itemId, "quantity", quantity);
	}

	public void buyCash(int favorPoints, StormApiRequestDelegate delegate) {
		call("buyCash", delegate, "favorPoints", favorPoints);
	}

	public void buyCrate(int itemId, StormApiRequestDelegate delegate) {
		call("buyCrate", delegate, "itemId", itemId);
	}

	public void setUserName(String name, StormApiRequestDelegate delegate) {
		call("setUserName", delegate, "name", name);
	}

	public void setAccountName(String accountName, StormApiRequestDelegate delegate) {
		call("setAccountName", delegate, "accountName", accountName);
	}

	public void setUserAvatar(String avatar, StormApiRequestDelegate delegate) {
		call("setUserAvatar", delegate, "avatar", avatar);
	}

	public void inviteWithAccountName(String accountName, StormApiRequestDelegate delegate) {
		call("inviteWithAccountName", delegate, "accountName", accountName);
	}

	public void rejectGroupInvite(String profileId, StormApiRequestDelegate delegate) {
		call("rejectGroupInvite", delegate, "profileId", profileId);
	}

	public void removeGroupMember(String profileId, StormApiRequestDelegate delegate) {
		call("removeGroupMember", delegate, "profileId", profileId);
	}

	public void getGroupData(StormApiRequestDelegate delegate) {
		call("getGroupData", delegate);
	}

	public void getKarmaList(StormApiRequestDelegate delegate) {
		call("getKarmaList", delegate);
	}

	public void getNewsFeed(StormApiRequestDelegate delegate) {
		call("getNewsFeed", delegate);
	}

	public void getCommentsForProfileId(String profileId, int offset, StormApiRequestDelegate delegate) {
		call("getCommentsForProfileId", delegate, "profileId", profileId, "offset", offset);
	}

	public void postComment(String comment, String profileId, StormApiRequestDelegate delegate) {
		call("postComment", delegate, "comment", comment, "profileId", profileId);
	}

	public void deleteComment(String commentId, StormApiRequestDelegate delegate) {
		call("deleteComment", delegate, "commentId", commentId);
	}

	public void ignoreGift(String giftId, StormApiRequestDelegate delegate) {
		call("ignoreGift", delegate, "giftId", giftId);
	}

	public void sendPart(String storyId, StormApiRequestDelegate delegate) {
		call("sendPart", delegate, "storyId", storyId);
	}

	public void ignorePartRequest(String storyId, StormApiRequestDelegate delegate) {
		call("ignorePartRequest", delegate, "storyId", storyId);
	}

	public void getOffersWithDelegate(StormApiRequestDelegate delegate, String offerType) {
		// The server method name is "getOffers", and the offer type is its only parameter.
		call("getOffers", delegate, "offerType", offerType);
	}

	public void getInstalledBinaryList(StormApiRequestDelegate delegate) {
		call("getInstalledBinaryList", delegate);
	}
}
