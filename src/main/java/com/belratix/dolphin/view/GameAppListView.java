/*
 * Vertical linear layout that rebuilds one GameAppRowView per game app description on each setup
 * call.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belratix.dolphin.model.GameAppDescription;

import java.util.List;

public class GameAppListView extends LinearLayout {
	public GameAppListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public GameAppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setup(List<GameAppDescription> gameApps) {
		// Old rows are removed first so repeated calls do not stack; a null list leaves the layout
		// empty.
		removeAllViews();
		if (gameApps == null) {
			return;
		}
		for (GameAppDescription description : gameApps) {
			GameAppRowView row = new GameAppRowView(getContext());
			row.setup(description);
			addView(row);
		}
	}
}
