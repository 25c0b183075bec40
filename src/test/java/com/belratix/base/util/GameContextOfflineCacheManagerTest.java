/*
 * A first launch must leave systemDataVersion "1" in the preferences and cachedItems as the very
 * same object as items. A second login must then replace cachedItems with a separate copy read
 * back from the offline cache. That copy still holds item 11 and version "1".
 */
package com.belratix.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.dolphin.AppBase;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameContextOfflineCacheManagerTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void loginWritesTheOfflineCacheAndTheNextLoginOfTheSameVersionReadsItBack() {
		session.launch();
		GameContext context = GameContext.instance();
		assertEquals("1", RootAppBase.preferences().getString("systemDataVersion", ""));
		assertSame(context.items, context.cachedItems);

		AppBase.instance().login();
		// A new reference is awaited rather than new content, because the cache holds the same
		// data as the first login.
		assertTrue(GameSession.idleUntil(() -> context.cachedItems != context.items, 15000));
		assertEquals("Wooden Table", context.cachedItems.get(11).name);
		assertEquals("1", context.cachedSystemDataVersion);
	}
}
