/*
 * Fills a small LRUCache with three bitmaps and checks that the one read least recently is
 * evicted.
 */
package com.belratix.base.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LRUCacheTest {
	private static BitmapDrawable image() {
		return new BitmapDrawable(null, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void evictsTheLeastRecentlyUsedImageWhenFull() {
		// Each 10x10 ARGB_8888 bitmap takes 10 * 10 * 4 = 400 bytes. With a limit of 1000, a and b
		// (800) fit, but adding c (1200) forces one of them out.
		LRUCache cache = new LRUCache(1000);
		BitmapDrawable a = image(), b = image(), c = image();
		cache.set("a", a);
		cache.set("b", b);
		// Reading a here leaves b as the least recently used, so b is the one evicted.
		assertNotNull(cache.get("a"));
		cache.set("c", c);
		assertNull(cache.get("b"));
		assertNotNull(cache.get("a"));
		assertNotNull(cache.get("c"));
	}
}
