/*
 * Pages a grid of item views horizontally, building only the views near the current page and
 * placing each by absolute margins inside one wide FrameLayout. An Adapter supplies grid shape,
 * sizes in dp, item count, the view class for each position and the setup of each view;
 * updateViews and scrolling do nothing until setAdapter has given one. setAdapter, scrollToPage, a
 * finished touch and a width change all go through updateViews, which recomputes pageWidth and the
 * window of live positions. The PageChangeListener hears the page count and current page.
 */
package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class S8ScrollView extends HorizontalScrollView {
	/**
	 * When false, touches are neither intercepted nor handled, so the pages cannot be swiped;
	 * scrollToPage still moves them.
	 */
	public boolean scrollingEnabled = true;

	protected Adapter adapter;
	protected PageChangeListener pageChangeListener;
	protected FrameLayout contentView;
	/**
	 * Live item views keyed by item position; only positions inside the preload window are kept.
	 */
	protected SparseArray<View> itemViews = new SparseArray<View>();
	protected int currentPage;
	protected int numberOfPages;
	/**
	 * Pages kept on each side of the current one; 1 means at most three pages of views.
	 */
	protected int preloadPageSize = 1;
	/**
	 * Width of one page in pixels, cached by updateViews and used for every scroll offset.
	 */
	protected int pageWidth;

	public S8ScrollView(Context context) {
		super(context);
		init();
	}

	public S8ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		contentView = new FrameLayout(getContext());
		// A HorizontalScrollView takes a single child, so item views go into this frame, never
		// into this view.
		addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setPageChangeListener(PageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setPreloadPageSize(int pages) {
		this.preloadPageSize = pages;
	}

	public void setAdapter(Adapter adapter, int page, int transition) {
		this.adapter = adapter;
		contentView.removeAllViews();
		itemViews.clear();
		if (adapter == null) {
			numberOfPages = 0;
			return;
		}

		int perPage = itemsPerPage();
		// Rounded-up division: 10 items at 2 rows of 3 gives (10 + 5) / 6 = 2 pages.
		numberOfPages = perPage > 0 ? (adapter.getNumberOfItems() + perPage - 1) / perPage : 0;
		if (pageChangeListener != null) {
			pageChangeListener.onNumberOfPageChanged(numberOfPages);
		}
		currentPage = Math.max(0, Math.min(page, numberOfPages - 1));
		if (pageChangeListener != null) {
			pageChangeListener.onCurrentPageChanged(currentPage, false);
		}

		updateViews(false);
		// Uses the pageWidth that updateViews just set.
		scrollTo(currentPage * pageWidth, 0);
		if (transition != 0) {
			startAnimation(AnimationUtils.loadAnimation(getContext(), transition));
		}
	}

	protected int itemsPerPage() {
		return adapter.rowsPerPage() * adapter.itemsPerRow();
	}

	protected int dp(float value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Uses the view's own width once laid out; before that, derives it from the adapter in dp,
	 * e.g. padding 10 + 10, 3 items of 50 dp and 5 dp spacing give 180 dp.
	 */
	protected int pageWidth() {
		int width = getWidth();
		if (width <= 0) {
			// not laid out yet: the page is as wide as its grid
			width = dp(adapter.getContentPaddingLeft() + adapter.getContentPaddingRight()
					+ adapter.itemsPerRow() * adapter.getItemWidth() + (adapter.itemsPerRow() - 1) * adapter.getHorizontalSpacing());
		}
		return width;
	}

	/** Builds the item views of the pages within preloadPageSize of the current one (all of them set up again when refresh is true) and drops the others. */
	public void updateViews(boolean refresh) {
		if (adapter == null) {
			return;
		}
		pageWidth = pageWidth();
		int perPage = itemsPerPage();
		int count = adapter.getNumberOfItems();
		// With 6 items per page, page 2 and preload 1, first is 6 and last is min(count, 24).
		int first = Math.max(0, (currentPage - preloadPageSize) * perPage);
		int last = Math.min(count, (currentPage + preloadPageSize + 1) * perPage);

		// Walks backwards so removeAt does not shift entries still to be visited.
		for (int i = itemViews.size() - 1; i >= 0; i--) {
			int position = itemViews.keyAt(i);
			if (position < first || position >= last) {
				contentView.removeView(itemViews.valueAt(i));
				itemViews.removeAt(i);
			}
		}

		for (int position = first; position < last; position++) {
			View view = itemViews.get(position);
			Class<? extends View> viewClass = adapter.getItemViewClass(position);
			// A view whose class differs from the one the adapter now wants for that position is
			// dropped and rebuilt.
			if (view != null && view.getClass() != viewClass) {
				contentView.removeView(view);
				view = null;
			}
			if (view == null) {
				try {
					// Item view classes need a public constructor taking only a Context; a failure
					// is logged and that position stays empty.
					view = viewClass.getConstructor(Context.class).newInstance(getContext());
				} catch (Exception e) {
					Log.e("Storm8", "S8ScrollView: can't create " + viewClass, e);
					continue;
				}
				contentView.addView(view, layoutParamsFor(position, perPage));
				itemViews.put(position, view);
				// New views are always set up; reused ones only when refresh is true, though they
				// always get fresh layout params since pageWidth may have changed.
				adapter.setupView(position, view);
			} else {
				view.setLayoutParams(layoutParamsFor(position, perPage));
				if (refresh) {
					adapter.setupView(position, view);
				}
			}
		}

		// The frame spans all pages, so the scroll range reaches the last page even when its views
		// are not built.
		contentView.setMinimumWidth(numberOfPages * pageWidth);
	}

	/**
	 * Splits a position into page, row and column: RowFirst with 3 per row and 6 per page puts
	 * position 7 on page 1, row 0, column 1.
	 */
	protected FrameLayout.LayoutParams layoutParamsFor(int position, int perPage) {
		int page = position / perPage;
		int index = position % perPage;
		int row, column;
		if (adapter.getScrollViewFillingOrder() == FillingOrder.RowFirst) {
			row = index / adapter.itemsPerRow();
			column = index % adapter.itemsPerRow();
		} else {
			// ColumnFirst fills each column downwards: index 4 with 2 rows per page is column 2,
			// row 0.
			column = index / adapter.rowsPerPage();
			row = index % adapter.rowsPerPage();
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(adapter.getItemWidth()), dp(adapter.getItemHeight()));
		// The page offset is already in pixels; the in-page offsets are dp and converted here.
		params.leftMargin = page * pageWidth + dp(adapter.getContentPaddingLeft() + column * (adapter.getItemWidth() + adapter.getHorizontalSpacing()));
		params.topMargin = dp(adapter.getContentPaddingTop() + row * (adapter.getItemHeight() + adapter.getVerticalSpacing()));
		return params;
	}

	public List<View> getItemViews() {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < itemViews.size(); i++) {
			views.add(itemViews.valueAt(i));
		}
		return views;
	}

	public void scrollToNextPage(boolean animated) {
		scrollToPage(currentPage + 1, animated, true);
	}

	public void scrollToPrevPage(boolean animated) {
		scrollToPage(currentPage - 1, animated, true);
	}

	/**
	 * Clamps the target, rebuilds the window around it before scrolling, and tells the listener
	 * only when the page actually changed, passing human as humanInteraction.
	 */
	protected void scrollToPage(int page, boolean animated, boolean human) {
		if (adapter == null || numberOfPages == 0) {
			return;
		}
		page = Math.max(0, Math.min(page, numberOfPages - 1));
		boolean changed = page != currentPage;
		currentPage = page;
		updateViews(false);
		if (animated) {
			smoothScrollTo(page * pageWidth, 0);
		} else {
			scrollTo(page * pageWidth, 0);
		}
		if (changed && pageChangeListener != null) {
			pageChangeListener.onCurrentPageChanged(page, human);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Posted so the update runs after the current layout pass; skipped when the new width
		// already equals pageWidth.
		if (adapter != null && w != pageWidth) {
			post(new Runnable() {
				public void run() {
					updateViews(false);
					scrollTo(currentPage * pageWidth, 0);
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!scrollingEnabled) {
			return false;
		}
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pageWidth > 0) {
			// snap to the page the finger left most of
			int page = (getScrollX() + pageWidth / 2) / pageWidth;
			scrollToPage(page, true, true);
			// After the snap the event counts as handled, whatever the base class returned.
			return true;
		}
		return handled;
	}

	public static enum FillingOrder {
		RowFirst, ColumnFirst
	}

	/**
	 * Sizes, spacings and paddings are in dp; rowsPerPage and itemsPerRow must be positive, as
	 * layoutParamsFor divides by them.
	 */
	public static interface Adapter {
		public int rowsPerPage();
		public int itemsPerRow();
		public float getItemWidth();
		public float getItemHeight();
		public float getHorizontalSpacing();
		public float getVerticalSpacing();
		public float getContentPaddingLeft();
		public float getContentPaddingRight();
		public float getContentPaddingTop();
		public float getContentPaddingBottom();
		public int getNumberOfItems();
		public Class<? extends View> getItemViewClass(int position);
		public void setupView(int position, View view);
		public FillingOrder getScrollViewFillingOrder();
	}

	/**
	 * setAdapter reports the page count and then the page with humanInteraction false;
	 * scrollToPage reports only real page changes.
	 */
	public static interface PageChangeListener {
		public void onNumberOfPageChanged(int newNumberOfPages);
		public void onCurrentPageChanged(int newCurrentPage);
		public void onCurrentPageChanged(int newCurrentPage, boolean humanInteraction);
	}
}
