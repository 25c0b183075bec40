/*
 * Wraps a native texture cache with Java-side downloading and texture-coordinate parsing.
 * texKeyForTexFile gets a native key and, when native createTexture reports true, asks
 * DownloadManager for the file, carrying the key in the request data. downloadComplete uses that
 * key to hand the local file path to native setTexturePath. Downloaded ".txt" files are parsed on
 * a five-thread pool into named rectangles kept in texCoordsMap, which texCoordsFromFile reads
 * under the map's lock and fills on a miss by requesting a download.
 */
package com.belratix.dolphin.drive;

import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.drive.geometry.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TextureManager implements DownloadManager.DownloadDelegate {
	/**
	 * Built eagerly with a private constructor, so the deflater thread below is created at most
	 * once, during class initialisation.
	 */
	public static TextureManager instance = new TextureManager();

	private TextureManager() {
		// When the config flag is set, the thread calls native deflateTextures about once a second
		// forever, and swallows any exception from sleep so the loop never ends.
		if (ConfigManager.instance().boolValue("DEFLATE_TEXTURE_CACHE")) {
			setShouldDeflateCache(true);
			new Thread("Deflater") {
				@Override
				public void run() {
					Thread.currentThread().setPriority(MIN_PRIORITY);
					while (true) {
						deflateTextures();
						try {
							Thread.sleep(1000);
						} catch (Exception exception) {
						}
					}
				}
			}.start();
		} else {
			setShouldDeflateCache(false);
		}
	}

	public int currentLoadPriority;
	private native int getTextureStatus(int texKey);
	public native void unloadAllTextures();
	public native boolean isTextureReady(int texKey);
	public native void setTextureCacheSize(int size);
	public native boolean getTextureUVPixelMask(int texKey, float u, float v);
	public native int memoryUsed();

	public void init() {
		initTextureManager();
		releaseAllTextures();
	}

	private native void initTextureManager();
	private native void setShouldDeflateCache(boolean shouldDeflate);
    private native void deflateTextures();

    public void releaseResource() {
		releaseAllTextures();
	}

    private native void releaseAllTextures();
	private native void removeAllTextures();
	public native void releaseUnusedTexture();
	public native void setTextureGPUCacheTimeout(float newCacheTimeout);
	public static boolean useLowResTextures = false;

	public native void setShouldKeepTexInGPU(int texKey, boolean keep);

	public native long trimCache(long memoryUsage);

    public void addBigTextureFile(String fileName) {
        bigFileList.add(fileName);
    }
    
	/**
	 * Rejects null, "" and the literal "empty"; texKeyForTexFile then returns 0, and
	 * downloadComplete treats a key of 0 as carrying no texture.
	 */
	private boolean isValidTextureFile(String textureFile) {
		if ((textureFile != null) && (textureFile.length() > 0) && (!textureFile.equals("empty"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * The key is returned even when createTexture is false, in which case no download is requested
	 * here.
	 */
	public int texKeyForTexFile(String texFile) {
		if (!isValidTextureFile(texFile)) return 0;
		int texKey = getTexKey(texFile);
		if (createTexture(texFile)) {
			load(texFile, texKey);
		}
		return texKey;
	}

	private native int getTexKey(String texFile);
	private native boolean createTexture(String filename);

	private native boolean loadTexture(int texKey);

	public boolean use(int texKey) {
		return use(texKey, true);
	}

	public boolean use(int texKey, boolean showLoadingIcon) {
		return useTexture(texKey, showLoadingIcon);
	}

    private native boolean useTexture(int texKey, boolean showLoadingIcon);

    private static HashSet<String> bigFileList = new HashSet<String>();
    /**
     * With low-res on and the name registered through addBigTextureFile, "tree.png" becomes
     * "low_res_tree.png". The texKey travels in the download data so downloadComplete can route
     * the result.
     */
    private void load(String texFile, Integer texKey) {
        if (useLowResTextures && bigFileList.contains(texFile)) {
            texFile = "low_res_" + texFile;
        }
        String loadTexURL = texFile;
        if(ConfigManager.instance().boolValue("ENV_DOLPHIN") && !texFile.startsWith("http://")) {
            loadTexURL = ImageUtil.itemImageUrlWithFileName(texFile);
        }

		StormHashMap data = new StormHashMap();
		data.put("texKey", texKey);
		DownloadManager.instance().loadFile(loadTexURL, this, data);
	}


	/**
	 * Downloads started without data, such as the coordinate files requested by texCoordsFromFile,
	 * yield texKey 0 and skip the path step. The bundled check runs only when contentCdnVersion is
	 * null or equals "1020"; otherwise the cached copy of the URL is used.
	 */
	public void downloadComplete(final DownloadManager.Download download) {
			StormHashMap data = download.data(this);
			Integer texKey = 0;
			if (data != null) {
				texKey = data.getInt("texKey");
			}
			if (texKey != 0) {
				boolean bundled = false;
				if(GameContext.instance().contentCdnVersion == null ||
				   GameContext.instance().contentCdnVersion.equals("1020")) {
					bundled = DownloadManager.instance().isBundled(download.filename);
				}
				String path;
				if (bundled) {
					path = download.filename;
				} else {
					path = DownloadManager.instance().getCachedFile(download.url);
				}
				setTexturePath(texKey, path, bundled);
			}

			//prepare the animation meta file
			String file = download.filename;

			// Compares the text from the last '.' onward with ".txt", ignoring case.
			if (file != null && file.substring(file.lastIndexOf('.'), file.length()).equalsIgnoreCase(kTexCoordsExtension)) {

				// Parsing runs on the pool rather than in this callback's thread.
				Runnable task = new Runnable() {

					public void run() {
						processTexDownload(download);
					}
				};

				pool.execute(task);
			}

	}

	/**
	 * Expects a count line, then for each entry a key line and a line "x y w h". It stops early on
	 * a missing line or fewer than four values, keeping the entries already read. A parse or read
	 * error logs and stores nothing for the file.
	 */
	private void processTexDownload(DownloadManager.Download download) {
		String file = download.filename;
		InputStream is = null;
		StormHashMap dict = new StormHashMap();

		try {
			is = DownloadManager.instance().getIuputStream(download);

			final BufferedReader br = new BufferedReader(new InputStreamReader(is), 4096);

			int flyTexCount = Integer.parseInt(br.readLine());

			for (int i = 0; i < flyTexCount; ++i) {
				String key = br.readLine();
				String firstLine = br.readLine();

				if (key == null || firstLine == null) {
					break;
				}

				String[] values = firstLine.split(" ");
				if (values.length < 4) {
					break;
				}
				float x, y, w, h;
				int col = 0;

				x = Float.parseFloat(values[col++]);
				y = Float.parseFloat(values[col++]);
				w = Float.parseFloat(values[col++]);
				h = Float.parseFloat(values[col++]);
				// Flips y: y=0.2 and h=0.3 give 1-(0.2+0.3)=0.5.
				Rect rect = new Rect(x, 1.0f - (y + h), w, h);
				dict.put(key, rect);
			}


			synchronized (texCoordsMap) {
				texCoordsMap.put(file, dict);
			}

			is.close();
		} catch (IOException e) {
			Log.e("Storm8", "Fail to read file:" + file, e);
		} catch (NumberFormatException e) {
			Log.e("Storm8", "Unable to parse value.", e);
		}
	}

	static public final String kTexCoordsExtension = ".txt";

	private static final int MAX_WORKER_NUMBER = 5;

	/**
	 * Core and maximum are both 5 with an unbounded queue, so extra tasks wait rather than being
	 * rejected.
	 */
	private static ThreadPoolExecutor pool = new ThreadPoolExecutor(MAX_WORKER_NUMBER, MAX_WORKER_NUMBER, 10,
	    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Keyed by the downloaded filename; locked because pool threads write it while other threads
	 * read it.
	 */
	private StormHashMap texCoordsMap = new StormHashMap();

	/**
	 * A hit returns at once. On a miss, a download is started only if none is under way for the
	 * URL, and the map is checked once more. Otherwise null is returned, so callers must ask again
	 * later.
	 */
	public StormHashMap texCoordsFromFile(String file) {

		synchronized (texCoordsMap) {
			StormHashMap texCoords = (StormHashMap) texCoordsMap.get(file);
			if (texCoords != null) {
				return texCoords;
			}
		}

		String url = ImageUtil.animationUrlWithFileName(file);

		DownloadManager dm = DownloadManager.instance();
		if (!dm.isDownloadStarted(url)) {
			dm.loadFile(url, this);
			synchronized (texCoordsMap) {
				return (StormHashMap) texCoordsMap.get(file);
			}
		}

		return null;
	}

	public static final int TextureNotFound = -1;
	public static final int TextureDataNotLoaded = 2;
	public static final int TextureDataLoadError = 3;
	public static final int TextureDataLoaded = 4;
	public static final int TextureDataParseError = 5;
	public static final int TextureDataPathNotSet = 1;

	private native void setTexturePath(int texKey, String texPath, boolean isBundled);

	public static final int LoadPriorityBackground = 100;
	public static final int LoadPriorityCurrent = 200;
	public static final int LoadPriorityPreload = 300;
}
