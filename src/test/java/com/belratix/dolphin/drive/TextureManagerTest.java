package com.belratix.dolphin.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aTextureKeepsItsKeyIsUsableOnceLoadedAndReloadsAfterATrim() {
		session.launch();
		TextureManager textures = TextureManager.instance;
		int key = textures.texKeyForTexFile("progress_bar_fill.s8i");
		assertEquals(key, textures.texKeyForTexFile("progress_bar_fill.s8i"));
		int missing = textures.texKeyForTexFile("no_such_texture.s8i");
		assertNotEquals(key, missing);
		assertEquals(0, textures.texKeyForTexFile("empty"));

		assertTrue(GameSession.idleUntil(() -> textures.use(key), 10000));
		GameSession.idleFor(500);
		assertFalse(textures.use(missing));

		// out of the GPU (the surface is gone), its data is what a memory trim frees; the next use loads it again
		textures.releaseResource();
		int used = textures.memoryUsed();
		assertTrue(textures.trimCache(Long.MAX_VALUE) > 0);
		assertTrue(textures.memoryUsed() < used);
		assertTrue(textures.use(key));
	}
}
