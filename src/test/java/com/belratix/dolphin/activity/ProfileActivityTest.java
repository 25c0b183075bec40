/*
 * checks the player's own profile page, which openProfile reaches through the HUD menu button and
 * the main menu's profile button once the wall's "Lovely place!" comment has arrived from the
 * server. The tests post and delete a wall comment, check that a multi-line comment and an empty
 * name are refused before anything is sent, change the name and the avatar, and read the
 * achievements tab. Server effects are read from session.server under its monitor and awaited with
 * idleUntil. The server's calls list shows whether a request was made at all.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.view.WallRowView;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aCommentPostedOnTheOwnWallAppearsAndCanBeDeleted() {
		Activity profile = openProfile();
		// the one comment the server starts with is on the wall before anything is posted
		assertTrue(GameSession.visibleTexts(profile).contains("Lovely place!"));

		((EditText) profile.findViewById(R.id.message_label)).setText("Welcome, all!");
		profile.findViewById(R.id.post_comment_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(profile).contains("Welcome, all!"), 20000));
		synchronized (session.server) {
			// the posted comment becomes the first entry of the server's comment list
			assertEquals("Welcome, all!", session.server.comments.get(0).get("message"));
		}

		// overlays are hidden first so that the remove click reaches the row
		ViewUtil.hideAllOverlays();
		// only the row whose text is the posted comment is removed
		for (WallRowView row : GameSession.findAll(profile.getWindow().getDecorView(), WallRowView.class)) {
			if ("Welcome, all!".equals(((TextView) row.findViewById(R.id.message_label)).getText().toString())) {
				row.findViewById(R.id.remove_comment_button).performClick();
			}
		}
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				// one comment is left on the server, as there was before the post
				return session.server.comments.size() == 1;
			}
		}, 20000));
		assertTrue(GameSession.idleUntil(() -> !GameSession.visibleTexts(profile).contains("Welcome, all!"), 20000));
	}

	@Test
	public void aCommentWithALineBreakIsRefusedWithoutAsking() {
		Activity profile = openProfile();
		((EditText) profile.findViewById(R.id.message_label)).setText("two\nlines");
		profile.findViewById(R.id.post_comment_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(profile).contains(profile.getString(R.string.need_valid_wall_comment)), 10000));
		// the server's calls list holds no postComment, so the refusal happened before any request
		// was sent
		assertFalse(session.server.calls.contains("postComment"));
	}

	@Test
	public void theNameIsChangedOnTheServerAndAnEmptyOneIsRefused() {
		Activity profile = openProfile();
		// after this button is pressed the change name button shows, and the test waits for it
		// before clicking
		profile.findViewById(R.id.invite_friends_button).performClick();
		assertTrue(GameSession.idleUntil(() -> shown(profile, R.id.change_name_button), 10000));
		profile.findViewById(R.id.change_name_button).performClick();
		assertTrue(GameSession.idleUntil(() -> shown(profile, R.id.okayButton), 10000));
		// okay is pressed with nothing typed in the name field
		profile.findViewById(R.id.okayButton).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(profile).contains(profile.getString(R.string.need_valid_name)), 10000));
		assertFalse(session.server.calls.contains("setUserName"));

		// the refusal's overlay is hidden before the dialog is opened again
		ViewUtil.hideAllOverlays();
		profile.findViewById(R.id.change_name_button).performClick();
		assertTrue(GameSession.idleUntil(() -> shown(profile, R.id.nameField), 10000));
		((EditText) profile.findViewById(R.id.nameField)).setText("Chef Lia");
		profile.findViewById(R.id.okayButton).performClick();
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return "Chef Lia".equals(session.server.user.get("name"));
			}
		}, 20000));
		// the client's user info takes the new name only after the server's reply
		assertTrue(GameSession.idleUntil(() -> "Chef Lia".equals(GameContext.instance().userInfo.name), 20000));
	}

	@Test
	public void theAvatarIsChangedWhileACustomerIsSeated() {
		Activity profile = openProfile();
		profile.findViewById(R.id.invite_friends_button).performClick();
		// the avatar button shows on the same page that the invite friends button opens
		assertTrue(GameSession.idleUntil(() -> shown(profile, R.id.avatar_button), 10000));
		profile.findViewById(R.id.avatar_button).performClick();
		assertTrue(GameSession.idleUntil(() -> shown(profile, R.id.boy_choose_button), 10000));
		// the board's customers are reset for the new avatar: one of them sits waiting for food
		assertTrue(GameSession.idleUntil(() -> GameController.instance().knownAvatars.stream().anyMatch(a -> a.getState() == Avatar.AvatarState.WaitingForFood), 30000));
		profile.getWindow().getDecorView().findViewById(R.id.boy_choose_button).performClick();
		// the client stores the choice at once as the JSON string {"gender":"male"}; the server
		// holds the same string only once the change is sent
		assertEquals("{\"gender\":\"male\"}", GameContext.instance().userInfo.avatar);
		assertTrue(GameSession.idleUntil(() -> serverAvatar().equals("{\"gender\":\"male\"}"), 20000));
	}

	/**
	 * String.valueOf turns a missing avatar into "null" instead of throwing, so the polling equals
	 * keeps returning false until the value arrives
	 */
	private String serverAvatar() {
		synchronized (session.server) {
			return String.valueOf(session.server.user.get("avatar"));
		}
	}

	@Test
	public void theAchievementsTabTellsHowFarTheNextBadgeIs() {
		Activity profile = openProfile();
		profile.findViewById(R.id.achievement_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(profile).contains("Serve 10 more dishes to earn your next Achievement."), 10000));
	}

	// the main menu's profile button, as the HUD's menu button opens it
	private Activity openProfile() {
		GameActivity activity = session.launch();
		activity.findViewById(R.id.main_menu_button).performClick();
		Activity menu = Pages.next(activity, MainMenuActivity.class);
		menu.findViewById(R.id.profile_button).performClick();
		Activity profile = Pages.next(menu, ProfileActivity.class);
		// assertEquals on the class also rejects a subclass of ProfileActivity
		assertEquals(ProfileActivity.class, profile.getClass());
		// the wall's comments have come from the server
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(profile).contains("Lovely place!"), 20000));
		return profile;
	}

	// a view with this id is on the page's window and shown
	private static boolean shown(Activity page, int id) {
		// findViewById returns null when no view in the window has the id
		View view = page.getWindow().getDecorView().findViewById(id);
		return view != null && view.isShown();
	}

}
