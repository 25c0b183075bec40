/*
 * Lists group members who may receive a gift, lets the player tick recipients and sends their
 * profile ids in one API call. The public fields are read in onCreate and the navigation methods:
 * accountId preselects that member, itemId names the gift, and the page names and animations
 * decide where close and back go. Subclasses change the layout, the member filter, the API method
 * and the header's request mode through the protected hooks. A successful send marks those members
 * as unable to receive again, updates gift quests and closes the screen.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.RecipientsHeaderView;
import com.belratix.dolphin.view.RecipientsRowView;

import java.util.ArrayList;
import java.util.HashSet;

public class GiftRecipientActivity extends S8Activity {
	public int accountId;
	public int itemId;
	public String onClosePageName = "GameActivity";
	public int onCloseEnterAnimation = R.anim.slide_right;
	public int onCloseExitAnimation = R.anim.slide_in_to_right;
	public String onBackPageName = "GiftActivity";
	public int onBackEnterAnimation = R.anim.flip_show;
	public int onBackExitAnimation = R.anim.flip_hide;

	/**
	 * Members that passed canReceive, in group order; the list adapter reads this list directly.
	 */
	protected ArrayList<StormHashMap> recipients = new ArrayList<StormHashMap>();
	/**
	 * Chosen recipients by profile id; as a set, selecting the same one twice has no effect.
	 */
	protected HashSet<String> selectedProfileIds = new HashSet<String>();
	protected RecipientsHeaderView headerView;

	protected int getLayout() {
		return R.layout.gift_recipient_activity;
	}

	// the part request screen asks instead of sends
	protected boolean requestFromNeighbors() {
		return false;
	}

	protected boolean canReceive(StormHashMap member) {
		return member.getBoolean("canSendGift");
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(getLayout());

		recipients.clear();
		selectedProfileIds.clear();
		ArrayList<StormHashMap> members = GameContext.instance().groupMembers;
		if (members != null) {
			for (StormHashMap member : members) {
				if (canReceive(member)) {
					recipients.add(member);
					// The member whose accountId matches the field starts ticked.
					if (member.getInt("accountId") == accountId) {
						selectedProfileIds.add(member.getString("profileId"));
					}
				}
			}
		}

		headerView = new RecipientsHeaderView(this);
		headerView.setWithItemId(itemId, requestFromNeighbors());
		ListView listView = (ListView)findViewById(R.id.list_view);
		// The header sits ahead of the recipients in the list.
		listView.addHeaderView(headerView);
		listView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return recipients.size();
			}

			public Object getItem(int position) {
				return recipients.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row only if it is a RecipientsRowView; the tick comes from
				// selectedProfileIds each time, so recycled rows show the right state.
				RecipientsRowView row = convertView instanceof RecipientsRowView ? (RecipientsRowView)convertView : new RecipientsRowView(GiftRecipientActivity.this);
				StormHashMap member = recipients.get(position);
				String profileId = member.getString("profileId");
				row.setUp(profileId, member.getInt("level"), member.getString("name"), member.getString("avatar"), selectedProfileIds.contains(profileId));
				return row;
			}
		});

		setOnClick(R.id.send_button, new View.OnClickListener() {
			public void onClick(View v) {
				send(v);
			}
		});
		setOnClick(R.id.back_button, new View.OnClickListener() {
			public void onClick(View v) {
				goBack(v);
			}
		});
		setOnClick(R.id.close_button, new View.OnClickListener() {
			public void onClick(View v) {
				dismissed(v);
			}
		});
	}

	/**
	 * Buttons missing from a layout are skipped instead of failing.
	 */
	private void setOnClick(int id, View.OnClickListener listener) {
		View view = findViewById(id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	public void selectRecipient(String profileId) {
		selectedProfileIds.add(profileId);
	}

	public void deselectRecipient(String profileId) {
		selectedProfileIds.remove(profileId);
	}

	protected String apiMethod() {
		return "sendGift";
	}

	public void send(View sender) {
		// With nothing selected no request is made.
		if (selectedProfileIds.isEmpty()) {
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (String profileId : selectedProfileIds) {
			// Joins ids with commas, e.g. "a" and "b" give "a,b", in the set's iteration order.
			ids.append(ids.length() > 0 ? "," : "").append(profileId);
		}
		StormHashMap parameters = new StormHashMap();
		parameters.put("itemId", itemId);
		parameters.put("profileIds", ids.toString());

		// A snapshot, so changing the selection while the call is pending does not change which
		// members get marked.
		final HashSet<String> sentTo = new HashSet<String>(selectedProfileIds);
		ViewUtil.setProcessing(true);
		StormApi.instance().asyncCallMethod(apiMethod(), parameters, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				// Processing ends and the result dialog shows whatever the outcome; only success
				// marks recipients.
				ViewUtil.setProcessing(false);
				DialogManager.instance().showDialog(AppBase.instance().currentActivity(), result);
				if (result != null && result.getBoolean("success")) {
					sent(sentTo);
				}
			}
		});
	}

	/** After a successful send: a neighbour gets one gift a day. */
	protected void sent(HashSet<String> profileIds) {
		for (StormHashMap member : recipients) {
			if (profileIds.contains(member.getString("profileId"))) {
				// The maps are the same objects as in GameContext's groupMembers, so the change is
				// seen there too.
				member.put("canSendGift", false);
			}
		}
		QuestManager.instance().updateGiftQuests();
		dismissed(null);
	}

	public void goBack(View view) {
		AppBase.instance().playTapSound();
		AppBase.jumpToPage(onBackPageName, onBackEnterAnimation, onBackExitAnimation, AppBase.menuFlipOverSound);
	}

	public void dismissed(View view) {
		// A null or empty target falls back to the game board.
		if (onClosePageName == null || onClosePageName.length() == 0) {
			onClosePageName = "GameActivity";
		}
		if (onClosePageName.equals("SocialActivity")) {
			// The social screen is told to open on its neighbour list.
			CallCenter.set(onClosePageName, "currentSection", "neighborList");
		}
		AppBase.jumpToPage(onClosePageName, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			goBack(null);
		}
	}
}
