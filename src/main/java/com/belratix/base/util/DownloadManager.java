/*
 * Resolves content URLs to readable files, fetching them when needed. A request is answered from a
 * bundled asset listed in asset_list.txt, from a file already in the app cache directory, or by an
 * HTTP GET run on a five-thread pool whose waiting tasks are ordered by priority.
 * downloadsInProgress is keyed by the exact URL string and keeps the same URL from being fetched
 * twice. savedFiles records where each finished URL lives, so getCachedFile and getIuputStream can
 * find it again. Workers post results back through RootAppBase.runOnUiThread, where delegates are
 * told and exception failures are retried with growing delays. Package progress lives in
 * downloadedPackages, which save() serializes to a per-client-version metadata file; each
 * downloadPackages call queues only the first incomplete package.
 */
package com.belratix.base.util;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadManager {
	
	/**
	 * Created on the first instance() call; instance() does no locking.
	 */
	private static DownloadManager _instance = null;
	
	/**
	 * Key inside a package's entry in downloadedPackages; its map records each finished file URL
	 * with true.
	 */
	private static final String kFilesDownloadedKey = "filesDownloaded";
	/**
	 * Key of the array of file URLs inside a content package dictionary from
	 * GameContext.contentPackages.
	 */
	private static final String kFilesKey = "files";
	
	/**
	 * Set as the last step of load(); until then hasPackage and notifyPackageDelegatesIfNeeded
	 * return false.
	 */
	private boolean isDMInitDone = false;
	
	/**
	 * An entry means the URL was handed to the pool and has not yet completed or failed.
	 * startDownload refuses any URL already present, and the key includes any "?v=" query.
	 */
	private Map<String, Download> downloadsInProgress;
	/**
	 * Maps a URL to {"name": filename, "location": "bundle" or "cache"}. It lives only in memory:
	 * load() starts it empty, and loadFile refills it when it finds files on disk or in the
	 * bundle.
	 */
	private Map<String, Map<String,String>> savedFiles;
	/**
	 * While true, a further save() call is deferred through saveTimer instead of writing at the
	 * same time.
	 */
	private boolean alreadySaving;
	
	/**
	 * Every delegate in this list is called once each time a package becomes complete in
	 * notifyPackageDelegatesIfNeeded.
	 */
	public List<PackageDelegate> packageDelegates = new ArrayList<PackageDelegate>();
	
	private Timer saveTimer;
  /**
   * Maps a package id to {"filesDownloaded": {url: true}}. This is the only state save() persists.
   * It stays null if packages were disabled at load and no metadata file was read.
   */
  private Map<String, Map<String, Map<String, Boolean>>> downloadedPackages;
  /**
   * Lines of asset_list.txt, matched exactly against download filenames and prefixes.
   */
  private Set<String> bundleFiles;
   
    /**
     * Serves as both the pool size and the cap on idle HttpClients kept for reuse.
     */
    private static final int MAX_WORKER_NUMBER = 5;
    /**
     * tries starts at 1 and a retry happens while tries++ < 5, so an exception failure is retried
     * at most four times. The delays are tries*RETRY_INTERVAL after the increment: 10, 15, 20 and
     * 25 seconds.
     */
    private static final int MAX_RETRY_TIMES = 5;
    private static final int RETRY_INTERVAL = 5;
    private static final String LIST_FILE = "asset_list.txt";

    // Lower priority values are taken from the download queue first
    private static final int kHighestPriority = 1;
    /**
     * Used when a caller passes no priority, or when a configured priority is 0.
     */
    private static final int kDefaultPriority = 10;
    /**
     * Core and maximum size are both 5 and the PriorityBlockingQueue is unbounded, so execute
     * never rejects for lack of room. Only tasks waiting for a free thread are ordered by
     * PriorityRunnable.compareTo.
     */
    private static ThreadPoolExecutor pool;
    /**
     * Single thread used only to wait out retry delays before a download is restarted.
     */
    private static ScheduledThreadPoolExecutor retriesScheduler;
    /**
     * Idle clients shared by all workers; every access synchronizes on the queue itself.
     */
    private static final Queue<HttpClient> httpClients = new LinkedList<HttpClient>();

    static {
        pool = new ThreadPoolExecutor(MAX_WORKER_NUMBER, MAX_WORKER_NUMBER, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        retriesScheduler = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Takes an idle client if one is queued; otherwise it builds a new DefaultHttpClient.
     */
    private static HttpClient checkOutHttpClient() {
        HttpClient client;
        synchronized (httpClients) {
            client = httpClients.poll();
        }

        if (client == null) {
            client = new DefaultHttpClient();
        }
        return client;
    }

    /**
     * Keeps at most MAX_WORKER_NUMBER idle clients. A client handed back when five are already
     * queued is simply not kept.
     */
    private static void checkInHttpClient(final HttpClient client) {
        synchronized (httpClients) {
            if (httpClients.size() < MAX_WORKER_NUMBER) {
                httpClients.offer(client);
            }
        }
    }
	
	/**
	 * The first call runs the constructor, which reads the metadata file and the bundled asset
	 * list.
	 */
	public static DownloadManager instance() {
		if (_instance == null) {
			_instance = new DownloadManager();
		}
		
		return _instance;
	}

  public boolean isBundled(String fileName) {
    return bundleFiles.contains(fileName);
  }
  
  /**
   * Collects bundled names that start with prefix. A name equal to prefix discards everything
   * gathered so far and ends the scan, so only it is returned. The result is sorted by the text
   * after the last dot, compared as strings: "a.10", "a.2", "a.1" sort as "1", "10", "2". A name
   * without a dot sorts by its whole text, because lastIndexOf gives -1 and the substring starts
   * at 0.
   */
  public List<String> getBundleFilesWithPrefix(String prefix) {
    List<String> files = new ArrayList<String>();  

    for(String file : bundleFiles) {
      if (file.startsWith(prefix)) {
        if (file.equals(prefix)) {
          files.clear();
          files.add(file);
          break;
        }
        files.add(file);
      }
    }
    
    Collections.sort(files, new Comparator<String>() {  
      public int compare(String str1, String str2) {  
          str1 = str1.substring(str1.lastIndexOf(".") + 1);
          str2 = str2.substring(str2.lastIndexOf(".") + 1);
          return str1.compareTo(str2);
      }  
    });
    
    return  files; 
  }  
	
	/**
	 * load() runs first so the package state exists before anything else. bundleFiles is created
	 * before the asset list is opened, so it is never null afterwards. If opening or reading
	 * fails, the exception is swallowed and the set keeps the lines read so far, possibly none.
	 */
	private DownloadManager() {
		load();

    try {
      bundleFiles = new HashSet<String>();
      InputStream in=RootAppBase.instance().getAssets().open(LIST_FILE);
      BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8192);
      do {
        String fileName = reader.readLine();
        if(fileName == null) {
          break;
        }
        bundleFiles.add(fileName);
      } while(true);
    } catch (Exception e) {

    }
	}
	
	/**
	 * Starting size for downloadsInProgress.
	 */
	private static final int kInitialCapacity = 10;
	/**
	 * Location tag in savedFiles for files served from the app's assets, opened by name through
	 * getAssets().
	 */
	private static final String kBundleLocation = "bundle";
	/**
	 * Location tag in savedFiles for files stored under cachePath().
	 */
	private static final String kCacheLocation = "cache";

  /**
   * Wrapper written to the metadata file. Its fixed serialVersionUID must stay unchanged for
   * existing files to deserialize.
   */
  private static class SerializableDownloadManager implements Serializable
  {
    private static final long serialVersionUID = -3415548653494170857L;

	  public Map<String, Map<String,Map<String,Boolean>>> downloadedPackages;
    
    public SerializableDownloadManager(Map<String, Map<String,Map<String,Boolean>>> d)
    {
      this.downloadedPackages = d;
    }
  }
	/**
	 * If the helper returns null, a wrapper with a null map is used in its place.
	 * downloadedPackages is created empty only when PACKAGES_ENABLED is set. downloadsInProgress
	 * and savedFiles always start empty.
	 */
	private void load() {

	  boolean packagesEnabled = ConfigManager.instance().boolValue("PACKAGES_ENABLED");

    SerializableDownloadManager sdm = (SerializableDownloadManager)SerializationHelper.deserializeObjectFromFile(metadataFilePath());

    if(sdm == null)
    {
      sdm =  new SerializableDownloadManager(null); 
    }

    downloadsInProgress =  new HashMap<String, DownloadManager.Download>(kInitialCapacity); 
    savedFiles = new HashMap<String, Map<String,String>>(); 
    downloadedPackages = sdm.downloadedPackages;
    
    if (packagesEnabled && downloadedPackages == null) {
      downloadedPackages = new HashMap<String, Map<String,Map<String,Boolean>>>();
    }
    isDMInitDone = true;
	}
	
	/**
	 * Resumes in-progress entries, then queues each file in GameContext.filesToDownload, then
	 * queues the first incomplete package.
	 */
	public void startPendingDownloads() {
		resumeDownloads();

		GameContext gcontext = GameContext.instance();
		
		if(gcontext.filesToDownload != null) {
			final String kLevelKey = "level";
			
			for (Map.Entry<String, Object> entry : gcontext.filesToDownload.entrySet()) {
				String fileUrl = entry.getKey();
				StormHashMap info = (StormHashMap )entry.getValue();
				if (info != null) {
					int level = info.getInt(kLevelKey);
					// A positive level L is skipped while L-1 exceeds the user's level. For
					// example, level 5 needs user level 4 or more, and level 0 never gates.
					if (level > 0 && level-1 > gcontext.userInfo.getLevel()) {
						continue;
					}
					
					String pkg = info.getString("package");
					int priority = info.getInt("priority");
	        // The "?v=" suffix makes this string the key used in downloadsInProgress and
	        // downloadedPackages, matching the form hasPackage builds.
	        fileUrl = String.format("%s?v=%s", fileUrl, gcontext.contentCdnVersion);
					loadFile(fileUrl, null, null, pkg, priority != 0 ? priority : kDefaultPriority);
				}
			}
		}
		
		downloadPackages();
	}
	
	/**
	 * Walks contentPackages and queues every file of the first package that is neither complete
	 * nor level-gated, then returns. notifyPackageDelegatesIfNeeded calls this again after each
	 * package completes, which moves on to the next one.
	 */
	private void downloadPackages() {
		GameContext gcontext = GameContext.instance();
		
		if (gcontext.contentPackages != null) {
			for (Map.Entry<String, Object> i : gcontext.contentPackages.entrySet()) {
				final String pkg = i.getKey();
				StormHashMap object = (StormHashMap )i.getValue();
				// With PACKAGES_ENABLED false, hasPackage is always false, so the first usable
				// package is queued. Because notifyPackageDelegatesIfNeeded returns early in that
				// mode, no further package follows.
				if (hasPackage(pkg) || object == null) {
					continue;
				}
				
				{
					StormHashMap info = object.getDictionary("info");
					if (info != null) {
						final String kLevelKey = "level";
						int level = info.getInt(kLevelKey);
						if (level > 0 && level-1 > gcontext.userInfo.getLevel()) {
							continue;
						}
					}
				}
				
				List<?> filesToDownload = object.getArray(kFilesKey);
				if (filesToDownload != null) {
					for (Object obj : filesToDownload) {
						String fileUrl = (String)obj;
            fileUrl = String.format("%s?v=%s", fileUrl, gcontext.contentCdnVersion);
						loadFile(fileUrl, null, null, pkg);	
					}
				}
				
				// Stops after one package, so packages are fetched one after another.
				return;
			}
		}
	}

	/**
	 * Returns false when packages are disabled or before load() finished. A package missing from
	 * contentPackages, or one without a "files" array, counts as present. Otherwise it is present
	 * only when every non-null listed URL, with "?v=" added, is recorded true. downloadedPackages
	 * is non-null here as long as packages were enabled when load() ran.
	 */
	public boolean hasPackage(String packageIdentifier) {
		if (!ConfigManager.instance().boolValue("PACKAGES_ENABLED")) {
			return false;
		}
		
		if (!isDMInitDone) {
			return false;
		}
		
		GameContext gcontext = GameContext.instance();
		
		StormHashMap  packageData = gcontext.contentPackages.getDictionary(packageIdentifier);
		Map<String, Map<String,Boolean>> downloadPackage = downloadedPackages.get(packageIdentifier);
		
		if (packageData != null) {
			List<?> filesInPackage = packageData.getArray(kFilesKey);
			if (filesInPackage != null) {
				if (downloadPackage == null) {
					return false;
				}
				
        Map<String,Boolean> filesDownloaded = downloadPackage.get(kFilesDownloadedKey);
        
        if (filesDownloaded == null) {
          return false;
        }
        
        boolean isAlreadyComplete = true;
        
        if (filesInPackage != null) {
          for (Object obj : filesInPackage) {
            String fileUrl = (String)obj;
            if (fileUrl == null) {
              continue;
            }
            
            // Must build the same "<url>?v=<version>" string used when the files were queued;
            // otherwise no recorded entry would match.
            fileUrl = String.format("%s?v=%s", fileUrl, gcontext.contentCdnVersion);
            
            Boolean value = filesDownloaded.get(fileUrl);
            if (value == null || !value.booleanValue()) {
              isAlreadyComplete = false;
              break;
            }
          }
        }
        
        return isAlreadyComplete;
			}
		}
		
		return true;
	}
	
	/**
	 * Does nothing when packages are disabled. If a save is in progress, one retry is scheduled a
	 * second later on a daemon Timer, and further calls meanwhile add no more timers. Otherwise
	 * any pending timer is cancelled and the whole downloadedPackages map is written. Write errors
	 * are ignored.
	 */
	public void save() {
		if (!ConfigManager.instance().boolValue("PACKAGES_ENABLED")) {
			return;
		}
		
		if (alreadySaving) {
			if (saveTimer == null) {
				saveTimer = new Timer(true);
				saveTimer.schedule(new TimerTask() {
					public void run() {
						save();
					}
				}, 1000);
			}
		} else {
			alreadySaving = true;
      if (saveTimer != null) {
        saveTimer.cancel();
        saveTimer = null;
      }
      try {
        SerializationHelper.serializeObject(new SerializableDownloadManager(downloadedPackages), new FileOutputStream(metadataFilePath()));
      } catch (Exception e) {
      }
      alreadySaving = false;
		}
	}

	private void resumeDownloads() {
		if (downloadsInProgress != null) {
      for (Download download : downloadsInProgress.values())
      {
        startDownload(download);			}
    }
	}
	
	private static String cachePath() {
		return RootAppBase.instance().getCacheDir().getAbsolutePath();
	}
	
	/**
	 * One metadata file per client version: CLIENT_VERSION "1.2.3" gives
	 * "<cache>/download_metadata_1_2_3". A new version therefore starts with no recorded packages.
	 */
	private String metadataFilePath() {
		String version = ConfigManager.instance().stringValue("CLIENT_VERSION").replace('.', '_');
		return String.format("%s/download_metadata_%s", cachePath(), version);
	}

	/**
	 * True when savedFiles has an entry. Cache entries must also still exist on disk at the path
	 * rebuilt from the stored filename, while bundle entries are not checked.
	 */
	public boolean isFileCached(String fileUrl) {
		boolean finishedDownloading = false;
		
		if (savedFiles != null && savedFiles.get(fileUrl) != null) {
			finishedDownloading = true;
			
			Map<String,String> dict = savedFiles.get(fileUrl);
			String location = dict.get("location");
			if (kCacheLocation.equals(location)) {
				String name = dict.get("name");
				// The stored name carries no query, so pathForFullUrl adds the current
				// contentCdnVersion. This gives the same path the worker wrote to.
				name = pathForFullUrl(name);
				
				File file = new File(name); 
				if (file != null && !file.exists()) {
					finishedDownloading = false;
				}
			}
		} else {
			finishedDownloading = false;
		}
		
		return finishedDownloading;
	}

	/**
	 * True only while the URL has an in-progress entry; finished, failed and cache hits all return
	 * false.
	 */
	public boolean isDownloadStarted(String fileUrl) {
		Download download = downloadsInProgress.get(fileUrl);
    return (download != null) && download.hasStarted;
	}
	
	/**
	 * Removes every registration of this exact delegate object whose data is equal to data, where
	 * null matches only null. Matches are gathered first and removed after the loop, because
	 * removing while iterating the list would throw ConcurrentModificationException.
	 */
	public void removeDelegate(final DownloadDelegate delegate, StormHashMap data) {
		if (downloadsInProgress != null) {
      for (Download download : downloadsInProgress.values()) {
        if (download.delegateInfos != null) {
          List<DownloadDelegateInfo> delegatesToRemove = new ArrayList<DownloadDelegateInfo>();

          for (DownloadDelegateInfo d : download.delegateInfos) {
						if (delegate == d.delegate) {
							if ((data == null && d.delegateData == null) || (data != null && data.equals(d.delegateData))) {
								delegatesToRemove.add(d);
							}
						}
					}
					
					download.delegateInfos.removeAll(delegatesToRemove);
        }
      }
    }

	}
	
public void loadFile(String fileUrl, DownloadDelegate delegate) {
	loadFile(fileUrl, delegate, null);
}

public void loadFile(String fileUrl, DownloadDelegate delegate, StormHashMap delegateData) {
	loadFile(fileUrl, delegate, delegateData, null);
}

/**
 * The shorter overloads fill in null delegate data, no package and kDefaultPriority.
 */
public void loadFile(String fileUrl, DownloadDelegate delegate, StormHashMap delegateData, String packageIdentifier) {
  loadFile(fileUrl, delegate, delegateData, packageIdentifier, kDefaultPriority);
}

	/**
	 * If the URL is already running, the delegate just joins it. Otherwise a Download is marked
	 * started, checked against savedFiles, the bundle and the cache directory, and either
	 * delivered at once or queued. With ARTIST_BUILD set, cache and bundle hits are not delivered
	 * here and every request goes on to startDownload.
	 */
	public void loadFile(String fileUrl, DownloadDelegate delegate, StormHashMap delegateData, String packageIdentifier, int priority) {
		Download download = downloadsInProgress.get(fileUrl);

    if ((download != null) && download.hasStarted) 
    {
      if (delegate != null) {
        if (download.delegateInfos == null) {
          download.delegateInfos = new ArrayList<DownloadManager.DownloadDelegateInfo>();
        }

        // The added delegate gets downloadComplete when the running worker finishes; the priority
        // argument is ignored in this branch.
        download.delegateInfos.add(new DownloadDelegateInfo(delegate, delegateData));
      }
    } else {
      if (download == null) {
        download = Download.downloadWithUrl(fileUrl, delegate, delegateData);
      }

      download.hasStarted = true;
      download.wasCached = false;
      download.priority = priority;
      download.packageIdentifier = packageIdentifier;

      if(isFileCached(download.url))
      {
        String filePath = getCachedFile(download.url);
        if (filePath != null && filePath.length() > 0) {
          download.wasCached = true;
          download.targetFile = filePath;
        }
      }

      if (!ConfigManager.instance().boolValue("ARTIST_BUILD")) {
        if (!download.wasCached) {
          // bundlePathForFile returns null on a CDN version mismatch. HashSet.contains(null) is
          // then false, so bundled copies are used only when the versions agree.
          String bundleFileDataPath = bundlePathForFile(download.filename);
          // Finds a file left from an earlier session even though savedFiles starts empty, and
          // registers it so later lookups succeed.
          String url = pathForFullUrl(download.filename);
          File file = new File(url);

          if (bundleFiles.contains(bundleFileDataPath)) {
            download.wasCached = true;
            download.targetFile = bundleFileDataPath;
            download.inBundle = true;
            savedFiles.put(download.url, savedFileData(download.filename, kBundleLocation));
          } else if (file.exists()) {
            download.wasCached = true;
            download.targetFile = url;
            savedFiles.put(download.url, savedFileData(download.filename, kCacheLocation));
          }
        }


        // Hits are delivered synchronously: delegates run on the caller's thread before loadFile
        // returns, and package progress is updated too.
        if (download.wasCached) {
          downloadsInProgress.remove(fileUrl);

          if (download.delegateInfos != null) {
            for (DownloadDelegateInfo d : download.delegateInfos) {
              if (d.delegate != null) {
                d.delegate.downloadComplete(download);
              }
            }
          }

          notifyPackageDelegatesIfNeeded(download);
          return;
        }
      }
				
      if (!RootAppBase.SLOT() && fileUrl.contains("/sounds/")) { // sounds are only fetched in slot builds
        return;
      }

      // Any request with a delegate jumps to priority 1, so among waiting tasks it is taken before
      // background files at 10.
      if (delegate != null) {
        download.priority = kHighestPriority;
      }

      startDownload(download);
    }
	}
	
	/**
	 * Children are removed before their directory, because File.delete fails on a non-empty
	 * directory.
	 */
	private void deleteDir(File dir)
    {
       File[] files = dir.listFiles();
       if (files != null)
       {
           for (File f : files)
           {
               if (f.isDirectory())
               {
                   deleteDir(f);
               }
               f.delete();
           }         
       }
       dir.delete();
    }
	
	/**
	 * Keeps only the metadata file, found by comparing absolute paths. savedFiles is not cleared,
	 * but its cache entries then report not cached because isFileCached checks that the file
	 * exists.
	 */
	public void deleteAllCachedFilesExceptMeta() {
		File dir = new File(cachePath());
		
		String metaFilePath = metadataFilePath();
    File files[] = dir.listFiles();

		if (files != null) {
      for (File f : files)
			{
        if (f.getAbsolutePath().equals(metaFilePath)) {
          continue;
        }
         
        if (f.isDirectory())
        {
          deleteDir(f);
        } else {
          f.delete();
        }
      }
    }
	}
	
	/**
	 * Only the file goes; the in-memory downloadedPackages stays and is written again by the next
	 * save().
	 */
	public void deleteMetaFile() {
		File file = new File(metadataFilePath());
		if (file!=null && file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Reads up to the first 8192 bytes of the metadata file, stamps the marker bytes at 1000
	 * random offsets and writes exactly 8192 bytes back. Bytes that were not read stay zero. An
	 * offset is at most 8183, so the 7-byte marker ends by index 8189 and stays in bounds.
	 */
	public void corruptCache() {
		final int kStartByteToCorrupt = 8192;
		byte[] metaData = new byte[kStartByteToCorrupt];
		try {
			InputStream is = new FileInputStream(metadataFilePath());
			is.read(metaData, 0, kStartByteToCorrupt);
		} catch (Exception e) {
		}
		
		byte[] b = "GARRAGE".getBytes();
		final int kTotalSections = 1000;
		for (int i = 0; i < kTotalSections; i++) {      
      int start;
      
      start = (int)(Math.random() * (kStartByteToCorrupt-b.length-1));
			
			for (int j = 0; j < b.length; j++) {
				metaData[start+j] = b[j];
			}
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(metadataFilePath());
			fos.write(metaData);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds the savedFiles value that getCachedFile and isFileCached read back.
	 */
	private Map<String,String> savedFileData(String filename, String location) {
		Map<String,String> data = new HashMap<String,String>(2);
		data.put("name", filename);
		data.put("location", location);
		return data;
	}
	
	/**
	 * Returns filename unchanged unless contentCdnVersion is set and differs from
	 * CLIENT_CONTENT_CDN_VERSION; in that case it returns null and bundled copies are treated as
	 * stale.
	 */
	private String bundlePathForFile(String filename) {
		GameContext gcontext = GameContext.instance();
		final String kCdnVersionKey = "CLIENT_CONTENT_CDN_VERSION";
		String cdvVersion = ConfigManager.instance().stringValue(kCdnVersionKey);
		
		if(gcontext.contentCdnVersion != null && !gcontext.contentCdnVersion.equals(cdvVersion)) {
			filename = null;
		}
		
		return filename;
	}
	
    /**
     * Patterns for String.replaceAll, which is why "?" is escaped. "_" is replaced first, so the
     * underscores added by later replacements are not encoded again; if "/" ran first, "/" would
     * end up as "_01".
     */
    private static final String[] fromStr = {"_", "/", "\\?", "=", "&", ":"};
    private static final String[] toStr = {"_0", "_1", "_2", "_3", "_4", "_5"}; 
	
	/**
	 * The directory is chosen before "?v=" is appended, because a version containing a dot would
	 * change the detected extension. For example, "bg.png" with version 42 becomes "bg.png?v=42",
	 * then "bg.png_2v_342", stored under "<cache>/saved_images/".
	 */
	private static String pathForFullUrl(String fullUrl) {
		String directory = savedFileDirectory(fullUrl);
		// If no cdv version we need to add it.
		if (fullUrl.indexOf("v=") < 0) {
      fullUrl = String.format("%s?v=%s", fullUrl, GameContext.instance().contentCdnVersion);
		}

		int len = fromStr.length;
    int i;
		for (i=0; i<len; i++) {
			fullUrl = fullUrl.replaceAll(fromStr[i], toStr[i]);
		}
		
		fullUrl = String.format("%s/%s", directory, fullUrl);
		
		return fullUrl;
	}
	
  private static final String defaultCacheSubDir = "others";

 /**
  * Lookup is case-sensitive, so "PNG" falls back to "others".
  */
 private static Map<String,String> fileTypesMap;

 static {
  fileTypesMap = new HashMap<String,String>();
  fileTypesMap.put("jpg", "saved_images");
  fileTypesMap.put("jpeg", "saved_images");
  fileTypesMap.put("png", "saved_images");
  fileTypesMap.put("s8i", "saved_images");
  fileTypesMap.put("s8h", "saved_images");
  fileTypesMap.put("mp3", "saved_sounds");
  fileTypesMap.put("m4a", "saved_sounds");
  fileTypesMap.put("caf", "saved_sounds");
  fileTypesMap.put("wav", "saved_sounds");  
  fileTypesMap.put("obj", "saved_images");
  fileTypesMap.put("s8s", "saved_images"); 
  fileTypesMap.put("sch", "saved_particles");
  fileTypesMap.put("json", "saved_json");
  fileTypesMap.put("bin", "saved_json");
  fileTypesMap.put("txt", "saved_txt");
}

	
	private static Map<String,String> cacheDirectoryMap() {
		return fileTypesMap;
	}

	/**
	 * Takes the text after the last dot and cuts it at any "?". It maps that to a subdirectory or
	 * to "others", creates the directory if needed and returns its absolute path. For example,
	 * "a/b.mp3?v=3" gives extension "mp3" and "<cache>/saved_sounds". Null input returns null.
	 */
	private static String savedFileDirectory(String fullUrl) {
		String directory = null;

    if(fullUrl == null) {
      return directory;
    }

    int dotPos = fullUrl.lastIndexOf(".");
    
    String fileExtension = null;

    if (dotPos >= 0) {
      fileExtension = fullUrl.substring(dotPos + 1);

      int questionPos = fileExtension.indexOf("?");

      if (questionPos >= 0) {
        fileExtension = fileExtension.substring(0, questionPos);
      }
    }

    directory = null;

    if (fileExtension != null) {
      directory = cacheDirectoryMap().get(fileExtension);
    }

    if (directory == null) {
      directory = defaultCacheSubDir;
    }

    createCacheDirectoryIfNeeded(directory);

    directory = String.format("%s/%s", cachePath(), directory);

		return directory;
	}
	
	private static void createCacheDirectoryIfNeeded(String subpath) {
		String path = String.format("%s/%s", cachePath(), subpath);
		
		File dir = new File(path);
		if (dir == null || !dir.exists()) {
			try {
				dir.mkdirs();
			} catch (Exception e) {
			}
		}
	} 
	
	  /**
	   * Orders only by priority. Equal priorities compare as 0, so PriorityBlockingQueue gives no
	   * first-in-first-out order among them.
	   */
	  private static class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
	        private Runnable runnable;
	        private int priority;

	        public PriorityRunnable(int priority, final Runnable runnable) {
	            this.runnable = runnable;
	            this.priority=priority;
	        }

	        @Override
	        public int compareTo(final PriorityRunnable another) {
	            return priority == another.priority ? 0 : (priority < another.priority ? -1 : 1);
	        }

	        @Override
	        public void run() {
	            runnable.run();
	        }
	    }
      
	    /**
	     * The worker task. It GETs download.url and treats a missing entity or a non-200 status as
	     * a failure without retry. Otherwise it writes the body to the cache path, decoding gzip
	     * or deflate, and posts completion. The task captures download.priority at the moment it
	     * is created.
	     */
	    private PriorityRunnable getPriorityRunnable(final Download download) {
	        return new PriorityRunnable(download.priority, new Runnable() {
	            @Override
	            public void run() {
	                int prevPriority = Thread.currentThread().getPriority();
                
	                // Java thread priorities run from 1 to 10 and setPriority throws below 1, so
	                // lowering by one is skipped at the minimum.
	                if (prevPriority > kHighestPriority) {
	                    Thread.currentThread().setPriority(prevPriority - 1);
	                }
                  
	                try {
	                    HttpClient client = checkOutHttpClient();
	                    HttpUriRequest request = new HttpGet(download.url);
	                    HttpResponse response = client.execute(request);
                    
	                    HttpEntity entity = response.getEntity();
	                    StatusLine statusLine = response.getStatusLine();
                    
	                    // The failure handler only drops the in-progress entry, so a later
	                    // loadFile can start this URL again.
	                    if (entity == null || statusLine == null || statusLine.getStatusCode() != 200) {
	                        RootAppBase.runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                            	writeDataOperationFailed(download);
	                            }
	                        });
	                        return;
	                    }
	                    // The path comes from the filename, meaning the last URL segment without
	                    // its query. URLs that end in the same segment therefore share one file.
	                    download.targetFile = pathForFullUrl(download.filename);
	                    InputStream in = entity.getContent();
	                    FileOutputStream out = new FileOutputStream(download.targetFile);

	                    // Content-Encoding is compared exactly, so other spellings or encodings
	                    // are written undecoded.
	                    Header header = entity.getContentEncoding();

	                    if(header != null) {
	                      if (header.getValue().equals("gzip")) {
	                        in = new GZIPInputStream(in);
	                      } else if (header.getValue().equals("deflate")) {
	                        in = new InflaterInputStream(in);
	                      }
	                    }

	                    byte[] buffer = new byte[4096];
                    
	                    try {
	                      for (int readBytes = in.read(buffer); readBytes > 0; readBytes = in.read(buffer)) {
	                        out.write(buffer, 0, readBytes);
	                      }
	                    } catch (Exception e) {
	                      out.close();
	                      new File(download.targetFile).delete();
	                      // The partial file is deleted first, then the exception goes on to the
	                      // generic catch below and takes the retry path.
	                      throw e;
	                    }

	                    in.close();
	                    out.close();
                    
	                    checkInHttpClient(client);
                    
	                    download.hasReceivedData = true;
	                    RootAppBase.runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                        	writeDataOperationComplete(download);
	                        }

	                    });
	                } catch (IllegalStateException e) {
	                    RootAppBase.runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                        	writeDataOperationFailed(download);
	                        }
	                    });
	                } catch (Exception e) {
	                    // tries++ compares the old value. The first failure sees 1, then tries is
	                    // 2 and the retry waits 10 seconds; the failure that sees 5 gives up.
	                    if (download.tries++ < MAX_RETRY_TIMES) {
	                        RootAppBase.runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                            	writeDataOperationFailed(download);
	                                // The failure handler has already removed the entry, so the
	                                // delayed startDownload accepts the URL again. It is posted
	                                // through runOnUiThread like the other map updates.
	                                retriesScheduler.schedule(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                    	RootAppBase.runOnUiThread(new Runnable() {
	                                    	    @Override
	                                    	    public void run() {
	                                    	    	startDownload(download);
	                                    	    }
	                                    	});
	                                    }
	                                }, download.tries * RETRY_INTERVAL, TimeUnit.SECONDS);
	                            }
	                        });
	                    } else {
	                        RootAppBase.runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                            	writeDataOperationFailed(download);
	                            }
	                        });
	                    }
	                }
	                Thread.currentThread().setPriority(prevPriority);
	            }
	        });
	    }
	    
	/**
	 * Registers the URL before queuing it, which is what deduplicates concurrent requests. If
	 * execute throws, the registration is undone.
	 */
	private void startDownload(Download download) {
		if (download != null && downloadsInProgress.get(download.url) == null) {
		  downloadsInProgress.put(download.url, download);
			try {
			    pool.execute(getPriorityRunnable(download));
		   } catch (Exception e)
			{
				writeDataOperationFailed(download);
			}
		}
	}

	/**
	 * Delegates are not called and savedFiles is unchanged; they hear only of a later success.
	 */
	private void writeDataOperationFailed(Download download) {
		downloadsInProgress.remove(download.url);
	}

	/**
	 * Delegates run before the entry is removed, so isDownloadStarted still returns true during
	 * their callbacks.
	 */
	private void writeDataOperationComplete(Download download) {
		download.wasCached = true;
		savedFiles.put(download.url, savedFileData(download.filename, kCacheLocation));
  
		if (download.delegateInfos != null) {
      for (DownloadDelegateInfo d : download.delegateInfos) {
        if (d.delegate != null) {
          d.delegate.downloadComplete(download);
        }
      }
		}
		
		downloadsInProgress.remove(download.url);
		notifyPackageDelegatesIfNeeded(download);
	}
	
	/**
	 * Returns whether d's package is complete. An already complete package is not announced again.
	 * Otherwise d.url is recorded, and if that completes the package the delegates are told and
	 * the next package is queued. For example, with files a and b, finishing a records it only,
	 * and finishing b triggers the delegates. Nothing is written to disk here; that needs save().
	 */
	private boolean notifyPackageDelegatesIfNeeded(Download d) {
		boolean isComplete = false;
		
		if (!ConfigManager.instance().boolValue("PACKAGES_ENABLED")) {
			return isComplete;
		}
		
		if (!isDMInitDone) {
			return isComplete;
		}
		
		final String packageIdentifier = d.packageIdentifier;
		
		if (packageIdentifier != null) {
			if (hasPackage(packageIdentifier)) {
				isComplete = true;
			} else {
				Map<String, Map<String,Boolean>> downloadPackage = downloadedPackages.get(packageIdentifier);
				
				if (downloadPackage == null) {
          downloadPackage = new HashMap<String, Map<String, Boolean>>();
        }
				
        Map<String,Boolean> filesDownloaded = downloadPackage.get(kFilesDownloadedKey);
        
        if (filesDownloaded == null) {
          filesDownloaded = new HashMap<String,Boolean>();
        }
        
        filesDownloaded.put(d.url, true);
        downloadPackage.put(kFilesDownloadedKey, filesDownloaded);
        
				downloadedPackages.put(packageIdentifier, downloadPackage);

        if (hasPackage(packageIdentifier)) {
          for (PackageDelegate packageDelegate : packageDelegates) {
            packageDelegate.packageComplete(packageIdentifier);
          }

          downloadPackages();

          isComplete = true;
        }
			}
		}
		
		return isComplete;
	}
	
	/**
	 * The queued PriorityRunnable keeps the priority it was created with, so this value only
	 * counts for a later startDownload.
	 */
	private void changeDownloadPriority(Download download, int priority) {
		download.priority = priority;
		if (!download.isDownloading) {
			startDownload(download);
		}
	}
	
	/**
	 * For cache entries it returns an absolute file path. For bundle entries it returns an asset
	 * name, or null on a CDN version mismatch, and isFileCachedInBundle tells which kind. It
	 * returns null when the URL is not cached.
	 */
	public String getCachedFile(String fileUrl) {
		if(isFileCached(fileUrl)) {
			Map<String,String> savedFileData = savedFiles.get(fileUrl);
			String location = savedFileData.get("location");
			String name = savedFileData.get("name");
			
			if (location.equals(kCacheLocation)) {
				return pathForFullUrl(name);
			} else if (location.equals(kBundleLocation)) {
				return bundlePathForFile(name);
			}
		}
		return null;
	}
	
	private boolean isFileCachedInBundle(String fileUrl) {
		return savedFiles != null && savedFiles.get(fileUrl) != null && kBundleLocation.equals(savedFiles.get(fileUrl).get("location"));
	}

  /**
   * Bundled assets are left in place. downloadedPackages is not changed, so a package holding this
   * file still counts as complete.
   */
  public void deleteCachedFile(String fileUrl) {
    if(isFileCachedInBundle(fileUrl)) {
      return;
    }

    String filePath = getCachedFile(fileUrl);

    if (filePath == null) {
      return;
    }

    savedFiles.remove(fileUrl);

    File file = new File(filePath);

    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Called synchronously from loadFile on a hit, or from writeDataOperationComplete after a worker
   * posts its result.
   */
  public interface DownloadDelegate {
		public void downloadComplete(Download download);
	}
	
  public interface PackageDelegate {
    public void packageComplete(String pkg);
  }
  
/**
 * Builds "<defaultSoundPath>/<fileName>?v=<contentCdnVersion>".
 */
public static String defaultSoundUrlWithFileName(String fileName) {
          GameContext gcontext = GameContext.instance();
          return String.format("%s/%s?v=%s", gcontext.appConstants.defaultSoundPath, fileName, gcontext.contentCdnVersion); 
}
  
/**
 * Pairs a delegate with its data; removeDelegate and Download.data match delegates by identity.
 */
private static class DownloadDelegateInfo implements Serializable
{
	public DownloadDelegate delegate;
	public StormHashMap delegateData;

  public DownloadDelegateInfo(DownloadDelegate d, StormHashMap data) {
		delegate = d;
		delegateData = data;
	}
}


  /**
   * Opens a bundled asset through getAssets() or a cached file directly. If the download is not
   * cached or opening fails, the flags are reset, the download is restarted and null is returned,
   * so the caller must wait for downloadComplete. startDownload does nothing while the URL is
   * still in progress.
   */
  public InputStream getIuputStream(DownloadManager.Download download) {
    InputStream in = null;

    if (download.wasCached && (download.targetFile != null)) {
      try {
        if (isFileCachedInBundle(download.url)) {
          in = RootAppBase.instance().getAssets().open(download.targetFile);
        } else {
          in = new FileInputStream(download.targetFile);
        }
      } catch (Exception e) {
      }
    }

    if (in == null) {
      download.wasCached = false;
      download.inBundle = false;
      startDownload(download);
      return null;
    }

    return in;

  }

  private static String filenameFromUrl (String fullUrl) {
    boolean isFaceBookUrl = fullUrl.startsWith("http://graph.facebook.com");

    String filename = fullUrl;

    String components[] = filename.split("/");

    if (components.length > 0) {
      if (isFaceBookUrl && (components.length > 1)) {
        filename = components[components.length-2] + "_" + components[components.length-1]; 
      } else {
        filename = components[components.length-1];
      }
    }

    int questionPos = filename.indexOf("?");

    if (questionPos >= 0) {
      filename = filename.substring(0, questionPos);
    }

    return filename;
  }

  /**
   * Mutable record shared by the caller, downloadsInProgress and a worker thread. The worker sets
   * targetFile, hasReceivedData and tries, and the results are read after being posted through
   * runOnUiThread.
   */
  public static class Download implements Serializable, Cloneable
	{
		private static final long serialVersionUID = -5740642224106592123L;

		public String url;
		public String filename;
		public String targetFile;
		public boolean wasCached;
		public boolean hasStarted;
		public boolean isDownloading;
		public boolean hasReceivedData;
		public List<DownloadDelegateInfo> delegateInfos;
		public int tries;
    /**
     * When true, targetFile is an asset name opened through getAssets(), not a file path.
     */
    public boolean inBundle;
		public String packageIdentifier;
		/**
		 * Copied into the PriorityRunnable when the task is queued; later changes do not reorder
		 * it.
		 */
		public int priority;
		
		public static Download downloadWithUrl(String fullUrl, DownloadDelegate delegate) {
			return downloadWithUrl(fullUrl, delegate, null);
		}
		
		/**
		 * tries starts at 1, which the retry arithmetic in the worker relies on. filename is
		 * derived once here from the full URL.
		 */
		public static Download downloadWithUrl(String fullUrl, DownloadDelegate delegate, StormHashMap delegateData) {
			Download download = new Download();
      download.url = fullUrl;
			
			download.delegateInfos = new ArrayList<DownloadManager.DownloadDelegateInfo>();
			download.tries = 1;
			
			
			if (delegate != null) {
				download.delegateInfos.add(new DownloadDelegateInfo(delegate, delegateData));
			}
			
			download.filename = filenameFromUrl(fullUrl);
			
			return download;
		}
		
		public boolean hasFinishedDownloading() {
			return DownloadManager.instance().isFileCached(url);
		}
		
		/**
		 * Returns the data of the first registration whose delegate is this exact object, or null
		 * if there is none.
		 */
		public StormHashMap data(DownloadDelegate delegate)
    {
      StormHashMap delegateData = null;

      for (DownloadDelegateInfo d : delegateInfos) {
        if ((d != null) && (d.delegate == delegate))
        {
          delegateData = d.delegateData;
          break;
        }
      }

			return delegateData;
		}
		
	/**
	 * Makes a shallow copy with Object.clone and clears delegateInfos on the copy only, which
	 * keeps delegates, whose type is not Serializable, out of it. It returns null if cloning
	 * fails.
	 */
	public Download serializedVersion()
	{
		Download d = null;
		try {
			d = (Download)this.clone();
			d.delegateInfos = null;
		} catch (Exception e) {
			d = null;
		}
		
		return d;
	}
	
	}
}
