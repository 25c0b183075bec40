package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belratix.base.StormHashMap;
import android.widget.FrameLayout;

import com.belratix.base.util.ViewUtil;

public class DialogView extends FrameLayout {
	protected Delegate delegate;
	// a dialog keeps the touches under it from reaching the board unless a subclass lets them through
	protected boolean eatTouches = true;

	public DialogView(Context context) {
		super(context);
	}

	public DialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return eatTouches || super.onTouchEvent(event);
	}

	public void show() {
		ViewUtil.showOverlay(this);
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public void show(Delegate delegate) {
		setDelegate(delegate);
		show();
	}

	// shows the dialog at once (the quest dialogs and guide overlays use this name)
	public void display() {
		show();
	}

	// the dialog's main answer; by default it just closes the dialog
	public void accepted() {
		dismiss();
	}

	// lays the dialog out again from its data
	public void refresh() {
		requestLayout();
		invalidate();
	}

	// a dialog built from a server dictionary reads it here; the base dialog has no fields to fill
	public void init(StormHashMap data) {
	}

	public void dismiss() {
		ViewUtil.hideOverlay(this);

		// tell the delegate once, then forget it
		Delegate d = delegate;
		delegate = null;
		if (d != null) {
			d.dialogDidClose(this);
		}
	}

	public static interface Delegate {
		public void dialogDidClose(View sender);
	}
}
