/*
 * Callback interface for a view asking to undo or buy all avatar changes.
 */
package com.belratix.dolphin.view;

import android.view.View;

public interface AvatarChangeDelegate {
	public void undoAllRequested(View requester);

	public void buyAllRequested(View requester);
}
