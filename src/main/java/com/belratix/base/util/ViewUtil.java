/*
 * Keeps a stack of full-screen overlay views on the current activity, newest last, and routes the
 * back and confirm keys to the top one. showOverlay and hideOverlay change the list and the view
 * tree on the UI thread, while the queries and key handlers read the list directly. close()
 * dismisses a DialogView, whose dismiss hides it, and hides any other view directly.
 * changeOverlaysOwnerIfNeeded re-attaches the overlays to an activity that comes to the front.
 */
package com.belratix.base.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belratix.base.RootAppBase;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MandatoryDialogView;
import com.belratix.base.view.ProcessingView;

import java.util.ArrayList;
import java.util.LinkedList;

public class ViewUtil {
	// dialogs are not shown before this time (System.currentTimeMillis())
	public static long dontShowDialogsUntil = 0;

	private static final LinkedList<View> overlays = new LinkedList<View>();

	public static void showOverlay(final View view) {
		RootAppBase.runOnUiThread(new Runnable() {
			public void run() {
				// A view already in the list is not added again.
				if (overlays.contains(view)) {
					return;
				}
				// Dialogs are dropped, not delayed, while dontShowDialogsUntil is in the future;
				// other overlays still show.
				if (view instanceof DialogView && System.currentTimeMillis() < dontShowDialogsUntil) {
					return;
				}
				S8ActivityBase activity = RootAppBase.instance().currentActivity();
				// Without a current activity the view is neither shown nor recorded.
				if (activity == null) {
					return;
				}
				// The view is first removed from any old parent, since a view can have only one
				// parent.
				detach(view);
				activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				overlays.addLast(view);
			}
		}, true);
	}

	public static void hideOverlay(final View view) {
		RootAppBase.runOnUiThread(new Runnable() {
			public void run() {
				overlays.remove(view);
				detach(view);
			}
		}, true);
	}

	public static boolean showingOverlay() {
		return !overlays.isEmpty();
	}

	public static boolean isProcessingShowing() {
		return hasOverlay(ProcessingView.class);
	}

	public static boolean isConnectionErrorShowing() {
		return hasOverlay(ConnectionErrorDialogView.class);
	}

	public static void setProcessing(final boolean processing) {
		RootAppBase.runOnUiThread(new Runnable() {
			public void run() {
				if (processing) {
					RootAppBase.showProcessing();
				} else {
					RootAppBase.hideProcessing();
				}
			}
		}, true);
	}

	// the back key closes the top overlay; true if an overlay took it
	public static boolean handleBackPressed() {
		if (overlays.isEmpty()) {
			return false;
		}
		// Only the newest overlay is considered. A processing view or a mandatory dialog that is
		// not dismissable takes the key without closing; with no overlays, the caller handles the
		// key.
		View top = overlays.getLast();
		if (top instanceof ProcessingView) {
			return true;
		}
		if (top instanceof MandatoryDialogView && !((MandatoryDialogView) top).isDismissable()) {
			return true;
		}
		close(top);
		return true;
	}

	// the confirm key clicks the focused control of the top overlay
	public static void handleConfirmPressed() {
		if (!overlays.isEmpty()) {
			// Nothing is clicked when no view inside the top overlay has focus.
			View focused = overlays.getLast().findFocus();
			if (focused != null) {
				focused.performClick();
			}
		}
	}

	// closes every overlay but the processing view
	public static void hideAllOverlays() {
		// Iterates over a copy, since closing can remove views from the list during the loop.
		for (View view : new ArrayList<View>(overlays)) {
			if (!(view instanceof ProcessingView)) {
				close(view);
			}
		}
	}

	// closes every overlay, the processing view too
	public static void popAllOverlays() {
		// The processing view is hidden through RootAppBase rather than closed as an overlay.
		setProcessing(false);
		for (View view : new ArrayList<View>(overlays)) {
			close(view);
		}
	}

	// moves the overlays onto the activity that came to the front
	public static void changeOverlaysOwnerIfNeeded(S8ActivityBase activity) {
		View content = activity.findViewById(android.R.id.content);
		// Overlays already under this activity's content view stay in place; the others move
		// across in list order.
		for (View view : overlays) {
			if (view.getParent() != content) {
				detach(view);
				activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}

	// ImageViews take the alpha for their image, other views for themselves (0-255)
	public static void setAlpha(View view, int alpha) {
		// For example, alpha 128 on a view that is not an ImageView sets 128/255, about 0.5.
		if (view instanceof ImageView) {
			((ImageView) view).setImageAlpha(alpha);
		} else {
			view.setAlpha(alpha / 255.0f);
		}
	}

	// a button dims while it is pressed
	public static void addTouchFeedback(View button) {
		if (button == null) {
			return;
		}
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.6f);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					break;
				}
				// Returns false so the button's own click handling still receives the events.
				return false;
			}
		});
	}

	private static boolean hasOverlay(Class<?> type) {
		// Subclasses match too, because isInstance is used.
		for (View view : overlays) {
			if (type.isInstance(view)) {
				return true;
			}
		}
		return false;
	}

	private static void close(View view) {
		if (view instanceof DialogView) {
			((DialogView) view).dismiss();
		}
		hideOverlay(view);
	}

	private static void detach(View view) {
		// A view without a ViewGroup parent is left alone.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
