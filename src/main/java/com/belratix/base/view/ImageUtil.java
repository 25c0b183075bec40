/*
 * Caches decoded image drawables in memory by full URL and fills ViewHolders from the first source
 * that works: the memory cache, then a packaged app resource, then a download. Holders waiting on
 * a download are grouped by URL in pendingViewHolders. When DownloadManager reports completion,
 * downloadComplete decodes the file and imageLoaded hands the drawable to each holder still asking
 * for that URL. The singleton registers itself as ImageLoader's delegate when it is created.
 * Static helpers also build CDN image URLs, map URLs to file names in an on-disk cache folder and
 * save bitmaps to the public Pictures directory.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.AppConstantsBase;
import com.belratix.base.RootAppBase;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.LRUCache;
import com.belratix.base.util.S8Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ImageUtil implements ImageLoader.ImageDelegate, DownloadManager.DownloadDelegate {

	// ------------------------------------------
	// Image loading
	// ------------------------------------------
	
    protected static ImageUtil instance = null;
	/**
	 * Holds decoded drawables keyed by full URL; the default placeholder drawable is never stored
	 * here.
	 */
	protected LRUCache savedImages;
	/**
	 * Maps a full URL to the holders awaiting its download; the entry is removed as soon as
	 * imageLoaded runs for that URL.
	 */
	protected HashMap<String, List<ViewHolder>> pendingViewHolders;
	protected LinkedList<ViewHolder> viewHolderQueue;
	protected boolean loading;

    /**
     * Created lazily on the first call; several static helpers below read the instance field
     * directly and depend on this having run.
     */
    public static ImageUtil instance() {
    	if(null == instance) {
    		instance = new ImageUtil();
		}
    	
        return instance;
    }
    
    protected ImageUtil() {
		savedImages = new LRUCache(1000000L);
		pendingViewHolders = new HashMap<String, List<ViewHolder>>();
		ImageLoader.instance().setLoadImageDelegate(this);
	}
    
    // ImageLoader.ImageDelegate
    public void imageLoaded(String fullUrl, BitmapDrawable image) {
        // Removing the entry means each waiting list is delivered at most once; if image is null,
        // the holders are dropped without receiving an image.
        List<ViewHolder> list = pendingViewHolders.remove(fullUrl);
        if (list != null && image != null) {
            if (image != ImageLoader.defaultImageDrawable) {
                instance.savedImages.set(fullUrl, image);
            }
            
            for (ViewHolder holder : list) {
                final String holderFullUrl = holder.getFullUrl();
                // A holder may have been rebound to another URL while it waited, so only the
                // holders still asking for this URL receive the image.
                if (fullUrl.equals(holderFullUrl)) {
                	holder.setShowActivity(false);
                	holder.setImage(image, holderFullUrl);
                }
            }
        }    	
    }
    
    protected void addHolderToPending(ViewHolder holder) {
        // Holders for the same URL share one list, so a single completion updates every holder in
        // it.
        List<ViewHolder> list = pendingViewHolders.get(holder.getFullUrl());
        if (null == list) {
            list = new ArrayList<ViewHolder>();
        }
        pendingViewHolders.put(holder.getFullUrl(), list);
                
        boolean shouldAdd = true;
        list.add(holder);
        if(shouldAdd) {
        	StormHashMap userInfo = new StormHashMap();
        	userInfo.put("holder", holder);
        	DownloadManager.instance().removeDelegate(this, userInfo);
			DownloadManager.instance().loadFile(holder.getFullUrl(),
					this, userInfo);
		}
    }

    public void releaseImages() {
    	savedImages.clear();
    }
    
    public static BitmapDrawable savedImageAtUrl(String fullUrl) {
        return instance().savedImages.get(fullUrl);
    }
    
    
    public static int getResourceIdByName(String fullName) {
    	return getResourceIdByName(RootAppBase.instance(), fullName);
    }
    
    /**
     * Turns a path or URL into a resource name. For example, "img/Big-Coin.png" becomes "big_coin"
     * and is looked up as a drawable, while a name not ending in .png is looked up as raw. The
     * name is cut at its first dot, and 0 is returned for null, empty or unknown names.
     */
    public static int getResourceIdByName(Context context, String fullName) {
    	int resId = 0;
    	if(fullName != null && fullName.length() != 0) {
    		String rawFileName = fullName.substring(fullName.lastIndexOf("/") + 1).toLowerCase().replaceAll("-", "_");
    		String fileType = "raw";
    		if(rawFileName.endsWith(".png")) {
    			fileType  = "drawable";
    		}
    		
    		int index = rawFileName.indexOf('.');
    		if(index >= 0) {
    			rawFileName = rawFileName.substring(0, index);
    		}
    		
    		resId = context.getResources().getIdentifier(rawFileName, fileType, context.getPackageName());
    		// getIdentifier returns 0 when nothing matches, so the lookup is repeated in the
    		// com.belratix.promotion package.
    		if(resId <= 0) {
    			// try com.belratix.promotion
    			resId = context.getResources().getIdentifier(rawFileName, fileType, "com.belratix.promotion");
    		}
    	}
    	
    	return resId;
    }
    
    public static void placeImageInHolder(ViewHolder holder)
    {
    	placeImageInHolder(holder, true);
    }
    /**
     * Runs only for one hard-coded content CDN version. In any other case, or when no drawable can
     * be built, it returns false and the caller falls back to downloading.
     */
    public static boolean placeImageInHolderFromBundle(ViewHolder holder, int resId) {
    	if (RootGameContext.instance().contentCdnVersion.equals("1020")) {
    		BitmapDrawable image = null;
    		Bitmap bm = S8Bitmap.getBitmap(holder.getView().getContext(), resId);
    		if(bm != null) {
    			image = new BitmapDrawable(bm);
    		} else {
	    		// An out-of-memory failure while loading the resource is logged and leaves image
	    		// null, so the method returns false.
	    		try {
	    			image = (BitmapDrawable)RootAppBase.instance().getResources().getDrawable(resId);
	    		} catch(OutOfMemoryError e) {
	    			Log.d("Storm8", "ImageLoader: use default image to handle out-of-memory error exception for resource #" + resId, e);
				}
    		}    		
    		if(image != null) {
    			holder.setShowActivity(false);
    			holder.setImage(image, holder.getFullUrl());
    			
    			if (image != ImageLoader.defaultImageDrawable) {
    				// Reads the static field directly, so instance() must already have been called
    				// before this point.
    				instance.savedImages.set(holder.getFullUrl(), image);
    			}
    			
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Tries sources in order: the memory cache, the holder's already loaded image, a packaged
     * resource, then a queued download. clearViewNow blanks the view only on the slower paths, so
     * a cache hit never clears it.
     */
    public static void placeImageInHolder(ViewHolder holder, boolean clearViewNow) {
    	final String fullUrl = holder.getFullUrl();
    	if(null == fullUrl || fullUrl.length() == 0) {
    		// no image regarding to the holder, so clear the view
    		holder.clearImageNow();
    		return;
    	}
    	    	
        BitmapDrawable image = savedImageAtUrl(holder.getFullUrl());
        if (image != null) {
        	holder.setShowActivity(false);
        	holder.setImage(image, holder.getFullUrl());
        }
        else {
        	// check if the holder is loaded
        	final String loadedFullUrl = holder.getLoadedImageFullUrl();
        	// Nothing is cached for this URL but the holder already shows it, so only the activity
        	// indicator is cleared.
        	if(fullUrl.equals(loadedFullUrl)) {
        		// if the loaded image is what we need, remove the activity indicator
        		holder.setShowActivity(false);
        		return;
        	}
        	
        	if(clearViewNow) {
        		// Clear the view, otherwise it's misleading
        		holder.clearImageNow();
            }
        	
    		if(holder.filename != null) 
    		{
    			// try get the image from the bundle
    			String[] array = holder.filename.split("\\.");
    			// The bundle is tried only for names with exactly one dot, such as "coin.png";
    			// names like "coin" or "a.b.png" go straight to download.
    			if(array != null && array.length == 2) 
    			{
    				String shortFileName = holder.filename;
    				shortFileName = shortFileName.replace("-", "_");
    				int resId = getResourceIdByName(shortFileName);
    				if(resId > 0 && placeImageInHolderFromBundle(holder, resId)) {
    					// we have successfully found the image from bundle
    					return;
    				}
    			}
    		}    		
        	
    		// keep the image to be downloaded
    		instance().addHolderToPending(holder);
        }
    }
    
    
    /**
     * For example, "x.png" gives defaultImagePath + "x.png?v=" + cdnVersion; no separator is
     * inserted, so the path must already end with one.
     */
    public static String defaultImageUrlWithFileName(String filename) {
        AppConstantsBase constants = RootGameContext.instance().appConstants;;
        String result = constants.defaultImagePath + filename + "?v=" + RootGameContext.instance().cdnVersion;
        return result;
    }
    
    public static String defaultImageUrlWithFileNameNoVersion(String filename) {
        AppConstantsBase constants = RootGameContext.instance().appConstants;;
        String result = constants.defaultImagePath + filename;
        return result;
    }
    
	public static void drainImageCache() {
        instance().savedImages.clear();
	}

    // ------------------------------------------
    // Local Image Caching
    // ------------------------------------------
    
    protected static String savedImagesFolder = null;
    
    public static String savedImageDirectory() {
        // The folder is worked out only once. It is set to empty first, so if creating the
        // directory fails, the empty value is kept and returned on every later call.
        if (null == savedImagesFolder) {
            savedImagesFolder = "";
            Context context = RootAppBase.instance();
            File filesDir = context.getCacheDir();
            File savedImagesDir = new File(filesDir, "saved_images");
            try {
                if (!savedImagesDir.exists()) {
                    if (savedImagesDir.mkdirs()) {
                        savedImagesFolder = savedImagesDir.toString();
                    }
                } else {
                    savedImagesFolder = savedImagesDir.toString();
                }
            } catch (SecurityException e) {
                Log.d("Storm8", "can't create image cache dir - " + savedImagesDir.toString(), e);
            }
        }
        return savedImagesFolder;
    }
    
    public static File getFileForFullUrl(String fullUrl) {
    	File file = null;
    	String directory = savedImageDirectory();
    	// An empty directory, or an exception while encoding (such as a null URL), yields null;
    	// getPathForFullUrl turns that into an empty string.
    	if(directory.length() != 0) {
        	try {
				file = new File(directory, ImageUtil.encodeStringForFileSystem(fullUrl));
			} catch (Exception e) {
				// just return file as null;
			}
    	}
    	
    	return file;
    }
    
    public static String getPathForFullUrl(String fullUrl) {
    	File file = getFileForFullUrl(fullUrl);
    	return file == null ? "" : file.toString();
    }
    
    protected static String[] fromStr = {"_", "/", "\\?", "=", "&", ":"};
    protected static String[] toStr = {"_0", "_1", "_2", "_3", "_4", "_5"};
    public static String encodeStringForFileSystem(String imageName) {
        for (int i = 0; i < fromStr.length; ++i) {
            imageName = imageName.replaceAll(fromStr[i], toStr[i]);            
        }
        
        return imageName;
    }
    
   
	public static File storeBitmapInPublicPictureDirectory(Context context, Bitmap resultBitmap, 
			String name, boolean autoPostfix) {
    	File directory = null;
    	File file = null;
    	FileOutputStream fos = null;

    	directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES); 

    	try {
    		directory.mkdirs();

    		// Picks name.png, then name_1.png up to name_99.png, stopping at the first free name;
    		// without autoPostfix it stops at name.png even if that file exists.
    		for(int i = 0; i < 100; i++) {
    			if(i == 0) {
    				file = new File(directory, name + ".png");
    			}
    			else {
    				file = new File(directory, name + "_" + i + ".png");
    			}

    			if(!file.exists() || !autoPostfix) {
    				break;
    			}
    		}

    		// Nothing is written, and null is returned, if the chosen file already exists
    		// (including when all 100 names are taken) or the bitmap is null.
    		if(!file.exists() && resultBitmap != null) {
    			fos = new FileOutputStream(file);
    			resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    			fos.flush();
    			fos.close();
    			fos = null;
    			
    			// Registers the new file with the media scanner so gallery apps can list it.
    			MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
    			
    			return file;
    		}

    	} catch(IOException e) {
    		Log.e("Storm8", "Error storing bitmap in public picture directory " + file, e);
    	} finally {
    		try {
    			fos.close();
    		} catch(Exception e) { }
    	}

    	return null;
    }
    
	public static void deallocImageView(ImageView imageView) {
		if(imageView != null) {
			// Clearing the callback and then the drawable drops the links between the drawable and
			// this view.
			Drawable drawable = imageView.getDrawable();
			if(drawable != null) {
				 drawable.setCallback(null);
				 imageView.setImageDrawable(null);
			}
		}
	}
	
	public static String itemImageUrlWithFileName(String fullUrl) {
		if(fullUrl == null || !fullUrl.startsWith("http://")) {
			if(fullUrl == null || fullUrl.length() == 0) {
				fullUrl = "";
			}
			else {
				fullUrl = GameContext.instance().appConstants.defaultImagePath() + "/" + fullUrl + "?v=" + GameContext.instance().contentCdnVersion;
			}
		}

		return fullUrl;
	}
	
	// DownloadDelegate
    public void downloadComplete(DownloadManager.Download download) {
    	Bitmap bitmap = S8Bitmap.getBitmap(download.targetFile, download.filename);
		if(bitmap != null) {
			// Marking the bitmap as default density makes BitmapDrawable scale it for the screen
			// like an mdpi resource.
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			this.imageLoaded(download.url, new BitmapDrawable(bitmap));
		}
		else {
			// A file that cannot be decoded is removed from the download cache, and the holders
			// waiting on this URL stay in pendingViewHolders.
			DownloadManager.instance().deleteCachedFile(download.url);
		}
	}
	
	public static String animationUrlWithFileName(String fullUrl) {
		if(null == fullUrl || !fullUrl.startsWith("http://")) {
			if(fullUrl == null || fullUrl.length() == 0) {
				fullUrl = "";
			}
			else {
				AppConstants constants = GameContext.instance().appConstants;
				// Unlike itemImageUrlWithFileName, no slash is inserted between the animations
				// path and the name, and only the content CDN version is appended.
				fullUrl = constants.animationsImagePath + fullUrl + "?v=" + GameContext.instance().contentCdnVersion;
			}
		}

		return fullUrl;
	}
}
