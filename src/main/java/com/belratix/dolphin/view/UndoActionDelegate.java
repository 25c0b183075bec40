package com.belratix.dolphin.view;

import android.view.View;

import com.belratix.base.view.DialogView;

/** The owner of a ConfirmUndoDialogView: told when the undo is confirmed and when the dialog closes. */
public interface UndoActionDelegate extends DialogView.Delegate {
	public void undoWasConfirmed(View sender);
}
