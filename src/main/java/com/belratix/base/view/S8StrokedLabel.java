/*
 * A TextView that draws its text up to three times: a shadowed pass, an outline pass in the stroke
 * colour, then the normal fill. Styling comes from the MagicTextView attributes read once in init,
 * which the Context-only constructor skips. Because onDraw swaps the text colour and shadow, the
 * drawing flag drops the invalidate and layout requests those setters cause and turns any nested
 * onDraw into a plain draw.
 */
package com.belratix.base.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belratix.app.R;

public class S8StrokedLabel extends TextView {
	protected float strokeWidth;
	protected int strokeColor;
	protected float strokeMiter;
	protected Paint.Join strokeJoin = Paint.Join.ROUND;
	protected float outerShadowRadius;
	protected float outerShadowDx;
	protected float outerShadowDy;
	protected int outerShadowColor;
	/**
	 * True while onDraw's passes are running.
	 */
	protected boolean drawing;

	public S8StrokedLabel(Context context) {
		super(context);
	}

	public S8StrokedLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public S8StrokedLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	protected void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MagicTextView);
		try {
			if (a.hasValue(R.styleable.MagicTextView_typeface)) {
				String typeface = a.getString(R.styleable.MagicTextView_typeface);
				try {
					// The typeface attribute names a file under the assets' fonts folder, with
					// .ttf appended.
					setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + typeface + ".ttf"));
				} catch (RuntimeException e) {
					// no such font in the assets: keep the default one
				}
			}
			if (a.hasValue(R.styleable.MagicTextView_foreground)) {
				setTextColor(a.getColor(R.styleable.MagicTextView_foreground, getCurrentTextColor()));
			}
			if (a.hasValue(R.styleable.MagicTextView_background)) {
				setBackgroundColor(a.getColor(R.styleable.MagicTextView_background, 0));
			}
			if (a.hasValue(R.styleable.MagicTextView_outerShadowColor)) {
				outerShadowColor = a.getColor(R.styleable.MagicTextView_outerShadowColor, 0xff000000);
				// The tiny default radius keeps a shadow when only its colour is given, since a
				// radius of 0 removes the shadow layer.
				outerShadowRadius = a.getDimension(R.styleable.MagicTextView_outerShadowRadius, 0.0001f);
				outerShadowDx = a.getDimension(R.styleable.MagicTextView_outerShadowDx, 0);
				outerShadowDy = a.getDimension(R.styleable.MagicTextView_outerShadowDy, 0);
			}
			if (a.hasValue(R.styleable.MagicTextView_strokeColor)) {
				strokeColor = a.getColor(R.styleable.MagicTextView_strokeColor, 0xff000000);
				strokeWidth = a.getDimension(R.styleable.MagicTextView_strokeWidth, 1);
				strokeMiter = a.getDimension(R.styleable.MagicTextView_strokeMiter, 10);
				String join = a.getString(R.styleable.MagicTextView_strokeJoinStyle);
				// A join value other than miter or bevel, or none at all, leaves ROUND.
				if ("miter".equals(join)) {
					strokeJoin = Paint.Join.MITER;
				} else if ("bevel".equals(join)) {
					strokeJoin = Paint.Join.BEVEL;
				}
			}
		} finally {
			// In finally, so the TypedArray is recycled even if a read throws.
			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A call from inside one of the passes below just draws normally.
		if (drawing) {
			super.onDraw(canvas);
			return;
		}
		drawing = true;
		ColorStateList textColors = getTextColors();
		Paint paint = getPaint();

		// the outer shadow, under everything
		if (outerShadowColor != 0) {
			setShadowLayer(outerShadowRadius, outerShadowDx, outerShadowDy, outerShadowColor);
			super.onDraw(canvas);
		}
		// Cleared before the stroke and fill so only the first pass casts a shadow.
		setShadowLayer(0, 0, 0, 0);

		// the stroke around the glyphs
		if (strokeWidth > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeJoin(strokeJoin);
			paint.setStrokeMiter(strokeMiter);
			// setTextColor would normally invalidate; the drawing flag makes that a no-op here.
			setTextColor(strokeColor);
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			// Restores the whole colour list, not only the current colour, so state colours
			// survive.
			setTextColor(textColors);
		}

		// the fill
		super.onDraw(canvas);
		drawing = false;
	}

	// the colour changes while drawing must not start another layout or draw
	@Override
	public void invalidate() {
		if (!drawing) {
			super.invalidate();
		}
	}

	@Override
	public void requestLayout() {
		if (!drawing) {
			super.requestLayout();
		}
	}
}
