/*
 * Keeps one on-disk copy of part of the game data, limited to the keys in cachedDataNames, in a
 * single private app file. Two write/read pairs share that file: writeJsonToDisk hands a JSON
 * string to JsonParserJackson and readJsonFromDisk parses it with JsonParserYajl into a
 * StormHashMap, while writeToDisk and readFromDisk use org.json JSONObject. Every method fetches
 * the application object from ConfigManager under the key "AppBase", so that value must be set
 * before any call. Failures are logged and come back as false or null, not as exceptions.
 */
package com.belratix.base.util;

import android.util.Log;

import com.belratix.base.ConfigManager;
import com.belratix.base.JsonParserJackson;
import com.belratix.base.JsonParserYajl;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class GameContextOfflineCacheManager {

  protected static GameContextOfflineCacheManager _instance = null;
  /**
   * The keys copied to disk; every other field of the game data is left out on write.
   */
  protected String [] cachedDataNames = {
      "items",
      "categorySlots",
      "systemDataVersion",
      "quests"};

  protected static final String CACHED_FILE_NAME = "game_context_offline_cache";

  protected GameContextOfflineCacheManager() {}

  /**
   * Created on the first call and reused afterwards.
   */
  public static GameContextOfflineCacheManager instance () {
    if (null == _instance) {
      _instance = new GameContextOfflineCacheManager();
    }
    return _instance;
  }

  public void clear() {
    try {
      ((RootAppBase)ConfigManager.instance().getValue("AppBase")).deleteFile(CACHED_FILE_NAME);
    } catch (Exception ex) {
    }
  }

  public boolean writeJsonToDisk(String json) {
    boolean status = false;
    RootAppBase app = (RootAppBase)ConfigManager.instance().getValue("AppBase");
    try {
      // Create the output stream for writing to disk and write that out
      FileOutputStream fo = app.openFileOutput(CACHED_FILE_NAME, 0);

      JsonParserJackson.instance().writeGameDataFields(json, fo, "gameData", cachedDataNames);

      fo.close();
      status = true;
    } catch (OutOfMemoryError e) {
      // handle this exception ok if memory is low
      Log.d("Storm8", "", e);
    } catch (Exception e) {
      Log.d("Storm8", e.toString(), e.getCause());
    }
    // True only when the write and close both finished without an exception.
    return status;

  }
  
  public StormHashMap readJsonFromDisk () {
    StormHashMap retObj = null;
    RootAppBase app = (RootAppBase)ConfigManager.instance().getValue("AppBase");
    try {
      retObj = JsonParserYajl.instance().parseFromFile(app.getFilesDir() + "/" +CACHED_FILE_NAME);
    }catch (OutOfMemoryError e) {
      // handle this exception ok if memory is low
      Log.e("Storm8", "", e);
    } catch (Exception e) {
      Log.d("Storm8", e.toString(), e.getCause());
    }
    return retObj;
  }


  public boolean writeToDisk(JSONObject data) {
    boolean status = false;

    RootAppBase app = (RootAppBase)ConfigManager.instance().getValue("AppBase");
    try {
      // strip to only the data we want to save
      JSONObject object = new JSONObject(data, cachedDataNames);

      // Create the output stream for writing to disk and write that out
      FileOutputStream fo = app.openFileOutput(CACHED_FILE_NAME, 0);
      fo.write(object.toString().getBytes());
      fo.close();

      status = true;
    } catch (OutOfMemoryError e) {
      // handle this exception ok if memory is low
      Log.e("Storm8", "", e);
    } catch (Exception e) {
      // A failed write removes the file, so readFromDisk finds no file instead of a half-written
      // one.
      app.deleteFile(CACHED_FILE_NAME);

      Log.d("Storm8", e.toString(), e.getCause());
    }

    return status;
  }

  public JSONObject readFromDisk () {
    JSONObject object = null;
    try {
      FileInputStream fi = ((RootAppBase)ConfigManager.instance().getValue("AppBase")).openFileInput(CACHED_FILE_NAME);

      // read data
      StringBuffer data = new StringBuffer();
      BufferedReader reader = new BufferedReader(new InputStreamReader(fi), 8192);

      String line;
      // readLine drops line breaks, so the lines are joined without separators.
      while ((line = reader.readLine()) != null) {
        data.append(line);
      }

      object = new JSONObject(data.toString());
      fi.close();

    }catch (OutOfMemoryError e) {
      // handle this exception ok if memory is low
      Log.e("Storm8", "", e);
      object = null;
    } catch (Exception e) {
      Log.d("Storm8", e.toString(), e.getCause());
      // A missing file or invalid JSON ends here with null, the same value returned when memory
      // runs out.
      return null;
    }

    return object;
  }
}
