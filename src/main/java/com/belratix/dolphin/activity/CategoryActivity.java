/*
 * Shows a category picker whose buttons, button1 upward, each open the market on the matching
 * category slot. Picking one asks the tutorial first, stores the market's start state through
 * CallCenter and jumps to MarketActivity with flip animations; closing returns to the game board
 * with a slide down.
 */
package com.belratix.dolphin.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.CategorySlot;

import java.util.HashMap;

public class CategoryActivity extends S8Activity {

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.category_activity);

		HashMap<String, CategorySlot> slots = GameContext.instance().categorySlots;
		// Slots are keyed by the strings "1" up to the map size; a missing slot or button leaves
		// that button without a listener.
		for (int i = 1; slots != null && i <= slots.size(); i++) {
			final CategorySlot slot = slots.get(String.valueOf(i));
			View button = findViewById(ResourceHelper.getId("button" + i));
			if (slot != null && button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						categorySelected(slot.id);
					}
				});
			}
		}
	}

	public void categorySelected(int category) {
		TutorialParser tutorial = TutorialParser.instance();
		// A category the tutorial does not allow does nothing.
		if (!tutorial.categoryAllowed(category)) {
			return;
		}
		if (tutorial.isUserInTutorial()) {
			tutorial.marketCategorySelected(category);
		}
		// Set before the jump so the market opens at subcategory 0, page 0 and knows to flip back
		// here.
		CallCenter.set("MarketActivity", "currentCategory", category);
		CallCenter.set("MarketActivity", "currentSubcategory", 0);
		CallCenter.set("MarketActivity", "currentPage", 0);
		CallCenter.set("MarketActivity", "onBackPageName", "CategoryActivity");
		CallCenter.set("MarketActivity", "onBackEnterAnimation", R.anim.flip_show);
		CallCenter.set("MarketActivity", "onBackExitAnimation", R.anim.flip_hide);
		AppBase.jumpToPage("MarketActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	@Override
	public void onBackPressed() {
		// ViewUtil gets the first claim on the back press; only when it declines does this screen
		// close.
		if (!ViewUtil.handleBackPressed()) {
			dismissed(null);
		}
	}

	// back to the board (opened with slide_up)
	public void dismissed(View view) {
		AppBase.instance().playTapSound();
		// A tutorial in progress is told the market closed without a choice.
		if (TutorialParser.instance().isUserInTutorial()) {
			TutorialParser.instance().marketClosedNoSelection();
		}
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
	}
}
