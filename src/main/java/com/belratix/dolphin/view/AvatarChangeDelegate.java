package com.belratix.dolphin.view;

import android.view.View;

/** What an AvatarDisplayView asks of its owner for the items tried on. */
public interface AvatarChangeDelegate {
	public void undoAllRequested(View requester);

	public void buyAllRequested(View requester);
}
