/*
 * Holds an avatar as a gender plus a map from location key to item id, read from and written to a
 * flat JSON object in which every key except "gender" is a location holding an integer item id.
 * Callers build one with profileAvatarFromJson, change it with setItem, and then compare it with
 * the player's saved avatar string in GameContext. unpurchasedItems lists worn items that are
 * neither in that saved avatar nor in storage, and updateUserInfoAvatar sends the JSON only when
 * it differs from that string.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class ProfileAvatar {
	private String gender;
	/**
	 * Sorted by location key; equals and hashCode are built on this map.
	 */
	private TreeMap<String, Integer> items = new TreeMap<String, Integer>();

	public static ProfileAvatar profileAvatarFromJson(String json) {
		ProfileAvatar avatar = new ProfileAvatar();
		// Null or empty input gives an avatar with no gender and no items. A malformed string, or
		// a value getInt can't read, stops parsing at that key, and the keys already read are
		// kept.
		if (json != null && json.length() > 0) {
			try {
				JSONObject object = new JSONObject(json);
				Iterator<String> keys = object.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (key.equals("gender")) {
						avatar.gender = object.getString(key);
					} else {
						avatar.items.put(key, object.getInt(key));
					}
				}
			} catch (JSONException e) {
				Log.d("Storm8", "bad avatar " + json);
			}
		}
		return avatar;
	}

	private String toJson() {
		JSONObject object = new JSONObject();
		try {
			if (gender != null) {
				object.put("gender", gender);
			}
			for (String key : items.keySet()) {
				object.put(key, items.get(key).intValue());
			}
		} catch (JSONException e) {
			Log.d("Storm8", "", e);
		}
		return object.toString();
	}

	public Item itemForKey(String location) {
		Integer itemId = items.get(location);
		return itemId != null ? Item.loadById(itemId) : null;
	}

	// puts an item on a location, or takes it off with null
	public void setItem(String location, Item item) {
		if (item == null) {
			items.remove(location);
		} else {
			items.put(location, item.id);
		}
	}

	public boolean isWearingItem(Item item) {
		return item != null && items.containsValue(item.id);
	}

	// the items worn now that the saved avatar doesn't wear and that the player has not stored
	public ArrayList<Item> unpurchasedItems() {
		ArrayList<Item> list = new ArrayList<Item>();
		// Parsed on every call; a null saved string gives an empty avatar, so every worn item that
		// isn't stored is listed.
		ProfileAvatar saved = profileAvatarFromJson(GameContext.instance().userInfo.avatar);
		for (Integer itemId : items.values()) {
			Item item = Item.loadById(itemId);
			UserItem stored = GameContext.instance().storedItems().get(String.valueOf(itemId));
			// Item ids that load nothing are skipped; a stored entry with a count of zero or below
			// counts as not stored.
			if (item != null && !saved.isWearingItem(item) && (stored == null || stored.count <= 0)) {
				list.add(item);
			}
		}
		return list;
	}

	// saves this avatar as the player's (change event, userInfo and the player's figure)
	public void updateUserInfoAvatar() {
		String json = toJson();
		// Plain string comparison, so a saved string that differs only in spacing or key order
		// still counts as a change and is sent.
		if (!json.equals(GameContext.instance().userInfo.avatar)) {
			CallCenter.getGameActivity().setUserAvatar(json, false);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProfileAvatar)) {
			return false;
		}
		ProfileAvatar avatar = (ProfileAvatar) other;
		return items.equals(avatar.items) && (gender == null ? avatar.gender == null : gender.equals(avatar.gender));
	}

	@Override
	public int hashCode() {
		// Leaving gender out still gives equal avatars equal hashes, since equals requires equal
		// item maps.
		return items.hashCode();
	}
}
