/*
 * Sets up GiftRecipientActivity for asking neighbours for a part: its own layout, the requestPart
 * API method, every neighbour eligible, and dismissed right after sending, with onBackPageName set
 * to ConstructableActivity in the instance initializer.
 */
package com.belratix.dolphin.activity;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;

import java.util.HashSet;

public class PartRequestActivity extends GiftRecipientActivity {

	{
		onBackPageName = "ConstructableActivity";
	}

	@Override
	protected int getLayout() {
		return R.layout.part_request_activity;
	}

	@Override
	protected boolean requestFromNeighbors() {
		return true;
	}

	// any neighbour can be asked
	@Override
	protected boolean canReceive(StormHashMap member) {
		return true;
	}

	@Override
	protected String apiMethod() {
		return "requestPart";
	}

	@Override
	protected void sent(HashSet<String> profileIds) {
		dismissed(null);
	}
}
