/*
 * An image button that sends resource images through S8Bitmap, loads images by URL through a
 * lazily created ButtonHolder and ImageUtil, and, only in the layout editor, previews an image
 * from the file path held in its tag. The holder is built on first need and copies the stored
 * private-drawable flag, so that flag may be set before or after the holder exists.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.belratix.base.util.S8Bitmap;

import java.io.File;
import java.io.FileInputStream;

public class S8ImageButton extends ImageButton {
	protected ButtonHolder holder = null;
	/**
	 * The control states are bit flags combined with OR; for example Highlighted | Selected gives
	 * 0x00000005, and the top two bytes are kept apart as the application and reserved masks.
	 */
	public static final int UIControlStateNormal 		= 0x00000000;
	public static final int UIControlStateHighlighted 	= 0x00000001;
	public static final int UIControlStateDisabled 		= 0x00000002;
	public static final int UIControlStateSelected 		= 0x00000004;
	public static final int UIControlStateApplication 	= 0x00FF0000;
	public static final int UIControlStateReserved 		= 0xFF000000;
	
	private boolean usePrivateDrawable;
	
	public S8ImageButton(Context context) {
		super(context);
	}

	public S8ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ButtonHolder getHolder() {
		if (holder == null) {
			holder = new ButtonHolder(this);
			holder.setUsePrivateDrawable(usePrivateDrawable);
		}
		
		return holder;
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		S8Bitmap.setBackgroundResource(this, resid);
	}
	
	@Override
	public void setImageResource(int resId) {
		S8Bitmap.setImageResource(this, resId);
	}
	
	public void setImageUrl(String fullUrl) {
		// The holder must carry the new URL before ImageUtil is asked to place the image.
		ButtonHolder bh = getHolder();
		
		bh.setFullUrl(fullUrl);
		ImageUtil.placeImageInHolder(bh);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {

		// Because this goes through getHolder, setting any drawable also creates the holder; the
		// loaded URL is reset before the new drawable is shown.
		this.getHolder().setLoadedImageFullUrl("");
		super.setImageDrawable(drawable);
	}
	
	public final void setUsePrivateDrawable(boolean v) {
		this.usePrivateDrawable = v;
		if (this.holder != null) this.holder.setUsePrivateDrawable(v);
	}
	
	private boolean editImageLoaded = false;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The flag makes the file load run at most once per view, even if inflation finishes
		// again.
		if (isInEditMode() && !editImageLoaded) {
			editImageLoaded = true;
			
			Object tag = getTag();
			if (tag != null) {
				File file = new File(tag.toString());
				if (file != null && file.exists() && file.canRead()) {
					try {
						FileInputStream is = new FileInputStream(file);
						Bitmap image = BitmapFactory.decodeStream(is);
						// Density 160 makes the preview bitmap scale as an mdpi image; read or
						// decode errors caught below leave the button with no preview.
						image.setDensity(160);
						setImageDrawable(new BitmapDrawable(image));
					}
					catch (Exception e) {
						
					}
				}
			}
		}
	}	
}
