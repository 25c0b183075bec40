/*
 * Draws a centred row of page dots, the current one white and the rest grey, at half alpha when
 * the view is disabled. The setters clamp the page count to zero or more and the current page into
 * range, then invalidate so onDraw repaints.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class S8PageControl extends View {
	protected int numberOfPages;
	protected int currentPage;
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public S8PageControl(Context context) {
		super(context);
	}

	public S8PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = Math.max(0, numberOfPages);
		if (currentPage >= this.numberOfPages) {
			// Shrinking from 5 pages to 3 with page 4 current moves it to page 2; dropping to 0
			// pages gives page 0.
			currentPage = Math.max(0, this.numberOfPages - 1);
		}
		invalidate();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		// With zero pages numberOfPages - 1 is -1, and the outer max brings the page back to 0.
		this.currentPage = Math.max(0, Math.min(currentPage, numberOfPages - 1));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// a single page shows no dots
		if (numberOfPages <= 1) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float radius = 3 * density;
		float spacing = 10 * density;
		// x is the first dot's centre: 3 pages at density 2 span 2 * 20 = 40 px between outer
		// centres, so on a 200 px wide view x is 80.
		float x = (getWidth() - (numberOfPages - 1) * spacing) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < numberOfPages; i++) {
			paint.setColor(i == currentPage ? Color.WHITE : Color.GRAY);
			paint.setAlpha(isEnabled() ? 255 : 127);
			canvas.drawCircle(x + i * spacing, y, radius, paint);
		}
	}
}
