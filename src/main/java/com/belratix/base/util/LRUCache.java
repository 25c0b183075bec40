package com.belratix.base.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Size-bounded cache of BitmapDrawables held by SoftReference. keyList runs from least to most
 * recently used, and cacheSize counts the bytes of entries not yet known to be removed.
 */
public class LRUCache {
	private long maxCacheSize;
	private long cacheSize;
	private LinkedList<String> keyList;
	private HashMap<String, SoftReference<BitmapDrawable>> imageHash;

	// Sizes of added images, used to update cacheSize once an image was garbage collected.
	private HashMap<String, Long> imageSizeCache;

	public LRUCache(long maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
		keyList = new LinkedList<String>();
		imageHash = new HashMap<String, SoftReference<BitmapDrawable>>();
		imageSizeCache = new HashMap<String, Long>();
		cacheSize = 0;
	}

	/**
	 * Removes all entries where the BitmapDrawable was garbage collected. Warning, not thread safe!
	 */
	protected void filterCache() {
		// Rebuilds cacheSize from scratch out of the entries still alive, so images the collector
		// freed stop counting.
		cacheSize = 0;
		ListIterator<String> iterator = keyList.listIterator();

		while (iterator.hasNext()) {
			String key = iterator.next();
			SoftReference<BitmapDrawable> sr = imageHash.get(key);

			if (sr == null || sr.get() == null) {
				imageHash.remove(key);
				imageSizeCache.remove(key);
				iterator.remove();
			} else {
				cacheSize += getBitmapDrawableSize(sr.get());
			}
		}
	}
	
	/**
	 * Returns the number of bytes used by the underlying buffer of the passed in BitmapDrawable
	 */
	protected long getBitmapDrawableSize(BitmapDrawable bitmapDrawable) {
	    if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            
            if (bitmap != null) {
                // Byte size of the pixel buffer; rowBytes 400 and height 50 give 20000. A null
                // drawable or bitmap gives 0.
                return bitmap.getRowBytes() * bitmap.getHeight();  
            }		        
	    }
        return 0;
	}

	/**
	 * Adds a BitmapDrawable to the cache. We remove items as necessary from the cache to make room everytime this is called.
	 */
	public void set(String key, BitmapDrawable image) {
		// The lookup also moves an existing key to the most recent end; a duplicate key keeps its
		// old image.
		if (get(key) != null) {
			return;
		}
		
		long newImageSize = getBitmapDrawableSize(image);
		
		// Zero-byte images, including null ones, are never stored.
		if (0 == newImageSize) {
		    return;
		}
		
		// Recorded so get can still subtract this size after the bitmap is collected and can no
		// longer be measured.
		synchronized (this) { imageSizeCache.put(key, newImageSize); }

		if (newImageSize > maxCacheSize) {
			Log.e("Storm8", String.format(
			    "ERROR: Added image %s that is %d bytes, which is bigger than the maximum " +
				"cacheSize of %d. Make that image smaller.", key, newImageSize, maxCacheSize));
		    // The limit is raised to this image's size so it still fits once everything else is
		    // evicted.
		    maxCacheSize = newImageSize;
		}

		synchronized (this) {
		    // Clean up the SoftReferences in our internal hash. Also need to recalc the cache size
		    // to account for the number of items Android decided to delete.
		    if (imageHash.size() > 0 && maxCacheSize < cacheSize + newImageSize) {
		        filterCache();
		    }
		    
			// Evicts from the head of keyList, the least recently used end, until the new image
			// fits or nothing is left.
			while (imageHash.size() > 0 && maxCacheSize < cacheSize + newImageSize) {
				String orphanedKey = keyList.poll();
				BitmapDrawable orphan = imageHash.remove(orphanedKey).get();
				if (orphan != null) {
					long orphanedSize = getBitmapDrawableSize(orphan);
					cacheSize -= orphanedSize;
				}
			}

			keyList.add(key);
			imageHash.put(key, new SoftReference<BitmapDrawable>(image));
			cacheSize += newImageSize;
		}
	}

	/**
	 * Gets the BitmapDrawable for the key.
	 * It moves the key to the end of the list, essentially "freshening" it.
	 */
	public synchronized BitmapDrawable get(String key) {
		SoftReference<BitmapDrawable> imageReference = imageHash.get(key);

		if (imageReference != null) {
			BitmapDrawable image = imageReference.get();
			String refKey = null;

			// get the key instance from the original list 
			for (int i = 0; i < keyList.size(); i++) {
				String s = keyList.get(i);
				if (s != null && s.equals(key)) {
					refKey = s;
				}
			}

			if (image != null) {
				synchronized (this) {
					keyList.remove(refKey);
					keyList.add(refKey);
				}

				return image;
			} else { // garbage collected, remove from cache
				synchronized (this) {
					keyList.remove(refKey);
					imageHash.remove(refKey);
					
					// The collected image can't be measured, so the size recorded in set is
					// subtracted.
					long size = imageSizeCache.remove(refKey);
					cacheSize -= size;
				}
			}
		
		}

		return null;
	}

	public synchronized void clear() {
		cacheSize = 0;
		keyList.clear();
		imageHash.clear();
		imageSizeCache.clear();
	}

}
