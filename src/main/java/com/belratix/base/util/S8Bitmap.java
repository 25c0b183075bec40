/*
 * Resolves drawable resource ids or cached file names to Bitmaps. It first asks native code for a
 * bitmap already stored under the file name; otherwise it fetches raw bytes from native code,
 * decodes them with purgeable options and stores the result back through cacheBitmap. cacheBitmap
 * checks available system memory before storing and calls trim for any shortfall. The view helpers
 * wrap the bitmap in a BitmapDrawable scaled to the display density, or fall back to the normal
 * resource drawable when no bitmap comes back.
 */
package com.belratix.base.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.belratix.base.RootAppBase;
import com.belratix.dolphin.AppBase;

public class S8Bitmap {
	static {
		init();
	}
	private static native void init();
	
	public static native void clearDataCache();
	public static native boolean isDataCacheEmpty();
	
	public static native void clearBitmapCache();
	public static native boolean isBitmapCacheEmpty();
	
	public static native long memUsage();

	private static native void addBitmap(String fileName, Bitmap bm);
	private static native Object getBitmap(String fileName);

	private static native byte[] getResourceData(String imageResName, String fileName);
	private static native byte[] getCacheData(String zipFileName, String fileName);
	private static native byte[] getData(String fileName);
	private static native void addData(String fileName, byte[] data);

	public static native long trim(long minFreed);
	
	private static final boolean logging = false;
	private static BitmapFactory.Options bfo = new BitmapFactory.Options();
	
	public static int targetDensity = 0;
	static {
		// Read once at class load from AppBase.instance(), so that instance must exist before this
		// class is first touched.
		targetDensity = AppBase.instance().getResources().getDisplayMetrics().densityDpi;
		bfo.inPurgeable = true;
	}
	
	private static String getImageNameFromFileName(String fileName) {
		// Example: "res/drawable/icon.png" yields "icon.png", and a name with no slash is returned
		// whole.
		int index = fileName.lastIndexOf('/');
		return index >= 0? fileName.substring(index + 1) : fileName;
	}
	
	private static void cacheBitmap(String fileName, Bitmap bm) {
		// Example: with 1,000,000 bytes available and a 1,200,000-byte bitmap this is -200,000, so
		// trim is asked for 200,000 and the bitmap is stored only if trim reports at least that
		// much; otherwise it is still returned, just not stored.
		long availMem = RootAppBase.getSysAvailMemory() - bm.getRowBytes()*bm.getHeight();
		if (availMem < 0) {
			long minFreeMem = -availMem;
			if (trim(minFreeMem) >= minFreeMem) {
				addBitmap(fileName, bm);
			}
		} else {
			addBitmap(fileName, bm);
		}
	}
	
	public static Bitmap getBitmap(Context context, int res) {
		if (res == 0) {
			return null;
		}
		Bitmap bm;
		TypedValue value = new TypedValue();
		context.getResources().getValue(res, value, true);
		if (value.string == null) {
			return null;
		}
		String fileName = value.string.toString();
		if (!fileName.endsWith("png")) { // hope this is the only place we need support .png
			return null;
		}
		String imageResName = getImageNameFromFileName(fileName);

		// The lookup key is only the part after the last slash, so resources with the same file
		// name in different folders share one entry.
		if ((bm = (Bitmap)getBitmap(imageResName)) == null) {
			try {
				byte[] d = getResourceData(fileName, imageResName);
				if (d == null) {
					return null;
				}
				bm = BitmapFactory.decodeByteArray(d, 0, d.length, bfo);
				if (bm == null) {
				    return null;
				}
				int density = value.density;
				// A density of 0 in the TypedValue is mapped to DENSITY_DEFAULT so the bitmap
				// never carries a zero density.
				if (density == 0) {
				    density = DisplayMetrics.DENSITY_DEFAULT;
				}
				bm.setDensity(density);
				cacheBitmap(imageResName, bm);
			} catch(Exception ex) {
				return null;
			}
		} 

		return bm;
	}

	public static Bitmap getBitmap(String cachedFile, String fileName) {
		if (cachedFile == null) {
			return null;
		}
		Bitmap bm;
		if ((bm = (Bitmap)getBitmap(fileName)) == null) {
			try {
				byte[] d = getCacheData(cachedFile, fileName);
				if (d == null) {
					return null;
				}
				bm = BitmapFactory.decodeByteArray(d, 0, d.length, bfo);
				bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				cacheBitmap(fileName, bm);
			} catch(Exception ex) {
				return null;
			}
		}

		return bm;
	}
	
	public static void setBackgroundResource(View view, int res) {
		if (res == 0) {
			view.setBackgroundDrawable(null);
		} else {
			Bitmap bm = S8Bitmap.getBitmap(view.getContext(), res);
			if (bm != null) {
				BitmapDrawable bd = new BitmapDrawable(bm);
				// Scales the drawable from the bitmap's own density to the screen density read at
				// class load.
				bd.setTargetDensity(targetDensity);
				view.setBackgroundDrawable(bd);
			} else {
				// Reached for non-png or undecodable resources; normal resource loading is tried,
				// and a missing id clears the background.
				try {
					view.setBackgroundDrawable(view.getContext().getResources().getDrawable(res));
				} catch(Resources.NotFoundException nfe) {
					view.setBackgroundDrawable(null);
				}
			}
		}
	}
	
	public static void setImageResource(ImageView view, int res) {
		if (res == 0) {
			view.setImageDrawable(null);
		} else {
			Bitmap bm = S8Bitmap.getBitmap(view.getContext(), res);
			if (bm != null) {
				BitmapDrawable bd = new BitmapDrawable(bm);
				bd.setTargetDensity(targetDensity);
				view.setImageDrawable(bd);
			} else {
				try {
					view.setImageDrawable(view.getContext().getResources().getDrawable(res));
				} catch(Resources.NotFoundException nfe) {
					view.setImageDrawable(null);
				}
			}
		}
	}
	
	
}
