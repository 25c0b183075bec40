/*
 * Shows a player profile as tabs (comments, news feed, details, achievements and an RPG equipment
 * view), with one Refreshable view at a time in xibContainer. Every load method swaps that view in
 * the same order: it adds the new view, updates the tab backgrounds, releases the old view through
 * deallocCurrentView, then stores and refreshes the new one. reset picks the starting tab from the
 * RPG flag and whether the user has a name. Comment, gift and avatar actions call StormApi or
 * update GameContext, and their callbacks turn off the processing indicator, show a server dialog
 * and refresh the affected view.
 */
package com.belratix.dolphin.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.ProfileDetailsView;
import com.belratix.base.Deallocable;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.Achievement;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GiftReceiver;
import com.belratix.dolphin.model.UserAchievement;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ProfileAchievementView;
import com.belratix.dolphin.view.ProfileCommentsView;
import com.belratix.dolphin.view.ProfileNewsFeedView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class ProfileActivity extends S8Activity {

	/**
	 * Tab keys stored in currentSection to record which view is showing.
	 */
	public static final String PROFILE = "profile";
	public static final String COMMENTS = "comments";
	public static final String NEWSFEED = "newsfeed";
	public static final String ACHIEVEMENT = "achievement";

	/**
	 * The hosted tab view; onResume and server callbacks refresh it, and onDestroy or the next tab
	 * switch releases it.
	 */
	protected Refreshable currentXibView;
	protected ViewGroup xibContainer;

	protected TextView nameHeaderLabel;
	protected ImageButton backButton;
	protected Button commentsButton;
	protected Button newsfeedButton;
	protected Button profileButton;
	protected Button achievementButton;

	/**
	 * The value "me" marks the user's own profile, which shows the back button and closes with
	 * slide_left.
	 */
	public String profileId;
	/**
	 * Exit animation used by dismissed when jumping back to GameActivity.
	 */
	public int onCloseExitAnimation;
	public String currentSection;

	ArrayList<Object> socialList;

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.profile_activity);

		nameHeaderLabel = (TextView) findViewById(R.id.profile_title);
		xibContainer = (ViewGroup) findViewById(R.id.xib_container);
		backButton = (ImageButton) findViewById(R.id.back_button);
		commentsButton = (Button) findViewById(R.id.karma_board_button);
		newsfeedButton = (Button) findViewById(R.id.my_neighbors_button);
		profileButton = (Button) findViewById(R.id.invite_friends_button);
		achievementButton = (Button) findViewById(R.id.achievement_button);

		UserInfo userInfo = GameContext.instance().userInfo;
		// The header gets the user's name only when it is non-empty; otherwise the layout's own
		// text stays.
		if (userInfo != null && userInfo.name != null && userInfo.name.length() > 0) {
			TextView textView = (TextView) findViewById(R.id.profile_title);
			textView.setText(userInfo.name);
		}

		// Runs after every view is found, because reset uses backButton without a null check;
		// setProfileId calls reset too and so must only run after onCreate.
		this.reset();
	}

	/**
	 * The achievement tab is hidden when achievements are disabled. The back button and exit
	 * animation depend on whether the profile is "me", and a tab is loaded every time.
	 */
	public void reset() {
		if (achievementButton != null) {
			if (Achievement.isEnabled()) {
				achievementButton.setVisibility(View.VISIBLE);
			} else {
				achievementButton.setVisibility(View.INVISIBLE);
			}
		}
		if ("me".equals(profileId)) {
			backButton.setVisibility(View.VISIBLE);
			onCloseExitAnimation = R.anim.slide_left;
		} else {
			backButton.setVisibility(View.INVISIBLE);
			onCloseExitAnimation = R.anim.slide_in_to_right;
		}
		if (AppBase.RPG_STORY()) {
			this.loadProfileView(null);// rpg
		} else {
			// By default switch to the comments view
			UserInfo userInfo = GameContext.instance().userInfo;
			String name = userInfo != null ? userInfo.name : null;
			// A null userInfo or a non-empty name opens comments. A null or empty name opens the
			// profile view, for example "" leads to loadProfileView.
			if (userInfo == null || (name != null && name.length() > 0)) {
				this.loadCommentsView(null);
			} else {
				// If user hasn't selected a name switch to the profile view
				this.loadProfileView(null);
			}
		}
	}

	public String profileId() {
		return profileId;
	}

	public void setProfileId(String _profileId) {
		profileId = _profileId;
		this.reset();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.refresh();
	}

	public void refresh() {
		UserInfo userInfo = GameContext.instance().userInfo;
		if (userInfo != null && userInfo.name != null && userInfo.name.length() > 0) {
			nameHeaderLabel.setText(userInfo.name);
		}

		if (currentXibView != null) {
			currentXibView.refresh();
		}
	}

	public void loadCommentsView(View v) {
		currentSection = COMMENTS;
		// Returns after recording COMMENTS, so with no user info the container keeps its previous
		// view.
		if (GameContext.instance().userInfo == null) {
			return;
		}

		@SuppressWarnings("deprecation")
		ProfileCommentsView w = new ProfileCommentsView(this, profileId);
		xibContainer.removeAllViews();
		xibContainer.addView(w);

		S8Bitmap.setBackgroundResource(commentsButton, R.drawable.dialog_tab_profile_comments_selected);
		S8Bitmap.setBackgroundResource(newsfeedButton, ResourceHelper.getDrawable("dialog_tab_newsfeed"));
		S8Bitmap.setBackgroundResource(profileButton, R.drawable.dialog_tab_profile);
		if (achievementButton != null) {
			S8Bitmap.setBackgroundResource(achievementButton, ResourceHelper.getDrawable("dialog_tab_achievements"));
		}

		// deallocCurrentView clears currentXibView, so the new view must be assigned after this
		// call and not before.
		deallocCurrentView();

		currentXibView = w;
		currentXibView.refresh();
	}

	public void loadNewsfeedView(View v) {
		currentSection = NEWSFEED;

		@SuppressWarnings("deprecation")
		ProfileNewsFeedView w = new ProfileNewsFeedView(this, profileId);
		xibContainer.removeAllViews();
		xibContainer.addView(w);

		S8Bitmap.setBackgroundResource(commentsButton, R.drawable.dialog_tab_profile_comments);
		S8Bitmap.setBackgroundResource(newsfeedButton, ResourceHelper.getDrawable("dialog_tab_newsfeed_selected"));
		S8Bitmap.setBackgroundResource(profileButton, R.drawable.dialog_tab_profile);
		if (achievementButton != null) {
			S8Bitmap.setBackgroundResource(achievementButton, ResourceHelper.getDrawable("dialog_tab_achievements"));
		}

		deallocCurrentView();

		currentXibView = w;
		currentXibView.refresh();
	}

	/**
	 * The equipment view is loaded by reflection through a (Context, String) constructor. Any
	 * failure is logged and returns before the container or the tab state changes.
	 */
	public void loadEquipmentView(View v) {
		// Dynamic allocation is RPG specific.
		View w = null;
		try {
			@SuppressWarnings("rawtypes")
			Class cls = Class.forName("com.belratix.dolphin.rpg.view.ProfileEquipmentView");
			@SuppressWarnings("unchecked")
			Constructor ct = cls.getConstructor(Context.class, String.class);

			w = (View) ct.newInstance(this, profileId);
		} catch (Exception e) {
			Log.e("GameClient", "ProfileActivity: Can not access ProfileEquipmentView class.", e);
			return;
		}
		currentSection = NEWSFEED;

		xibContainer.removeAllViews();
		xibContainer.addView(w);

		S8Bitmap.setBackgroundResource(commentsButton, R.drawable.dialog_tab_profile_comments);
		S8Bitmap.setBackgroundResource(newsfeedButton, ResourceHelper.getDrawable("dialog_tab_newsfeed_selected"));
		S8Bitmap.setBackgroundResource(profileButton, R.drawable.dialog_tab_profile);
		if (achievementButton != null) {
			S8Bitmap.setBackgroundResource(achievementButton, ResourceHelper.getDrawable("dialog_tab_achievements"));
		}

		deallocCurrentView();

		// The reflected class must implement Refreshable, or this cast throws.
		currentXibView = (Refreshable) w;
		currentXibView.refresh();
	}

	/**
	 * RPG games show ProfileDetailsView for "me" and a reflected foreign-profile view for anyone
	 * else; if reflection fails, the method returns without touching the screen.
	 */
	public void loadProfileView(View v) {
		View w = null;
		// RPG games use a different profile view for other players
		if (AppBase.RPG_STORY()) {
			// me
			if ("me".equals(profileId)) {
				w = new ProfileDetailsView(this, profileId);
			} else {
				// Dynamic allocation is RPG specific.
				try {
					@SuppressWarnings("rawtypes")
					Class cls = Class.forName("com.belratix.dolphin.rpg.view.ProfileDetailsForeignView");
					@SuppressWarnings("unchecked")
					Constructor ct = cls.getConstructor(Context.class, String.class);

					w = (View) ct.newInstance(this, profileId);
				} catch (Exception e) {
					Log.e("GameClient", "ProfileActivity: Can not access ProfileDetailsForeignView class.", e);
					return;
				}
			}
		} else {
			w = new ProfileDetailsView(this, profileId);
		}

		currentSection = PROFILE;

		xibContainer.removeAllViews();
		xibContainer.addView(w);

		S8Bitmap.setBackgroundResource(commentsButton, R.drawable.dialog_tab_profile_comments);
		S8Bitmap.setBackgroundResource(newsfeedButton, ResourceHelper.getDrawable("dialog_tab_newsfeed"));
		S8Bitmap.setBackgroundResource(profileButton, R.drawable.dialog_tab_profile_selected);
		if (achievementButton != null) {
			S8Bitmap.setBackgroundResource(achievementButton, ResourceHelper.getDrawable("dialog_tab_achievements"));
		}

		deallocCurrentView();

		currentXibView = (Refreshable) w;
		currentXibView.refresh();
	}

	public void loadAchievementView(View v) {
		currentSection = ACHIEVEMENT;

		ProfileAchievementView w = new ProfileAchievementView(this, profileId);
		xibContainer.removeAllViews();
		xibContainer.addView(w);

		S8Bitmap.setBackgroundResource(commentsButton, R.drawable.dialog_tab_profile_comments);
		S8Bitmap.setBackgroundResource(newsfeedButton, ResourceHelper.getDrawable("dialog_tab_newsfeed"));
		S8Bitmap.setBackgroundResource(profileButton, R.drawable.dialog_tab_profile);
		if (achievementButton != null) {
			S8Bitmap.setBackgroundResource(achievementButton, ResourceHelper.getDrawable("dialog_tab_achievements_selected"));
		}

		deallocCurrentView();

		currentXibView = w;
		currentXibView.refresh();
	}

	@Override
	public void onBackPressed() {
		// ViewUtil.handleBackPressed gets the first chance to use the back press; the main menu
		// opens only when it returns false.
		if (!ViewUtil.handleBackPressed()) {
			goBack(null);
		}
	}

	public void goBack(View v) {
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	// -------------------------------- inviting friends -----------------------
	void receiveProcessInviteResponse(StormHashMap hash) {
		// Clears the indicator, shows the server's result dialog, then refreshes the current tab.
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(this, hash);

		currentXibView.refresh();
	}

	// ----------------------------Leaving---------------------------------------------
	public void dismissed(View v) {
		AppBase.jumpToPage("GameActivity", 0, onCloseExitAnimation, AppBase.menuSlideInSound);
	}

	// ---------------------------------New Comment delegates
	public void postComment(String post, String accountId) {
		ViewUtil.setProcessing(true);
		StormApi.instance().postComment(post, accountId, new StormApiRequestDelegate() {
			@Override
			public void apiCalledWithResult(StormHashMap hash) {
				postCommentCallResult(hash);
			}
		});
	}

	void postCommentCallResult(StormHashMap hash) {
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(this, hash);

		if (currentXibView instanceof ProfileCommentsView) {
			((ProfileCommentsView) currentXibView).hardRefresh();
		}
	}

	// ---------------------- Delete comments
	public void deleteComment(String commentId) {
		ViewUtil.setProcessing(true);
		StormApi.instance().deleteComment(commentId, new StormApiRequestDelegate() {
			@Override
			public void apiCalledWithResult(StormHashMap hash) {
				deleteCommentCallResult(hash);
			}
		});
	}

	/**
	 * A delete shows no dialog; it only clears the indicator and reloads a visible comments tab.
	 */
	void deleteCommentCallResult(StormHashMap hash) {
		ViewUtil.setProcessing(false);
		if (currentXibView instanceof ProfileCommentsView) {
			((ProfileCommentsView) currentXibView).hardRefresh();
		}
	}

	// --------------------------- Static gift handling
	private static void didReceiveAcceptGiftDelegate(StormHashMap hash, final Refreshable xmmXibView) {
		ViewUtil.setProcessing(false);
		S8Activity activity = (S8Activity) AppBase.instance().currentActivity();
		DialogManager.instance().showDialog(activity, hash);
		CallCenter.set("GiftActivity", "recipientAccountId", hash.getInt("senderAccountId"));
		CallCenter.set("GiftActivity", "onClosePageName", "ProfileActivity");
		CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
		CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);

		if (xmmXibView != null) {
			xmmXibView.refresh();
		}
	}

	private static void didReceiveIgnoreGiftDelegate(StormHashMap hash, final Refreshable xmmXibView) {
		ViewUtil.setProcessing(false);
		S8Activity activity = (S8Activity) AppBase.instance().currentActivity();
		DialogManager.instance().showDialog(activity, hash);

		// Only a news feed view is refreshed after an ignored gift.
		if (xmmXibView != null && xmmXibView instanceof ProfileNewsFeedView) {
			xmmXibView.refresh();
		}
	}

	/**
	 * Hands acceptance to GiftReceiver and refreshes the current activity if it is a profile or
	 * message-center screen. It then counts the gift in totalCollectedGifts, updates the
	 * achievement rank, and refreshes a current GiftActivity.
	 */
	public static void staticAcceptGift(String giftId, final Refreshable xmmXibView) {
		GiftReceiver.instance().acceptGift(giftId);
		// The current activity is cast to S8Activity before the type checks, so a current activity
		// of another S8ActivityBase type throws here.
		Context context = (S8Activity) AppBase.instance().currentActivity();
		if (context instanceof ProfileActivity) {
			((ProfileActivity) context).refresh();
		} else if (context instanceof MessageCenterActivity) {
			((MessageCenterActivity) context).refresh();
		}
		GameContext.instance().userInfo.totalCollectedGifts++;
		// achievement 40 counts collected gifts
		UserAchievement.increaseRankIfNeeded(40, true, true);

		S8ActivityBase currentActivity = AppBase.instance().currentActivity();
		if (currentActivity instanceof GiftActivity) {
			((GiftActivity) currentActivity).refresh();
		}
	}

	public void acceptGift(String giftId) {
		staticAcceptGift(giftId, currentXibView);
	}

	public static void staticIgnoreGift(String friendAccountId, final Refreshable xmmXibView) {
		StormApi.instance().ignoreGift(friendAccountId, new StormApiRequestDelegate() {
			@Override
			public void apiCalledWithResult(StormHashMap hash) {
				didReceiveIgnoreGiftDelegate(hash, xmmXibView);
			}
		});
		// The indicator is switched on after the request is issued; didReceiveIgnoreGiftDelegate
		// switches it off.
		ViewUtil.setProcessing(true);
	}

	public void ignoreGift(String friendAccountId) {
		staticIgnoreGift(friendAccountId, currentXibView);
	}

	//--------------------------set user avatar-------------------------------
	public static void setAvatar(Context context, String imageName) {
		GameContext gc = GameContext.instance();
		ChangeEvent.SetAvatar event = new ChangeEvent.SetAvatar();
		event.time = gc.now();
		event.avatar = imageName;
		gc.addChangeEvent(event);
		gc.userInfo.avatar = imageName;
		if(context instanceof ProfileActivity) {
			((ProfileActivity)context).currentXibView.refresh();
		} else if (context instanceof Refreshable) {
			((Refreshable)context).refresh();
		} 
		GameController.instance().updatePlayerAvatar();
	}

	public void setAvatar(String imageName) {
		setAvatar(this, imageName);
	}
	
	// ---------------------------dealloc---------------------------------------
	private void deallocCurrentView() {
		// Only Deallocable views get dealloc; the reference is cleared either way.
		if (currentXibView instanceof Deallocable) {
			((Deallocable) currentXibView).dealloc();
		}
		currentXibView = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The hosted view is released before the container is emptied and dropped.
		deallocCurrentView();
		if (xibContainer != null) {
			xibContainer.removeAllViews();
			xibContainer = null;
		}
	}
}
