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
import com.belratix.dolphin.view.ChangeAccountNameDialogView;
import com.belratix.dolphin.view.NeighborRequestRowViewBase;
import com.belratix.dolphin.view.NeighborRowViewBase;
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
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void invitingLeoByHisAccountNameLeavesTheInvitePending() {
		Activity social = openSocial();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(social).containsAll(List.of("Mia", "Chef")), 20000));

		social.findViewById(R.id.invite_friends_button).performClick();
		assertTrue(GameSession.idleUntil(() -> social.findViewById(R.id.invite_field) != null && social.findViewById(R.id.invite_field).isShown(), 20000));
		((EditText) social.findViewById(R.id.invite_field)).setText("leo");
		social.findViewById(R.id.invite_friend_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(social).contains("Pending"), 20000));
		synchronized (session.server) {
			assertEquals(true, session.server.suggestedGroupInvites.get(0).get("isPending"));
		}
	}

	@Test
	public void invitingANameNobodyHasShowsTheServersRefusal() {
		Activity social = openSocial();
		social.findViewById(R.id.invite_friends_button).performClick();
		assertTrue(GameSession.idleUntil(() -> social.findViewById(R.id.invite_field) != null && social.findViewById(R.id.invite_field).isShown(), 20000));
		((EditText) social.findViewById(R.id.invite_field)).setText("bob");
		social.findViewById(R.id.invite_friend_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(social).contains("No player is named bob."), 20000));
	}

	@Test
	public void acceptingAdasRequestMakesHerANeighbor() {
		Activity social = openSocial();
		social.findViewById(R.id.my_neighbors_button).performClick();
		assertTrue(GameSession.idleUntil(() -> !requests(social).isEmpty(), 20000));
		GameSession.findAll(social.getWindow().getDecorView(), NeighborRequestRowViewBase.class).get(0).findViewById(R.id.accept_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameContext.instance_2().userInfo.groupSize == 3
				&& GameSession.findAll(social.getWindow().getDecorView(), NeighborRowViewBase.class).size() == 2, 10000));
		assertEquals(3, GameContext.instance_2().userInfo.groupSize);
		assertEquals(2, GameSession.findAll(social.getWindow().getDecorView(), NeighborRowViewBase.class).size());
		assertTrue(GameSession.idleUntil(() -> neighborCount() == 2, 15000));
		synchronized (session.server) {
			assertTrue(session.server.groupInvites.isEmpty());
		}
	}

	@Test
	public void acceptingWithoutAnAccountNameAsksForOneFirst() {
		session.server.user.put("accountName", "");
		Activity social = openSocial();
		social.findViewById(R.id.my_neighbors_button).performClick();
		assertTrue(GameSession.idleUntil(() -> !requests(social).isEmpty(), 10000));
		requests(social).get(0).findViewById(R.id.accept_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.find(social.getWindow().getDecorView(), ChangeAccountNameDialogView.class) != null, 10000));

		View dialog = GameSession.find(social.getWindow().getDecorView(), ChangeAccountNameDialogView.class);
		((EditText) dialog.findViewById(R.id.name_editor)).setText("chef");
		dialog.findViewById(R.id.okay_button).performClick();
		assertTrue(GameSession.idleUntil(() -> "chef".equals(GameContext.instance_2().userInfo.accountName), 20000));
		synchronized (session.server) {
			assertEquals("chef", session.server.user.get("accountName"));
		}

		requests(social).get(0).findViewById(R.id.accept_button).performClick();
		assertTrue(GameSession.idleUntil(() -> neighborCount() == 2, 15000));
	}

	private static List<NeighborRequestRowViewBase> requests(Activity social) {
		return GameSession.findAll(social.getWindow().getDecorView(), NeighborRequestRowViewBase.class);
	}

	private int neighborCount() {
		synchronized (session.server) {
			return session.server.neighbors.size();
		}
	}

	@Test
	public void decliningAdaAndRemovingMiaReachTheServer() {
		Activity social = openSocial();
		social.findViewById(R.id.my_neighbors_button).performClick();
		assertTrue(GameSession.idleUntil(() -> !requests(social).isEmpty(), 20000));
		GameSession.findAll(social.getWindow().getDecorView(), NeighborRequestRowViewBase.class).get(0).findViewById(R.id.decline_button).performClick();
		assertTrue(GameSession.idleUntil(() -> {
			synchronized (session.server) {
				return session.server.groupInvites.isEmpty();
			}
		}, 20000));

		social.findViewById(R.id.edit_button).performClick();
		assertTrue(GameSession.idleUntil(() -> GameSession.findAll(social.getWindow().getDecorView(), NeighborRowViewBase.class).stream()
				.anyMatch(row -> row.findViewById(R.id.delete_button).isShown()), 10000));
		GameSession.findAll(social.getWindow().getDecorView(), NeighborRowViewBase.class).get(0).findViewById(R.id.delete_button).performClick();
		assertTrue(GameSession.idleUntil(() -> neighborCount() == 0, 20000));
	}

	private Activity openSocial() {
		GameActivity activity = session.launch();
		activity.findViewById(R.id.social_button).performClick();
		return Pages.next(activity, SocialActivity.class);
	}

}
