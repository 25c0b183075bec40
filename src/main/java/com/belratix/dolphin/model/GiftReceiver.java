/*
 * A singleton that accepts a received gift at most once. It flags the gift, queues an AcceptGift
 * change event with the current time, stores one of the gift's item on the board and passes the
 * item to the quest manager.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;

import java.util.List;

public class GiftReceiver {
	private static GiftReceiver instance = null;

	public static GiftReceiver instance() {
		if (instance == null) {
			instance = new GiftReceiver();
		}
		return instance;
	}

	public void acceptGift(String giftId) {
		ReceivedGiftItem gift = findGift(giftId);
		// Unknown or already accepted gifts are ignored, so repeated calls do nothing.
		if (gift == null || gift.hasAcceptedGift) {
			return;
		}
		gift.hasAcceptedGift = true;

		ChangeEvent.AcceptGift event = new ChangeEvent.AcceptGift();
		event.time = GameContext.instance().now();
		event.giftId = giftId;
		GameContext.instance().addChangeEvent(event);

		BoardManager.instance().storeItem(gift.itemId, 1);
		Item item = Item.loadById(gift.itemId);
		if (item != null) {
			QuestManager.instance().receiveItem(item);
		}
	}

	private ReceivedGiftItem findGift(String giftId) {
		StormHashMap news = GameContext.instance().news;
		// The news list takes precedence; the context's receivedGifts is used only when news or
		// its list is null, not when the list is empty.
		List<?> gifts = news != null ? news.getArray("receivedGifts") : null;
		if (gifts == null) {
			gifts = GameContext.instance().receivedGifts;
		}
		if (gifts != null) {
			for (Object obj : gifts) {
				// Entries of other types are skipped, and giftId must not be null.
				if (obj instanceof ReceivedGiftItem && giftId.equals(((ReceivedGiftItem) obj).giftId)) {
					return (ReceivedGiftItem) obj;
				}
			}
		}
		return null;
	}
}
