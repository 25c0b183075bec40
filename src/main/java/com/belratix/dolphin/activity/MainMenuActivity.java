/*
 * Builds the main menu screen. Each button is wired through link to openPage, which sets values
 * for some target pages in CallCenter, keyed by the page name, and then switches pages with
 * AppBase.jumpToPage and the flip animations. Back, through onBackPressed or dismissed, returns to
 * GameActivity with a tap sound and the slide_left exit, unless ViewUtil.handleBackPressed takes
 * the press first.
 */
package com.belratix.dolphin.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;

public class MainMenuActivity extends S8Activity {

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.menu_activity);

		link(R.id.profile_button, "ProfileActivity");
		link(R.id.social_button, "SocialActivity");
		link(R.id.my_gifts_button, "MessageCenterActivity");
		link(R.id.collections_button, "EnsembleActivity");
		link(R.id.settings_button, "SettingsActivity");
		link(R.id.invite_button, "InviteActivity");
		link(R.id.help_button, "HelpActivity");
	}

	/**
	 * A button missing from the layout is skipped rather than failing, so a layout without one of
	 * these ids still opens; pageName is final so the listener can capture it.
	 */
	private void link(int buttonId, final String pageName) {
		View button = findViewById(buttonId);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openPage(pageName);
				}
			});
		}
	}

	/**
	 * The CallCenter values are set before the jump so they are in place when the target page
	 * starts; only ProfileActivity, SocialActivity and MessageCenterActivity get any, the other
	 * pages open with none.
	 */
	public void openPage(String pageName) {
		if (pageName.equals("ProfileActivity")) {
			CallCenter.set(pageName, "profileId", "me");
		} else if (pageName.equals("SocialActivity")) {
			CallCenter.set(pageName, "onBackPageName", "MainMenuActivity");
		} else if (pageName.equals("MessageCenterActivity")) {
			// The keys match the onBackPageName, onBackEnterAnimation and onBackExitAnimation
			// fields of MessageCenterActivityBase, whose defaults are GameActivity, 0 and
			// slide_left.
			CallCenter.set(pageName, "onBackPageName", "MainMenuActivity");
			CallCenter.set(pageName, "onBackEnterAnimation", R.anim.flip_show);
			CallCenter.set(pageName, "onBackExitAnimation", R.anim.flip_hide);
		}
		AppBase.jumpToPage(pageName, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			dismissed(null);
		}
	}

	// back to the board (opened with slide_right)
	public void dismissed(View view) {
		AppBase.instance().playTapSound();
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
	}
}
