/*
 * Supplies a LayoutInflater whose factory builds a fixed set of view classes itself. This lets it
 * read two extra attributes in the storm8ns namespace and load the images they reference through
 * S8Bitmap. getInflater clones the system inflater for the given context and installs the one
 * shared factory. For tags not in the constructor table the factory returns null and normal
 * inflation runs instead.
 */
package com.belratix.base.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * The purpose of this class is to slim down the size of layouts. Start with the system LayoutInflater for the activity's context and replace the factory with one
 * which uses our custom background and src attributes.
 */
public class S8LayoutInflater {
	// XML attributes
	public static final String storm8ns = "http://schemas.belratix.com";
	public static final String backgroundAttr = "background";
	public static final String srcAttr = "src";
	
	/**
	 * Returns the LayoutInflater for the current activity.
	 */
	public static LayoutInflater getInflater(Context context) {
		LayoutInflater cloneLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Cloning leaves the system inflater unchanged, and since setFactory may be set only once
		// per inflater, each call needs a fresh clone.
		cloneLayoutInflater = cloneLayoutInflater.cloneInContext(context);
		cloneLayoutInflater.setFactory(s8LayoutInflaterFactory);
		return cloneLayoutInflater; 
	}
	
	// Replacement factory that applies the custom attributes
	static S8LayoutInflaterFactory s8LayoutInflaterFactory = new S8LayoutInflaterFactory();
	static class S8LayoutInflaterFactory implements LayoutInflater.Factory {
		/**
		 * Keys are tag names as written in XML: the S8 views under both full and short names, the
		 * platform views by short name only, so a tag written as android.widget.ImageView does not
		 * match.
		 */
		private static HashMap<String, Constructor<?>> viewConstructors = new HashMap<String, Constructor<?>>();

		static {
			// Context plus AttributeSet is the constructor signature that inflation uses for views
			// declared in XML.
			Class<?>[] classSignature = { Context.class, AttributeSet.class };
			try {
			    viewConstructors.put("com.belratix.base.view.S8ImageView", S8ImageView.class.getConstructor(classSignature));
			    viewConstructors.put("S8ImageView", S8ImageView.class.getConstructor(classSignature));
				viewConstructors.put("com.belratix.base.view.S8ImageButton", S8ImageButton.class.getConstructor(classSignature));
                viewConstructors.put("S8ImageButton", S8ImageButton.class.getConstructor(classSignature));
                viewConstructors.put("ImageView", ImageView.class.getConstructor(classSignature));
                viewConstructors.put("ImageButton", ImageButton.class.getConstructor(classSignature));
                viewConstructors.put("Button", Button.class.getConstructor(classSignature));
                viewConstructors.put("RelativeLayout", RelativeLayout.class.getConstructor(classSignature));
                viewConstructors.put("View", View.class.getConstructor(classSignature));
			} catch (Exception e) { }
		}

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
		    Constructor<?> viewConstructor = viewConstructors.get(name);
		    if (viewConstructor == null) {
		        // Returning null lets LayoutInflater create the view by its own rules.
		        return null;
		    }
		    
			View view = null;
			try {
				// A constructor failure leaves view null, which falls back to default creation
				// just like an unknown tag.
				view = (View)viewConstructor.newInstance(context, attrs);
			} catch (Exception ex) { }

			if (view == null) {
				return null;
			} else {
				// The default 0 comes back when the attribute is absent, so no background is set
				// then.
				int res = attrs.getAttributeResourceValue(storm8ns, backgroundAttr, 0);
				if (res != 0) {
				    S8Bitmap.setBackgroundResource(view, res);
				}

				// src is applied only to ImageView and its subclasses, such as ImageButton.
				if (view instanceof ImageView) {
					ImageView imageView = (ImageView)view;
					res = attrs.getAttributeResourceValue(storm8ns, srcAttr, 0);
					if (res != 0) {
						S8Bitmap.setImageResource(imageView, res);
					}
				}
				return view;
			}
		}
	}
}
