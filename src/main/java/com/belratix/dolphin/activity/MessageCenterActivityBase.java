/*
 * Shows the message center list. fetchAll clears and refills one static MessageSources from
 * GameContext, and refresh reruns it and then tells the MessageCenterActivityAdapter to redraw.
 * onResume refreshes at once from the data already held and, when the news key is older than 30 s,
 * asks StormApi for the news feed and refreshes again in its callback. The static counters also
 * call fetchAll, so calling them from any screen refills the same lists this list shows. Back goes
 * to onBackPageName with the two onBack animations, public fields whose defaults a caller can
 * replace.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.helpers.MessageSources;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.view.EmptyRowView;
import com.belratix.dolphin.view.ReceivedGiftRowView;

import java.util.List;

public class MessageCenterActivityBase extends S8Activity implements ReceivedGiftRowView.PageSource {
	/**
	 * One instance is shared by every screen of this type and by the static counters; it is
	 * cleared and refilled, never replaced.
	 */
	private static final MessageSources messageSources = new MessageSources();

	public String onBackPageName = "GameActivity";
	public int onBackEnterAnimation = 0;
	public int onBackExitAnimation = R.anim.slide_left;

	protected ListView listView;
	protected MessageCenterActivityAdapter adapter;

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.message_center_activity);

		// Runs before the adapter is attached, so the shared lists already hold current data when
		// the list first asks for rows.
		fetchAll();
		adapter = new MessageCenterActivityAdapter(this);
		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		View backButton = findViewById(R.id.back_button);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissed(v);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
		// the gifts and part requests come with the news feed, fetched again when 30 s old
		if (!GameContext.instance().isKeyValid("news", 30)) {
			StormApi.instance().getNewsFeed(new StormApiRequestDelegate() {
				public void apiCalledWithResult(StormHashMap result) {
					// The refresh runs only while thisActivity is set, because the reply can
					// arrive after the screen is gone.
					if (thisActivity != null) {
						refresh();
					}
				}
			});
		}
	}

	@Override
	public void refresh() {
		fetchAll();
		// adapter is still null if refresh runs before onCreate has built it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public static MessageSources messageSources() {
		return messageSources;
	}

	/** Collects the messages from the game data: received gifts, neighbour invites, part requests. */
	public static void fetchAll() {
		GameContext gc = GameContext.instance();
		StormHashMap news = gc.news;
		// refilled in place: the adapter keeps this object
		MessageSources sources = messageSources;
		sources.receivedGifts.clear();
		sources.groupInvites.clear();
		sources.partRequests.clear();

		// Gifts in the news feed take precedence, and gc.receivedGifts is used only when news is
		// null or has no receivedGifts array. Part requests have no such fallback, so without news
		// they stay empty.
		List<?> gifts = news != null ? news.getArray("receivedGifts") : null;
		if (gifts == null) {
			gifts = gc.receivedGifts;
		}
		if (gifts != null) {
			sources.receivedGifts.addAll(gifts);
		}
		if (gc.groupInvites != null) {
			sources.groupInvites.addAll(gc.groupInvites);
		}
		List<?> partRequests = news != null ? news.getArray("partRequests") : null;
		if (partRequests != null) {
			sources.partRequests.addAll(partRequests);
		}
	}

	/** Gifts not yet accepted. */
	public static int unreadGiftNewsCount() {
		// Refills the lists first, so the count follows the current game data; items that are not
		// ReceivedGiftItem are never counted.
		fetchAll();
		int count = 0;
		for (Object obj : messageSources.receivedGifts) {
			if (obj instanceof ReceivedGiftItem && !((ReceivedGiftItem)obj).hasAcceptedGift) {
				count++;
			}
		}
		return count;
	}

	/** Messages still waiting for an answer: unaccepted gifts, neighbour requests, unprocessed part requests. */
	public static int unreadNewsCount() {
		// Java evaluates left to right, so unreadGiftNewsCount refills the lists before
		// groupInvites.size() is read. Example: 2 unaccepted gifts, 1 invite and 3 part requests,
		// 1 of them with wasProcessed true, gives 2 + 1 + 2 = 5.
		int count = unreadGiftNewsCount() + messageSources.groupInvites.size();
		for (Object obj : messageSources.partRequests) {
			if (obj instanceof StormHashMap && !((StormHashMap)obj).getBoolean("wasProcessed")) {
				count++;
			}
		}
		return count;
	}

	public static boolean hasNewMessages() {
		return unreadNewsCount() > 0;
	}

	public int newMessagesCount() {
		return unreadNewsCount();
	}

	/** Rows of the RPG sections (4-6); this game has none of their data. */
	public View getViewExtra(int section, int row, View convertView, ViewGroup parent, MessageSources sources) {
		// A recycled row is returned as it is; otherwise a new EmptyRowView is made.
		return convertView != null ? convertView : new EmptyRowView(this);
	}

	// gifting back or using a gift comes back here
	public String pageNameToReturn(View sender, ReceivedGiftRowView.ActionType actionType) {
		// Always the same page, whatever the sender or action type.
		return "MessageCenterActivity";
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			dismissed(null);
		}
	}

	public void dismissed(View sender) {
		AppBase.instance().playTapSound();
		AppBase.jumpToPage(onBackPageName, onBackEnterAnimation, onBackExitAnimation, AppBase.menuSlideInSound);
	}
}
