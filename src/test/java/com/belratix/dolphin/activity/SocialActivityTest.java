/*
 * Drives the social screen end to end under Robolectric. Each test launches the game through its
 * own GameSession, taps the social button to reach SocialActivity, then works the invite, accept,
 * decline and delete controls. After each tap it waits with GameSession.idleUntil until both the
 * views and the session's stub server show the change. Every read of the stub server's fields
 * happens inside synchronized (session.server), including those made from idleUntil conditions.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.view.ChangeAccountNameDialogView;
import com.belratix.dolphin.view.NeighborRequestRowViewBase;
import com.belratix.dolphin.view.NeighborRowViewBase;
import com.belratix.testing.BoardTouches;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own session
	 * object, which tearDown stops.
	 */
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		// Runs after every test, whether it passed or failed.
		session.stop();
	}

	@Test
	public void invitingLeoByHisAccountNameLeavesTheInvitePending() {
		Activity social = openSocial();
		// The neighbor list must have loaded its names before the invite button is tapped.
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(social).containsAll(List.of("Mia", "Chef")), 20000));

		BoardTouches.tap(social.findViewById(R.id.invite_friends_button));
		// The invite field can appear only after the tap, so the test waits until it exists and is
		// shown before typing into it.
		assertTrue(GameSession.idleUntil(() -> social.findViewById(R.id.invite_field) != null && social.findViewById(R.id.invite_field).isShown(), 20000));
		((EditText) social.findViewById(R.id.invite_field)).setText("leo");
		BoardTouches.tap(social.findViewById(R.id.invite_friend_button));
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(social).contains("Pending"), 20000));
		// Reads the first suggested invite the stub server recorded and expects its isPending flag
		// to be true.
		synchronized (session.server) {
			assertEquals(true, session.server.suggestedGroupInvites.get(0).get("isPending"));
		}
	}

	@Test
	public void invitingANameNobodyHasShowsTheServersRefusal() {
		Activity social = openSocial();
		BoardTouches.tap(social.findViewById(R.id.invite_friends_button));
		assertTrue(GameSession.idleUntil(() -> social.findViewById(R.id.invite_field) != null && social.findViewById(R.id.invite_field).isShown(), 20000));
		((EditText) social.findViewById(R.id.invite_field)).setText("bob");
		BoardTouches.tap(social.findViewById(R.id.invite_friend_button));
		// An unknown name brings back the server's refusal, shown on screen with the typed name in
		// it.
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(social).contains("No player is named bob."), 20000));
	}

	@Test
	public void acceptingAdasRequestMakesHerANeighbor() {
		Activity social = openSocial();
		// the tab shows its word
		assertTrue(GameSession.visibleTexts(social).contains("Neighbors"));
		BoardTouches.tap(social.findViewById(R.id.my_neighbors_button));
		// Requests are rows of NeighborRequestRowViewBase, and the list stays empty until they
		// load.
		assertTrue(GameSession.idleUntil(() -> !requests(social).isEmpty(), 20000));
		BoardTouches.tap(GameSession.findAll(social.getWindow().getDecorView(), NeighborRequestRowViewBase.class).get(0).findViewById(R.id.accept_button));
		// Accepting Ada raises the client's groupSize to 3 and leaves two neighbor rows on screen,
		// and the test waits for both together.
		assertTrue(GameSession.idleUntil(() -> GameContext.instance().userInfo.groupSize == 3
				&& GameSession.findAll(social.getWindow().getDecorView(), NeighborRowViewBase.class).size() == 2, 10000));
		assertEquals(3, GameContext.instance().userInfo.groupSize);
		assertEquals(2, GameSession.findAll(social.getWindow().getDecorView(), NeighborRowViewBase.class).size());
		// The server's neighbor list catches up separately, and accepting also empties its group
		// invites.
		assertTrue(GameSession.idleUntil(() -> neighborCount() == 2, 15000));
		synchronized (session.server) {
			assertTrue(session.server.groupInvites.isEmpty());
		}
	}

	@Test
	public void acceptingWithoutAnAccountNameAsksForOneAndThenAcceptsOnItsOwn() {
		// An empty account name on the server makes the accept path ask for a name before it
		// accepts.
		synchronized (session.server) {
			session.server.user.put("accountName", "");
		}
		Activity social = openSocial();
		BoardTouches.tap(social.findViewById(R.id.my_neighbors_button));
		assertTrue(GameSession.idleUntil(() -> !requests(social).isEmpty(), 10000));
		BoardTouches.tap(requests(social).get(0).findViewById(R.id.accept_button));
		assertTrue(GameSession.idleUntil(() -> accountNameDialog(social) != null, 10000));
		View dialog = accountNameDialog(social);

		((EditText) dialog.findViewById(R.id.name_editor)).setText("   ");
		// A name of spaces only is not taken, and the dialog stays up.
		BoardTouches.tap(dialog.findViewById(R.id.okay_button));
		assertTrue(dialog.isShown());

		((EditText) dialog.findViewById(R.id.name_editor)).setText("mia");
		BoardTouches.tap(dialog.findViewById(R.id.okay_button));
		// A name the server reports as taken brings a message dialog over the name dialog.
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(social).contains("That name is taken."), 20000));
		MessageDialogView message = GameSession.find(social.getWindow().getDecorView(), MessageDialogView.class);
		BoardTouches.tap(message.findViewById(R.id.main_button));
		// Dismissing the message leaves the name dialog open and the server's account name still
		// empty.
		assertTrue(GameSession.idleUntil(() -> !message.isShown(), 10000));
		assertTrue(dialog.isShown());
		synchronized (session.server) {
			assertEquals("", session.server.user.get("accountName"));
		}

		((EditText) dialog.findViewById(R.id.name_editor)).setText("chefnew");
		// A free name is saved, and the accept that was waiting then finishes with no further tap:
		// ada joins the neighbors and the invites clear.
		BoardTouches.tap(dialog.findViewById(R.id.okay_button));
		assertTrue(GameSession.idleUntil(() -> neighborCount() == 2, 20000));
		assertTrue(accountNameDialog(social) == null);
		synchronized (session.server) {
			assertEquals("chefnew", session.server.user.get("accountName"));
			assertTrue(session.server.neighbors.stream().anyMatch(n -> "ada".equals(n.get("accountName"))));
			assertTrue(session.server.groupInvites.isEmpty());
		}
	}

	/**
	 * Returns the account-name dialog only while it is shown, else null, so a dialog that is still
	 * in the hierarchy but hidden counts as closed.
	 */
	private static View accountNameDialog(Activity social) {
		View dialog = GameSession.find(social.getWindow().getDecorView(), ChangeAccountNameDialogView.class);
		return dialog != null && dialog.isShown() ? dialog : null;
	}

	/**
	 * Collects every request row in the window's decor view. The list is empty until the requests
	 * have loaded.
	 */
	private static List<NeighborRequestRowViewBase> requests(Activity social) {
		return GameSession.findAll(social.getWindow().getDecorView(), NeighborRequestRowViewBase.class);
	}

	/**
	 * Reads the size of the stub server's neighbor list under its monitor, for use as an idleUntil
	 * condition.
	 */
	private int neighborCount() {
		synchronized (session.server) {
			return session.server.neighbors.size();
		}
	}

	@Test
	public void decliningAdaAndRemovingMiaReachTheServer() {
		Activity social = openSocial();
		BoardTouches.tap(social.findViewById(R.id.my_neighbors_button));
		assertTrue(GameSession.idleUntil(() -> !requests(social).isEmpty(), 20000));
		// Declining the first request removes it from the server's group invites.
		BoardTouches.tap(GameSession.findAll(social.getWindow().getDecorView(), NeighborRequestRowViewBase.class).get(0).findViewById(R.id.decline_button));
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return session.server.groupInvites.isEmpty();
			}
		}, 20000));

		// Edit mode reveals the delete buttons on the neighbor rows, and the test waits until at
		// least one is shown before tapping.
		BoardTouches.tap(social.findViewById(R.id.edit_button));
		assertTrue(GameSession.idleUntil(() -> GameSession.findAll(social.getWindow().getDecorView(), NeighborRowViewBase.class).stream()
				.anyMatch(row -> row.findViewById(R.id.delete_button).isShown()), 10000));
		BoardTouches.tap(GameSession.findAll(social.getWindow().getDecorView(), NeighborRowViewBase.class).get(0).findViewById(R.id.delete_button));
		// Deleting the first neighbor row must drain the server's neighbor list to zero.
		assertTrue(GameSession.idleUntil(() -> neighborCount() == 0, 20000));
	}

	/**
	 * Launches the game, taps its social button and returns the SocialActivity that Pages.next
	 * reports as started from it.
	 */
	private Activity openSocial() {
		GameActivity activity = session.launch();
		BoardTouches.tap(activity.findViewById(R.id.social_button));
		return Pages.next(activity, SocialActivity.class);
	}

}
