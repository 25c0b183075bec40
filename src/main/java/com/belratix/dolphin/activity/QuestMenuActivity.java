/*
 * Lists the current quests in questId order and marks those touched since the menu was last
 * opened. refresh rebuilds the list from QuestManager, leaving out quests of a custom type and
 * hidden quests. It runs on resume and whenever a QuestAlertDialogView leaves the content view.
 * onCreate swaps the static lastShownTime for the current time, so shownSince holds the previous
 * opening's time, and each row is marked by comparing its quest's last touched time with it.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.view.QuestAlertDialogView;
import com.belratix.dolphin.view.QuestMenuRowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class QuestMenuActivity extends S8Activity {
	// when the menu was last opened (game time)
	private static int lastShownTime;

	protected ArrayList<Quest> quests = new ArrayList<Quest>();
	protected int shownSince;
	protected BaseAdapter adapter;

	/** Quests of a custom type are driven by their own screens, not the quest menu. */
	public static boolean isShownQuest(Quest quest) {
		return quest != null && quest.customType == Quest.CustomType.None;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.quest_menu_activity);

		// Example: opened at game time 100 and again at 250, the second menu has shownSince 100,
		// so a quest touched at 180 is marked and one touched at 90 is not. On the first opening
		// shownSince is 0.
		shownSince = lastShownTime;
		lastShownTime = GameContext.instance().now();

		adapter = new BaseAdapter() {
			public int getCount() {
				return quests.size();
			}

			public Object getItem(int position) {
				return quests.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused only when they are QuestMenuRowView.
				QuestMenuRowView row = convertView instanceof QuestMenuRowView ? (QuestMenuRowView)convertView : new QuestMenuRowView(QuestMenuActivity.this);
				Quest quest = quests.get(position);
				// The comparison is strict: a quest touched exactly at shownSince is not marked.
				row.setQuest(quest, QuestManager.instance().lastTouchedTimeForQuest(quest) > shownSince);
				return row;
			}
		};
		((ListView)findViewById(R.id.quest_table_view)).setAdapter(adapter);

		// the expired chain's alert (Buy Now, No Thanks) finishes its quest: show the menu without it
		((ViewGroup)findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
			}

			// Only the removal of a QuestAlertDialogView triggers a rebuild; other views coming
			// and going are ignored.
			public void onChildViewRemoved(View parent, View child) {
				if (child instanceof QuestAlertDialogView) {
					refresh();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void refresh() {
		quests.clear();
		for (Quest quest : QuestManager.instance().currentQuests()) {
			if (isShownQuest(quest) && !quest.isHidden()) {
				quests.add(quest);
			}
		}
		Collections.sort(quests, new Comparator<Quest>() {
			public int compare(Quest a, Quest b) {
				// Sorts in ascending questId.
				return a.questId - b.questId;
			}
		});
		// adapter is null if refresh runs before onCreate.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			dismissed(null);
		}
	}

	public void dismissed(View view) {
		AppBase.instance().playTapSound();
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
	}
}
