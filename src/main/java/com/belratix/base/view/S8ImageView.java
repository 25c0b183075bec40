/*
 * An image view that sends resource images through S8Bitmap, loads URL images through a lazily
 * created ViewHolder and ImageUtil, and in the layout editor previews an image whose file path is
 * its tag. getHolder copies the stored private-drawable flag into a new holder, and
 * setUsePrivateDrawable also updates a holder that already exists.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belratix.base.util.S8Bitmap;

import java.io.File;
import java.io.FileInputStream;

public class S8ImageView extends ImageView {
	protected ViewHolder holder = null;
	/**
	 * This field is public and false by default; setImageUrl passes its negation, so by default
	 * ImageUtil receives true.
	 */
	public boolean showImageOnSet;
	private boolean usePrivateDrawable;
	
	public S8ImageView(Context context) {
		super(context);
	}

	public S8ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ViewHolder getHolder() {
		if (holder == null) {
			holder = new ViewHolder(this);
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
		getHolder().setFullUrl(fullUrl);
		ImageUtil.placeImageInHolder(getHolder(), !showImageOnSet);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		
		// Calling getHolder here creates the holder if needed, so every drawable that is set, the
		// editor preview included, resets the holder's loaded URL first.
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

		if (isInEditMode() && !editImageLoaded) {
			editImageLoaded = true;
			
			Object tag = getTag();
			if (tag != null) {
				File file = new File(tag.toString());
				// A missing or unreadable file, or any read or decode error caught below, leaves
				// the view with no preview.
				if (file != null && file.exists() && file.canRead()) {
					try {
						FileInputStream is = new FileInputStream(file);
						Bitmap image = BitmapFactory.decodeStream(is);
						
						// show the editor preview image at mdpi density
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
