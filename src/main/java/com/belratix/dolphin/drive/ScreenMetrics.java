/*
 * Holds the screen size as static state, with 480 by 320 defaults until setNativeDimensions stores
 * the real pixel size. From that size it derives the largest and smallest sides, their aspect
 * ratio and a scale factor against a 480 by 320 reference.
 */
package com.belratix.dolphin.drive;

import android.graphics.Paint;
import android.widget.TextView;

import com.belratix.dolphin.drive.geometry.Rect;

public class ScreenMetrics {
	public static int largestDimension = 480;
	public static int smallestDimension = 320;
	public static float landscapeAspect = 3.0f / 4.0f;
	
	public static float screenSizeRatio = (float)largestDimension / 480.0f;
	public static float density = 1.0f;
	
	public static int nativeWidth = 0;
	public static int nativeHeight = 0;
	
	public static final float scale = 1.0f;
	
	public static void setNativeDimensions(int nativeWidth_, int nativeHeight_) {
		nativeWidth = nativeWidth_;
		nativeHeight = nativeHeight_;
		
		largestDimension = Math.max(nativeWidth, nativeHeight);
		smallestDimension = Math.min(nativeWidth, nativeHeight);
		landscapeAspect = (float)smallestDimension / largestDimension;
		// Narrow screens scale by the short side, others by the long side: 1280x720 has aspect
		// 0.5625 and gives 720/320 = 2.25, while 1024x768 has aspect 0.75 and gives 1024/480 ≈
		// 2.13.
		screenSizeRatio = (landscapeAspect < 0.75) ? 
				(float)smallestDimension / 320.0f : (float)largestDimension / 480.0f;
	}
	
	public static float scale() { return 1.0f; }
	public static int orientedWidth() { return nativeWidth; }
	public static int orientedHeight() { return nativeHeight; }
	public static float screenSizeRatio() { return screenSizeRatio; }
	
	public static Rect orientedRect() {
		return new Rect(0, 0, nativeWidth, nativeHeight);
	} 
	
	// Shrinks the font size until the text fits the given width, down to a minimum of 4
	public static void adjustTextSizeToFitString(TextView label, float maxWidth, String text, int originalSize) {
		// The measured width is multiplied by density before it is compared with maxWidth, so
		// density must be set for the comparison to match the screen.
		float scale = density;
		Paint textPaint = new Paint();
		textPaint.set(label.getPaint());
		int fontSize = originalSize;
		do {
			textPaint.setTextSize(fontSize);
			float stringWidth = textPaint.measureText(text) * scale;
			if (stringWidth <= maxWidth)
				break;
			if (fontSize <= 4)
				break;
			--fontSize;
		} while (true);
		
		label.setTextSize(fontSize);		
	}

	
}
