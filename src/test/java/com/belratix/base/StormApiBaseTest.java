package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StormApiBaseTest {
	@Test
	public void theRequestHashIsTheSameForTheSameRequestAndDiffersForAnother() {
		String hash = StormApiBase.calculateHash("token", "buyItem", "[11,240,240]", "ctx");
		assertEquals(hash, StormApiBase.calculateHash("token", "buyItem", "[11,240,240]", "ctx"));
		assertNotEquals(hash, StormApiBase.calculateHash("token", "buyItem", "[11,240,360]", "ctx"));
		assertNotEquals(hash, StormApiBase.calculateHash("other", "buyItem", "[11,240,240]", "ctx"));
	}
}
