package com.belratix.base;

import android.util.Log;

import com.belratix.app.model.AppConstants;
import com.belratix.dolphin.particleSys.ParticleScheme;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/* 
 * Stores time sensitive game data.
 *
 * The data updated by the response of each api call should be stored here,
 * together with the last time this data was updated.
 *
 */
public class RootGameContext {

    public String cdnVersion;
    public String contentCdnVersion;

    protected long _lastLoginTime;

    protected long _lastGetAdsTime;
    protected StormHashMap _timestamps;

    public StormHashMap ads;

    public StormHashMap news;

    public StormHashMap session;
    
    public volatile AppConstants appConstants;

    // A list of files we need to download.
    public StormHashMap filesToDownload;

    // the list of mandatory notices.
    public ArrayList<Object> mandatoryNotices;
    
    public StormHashMap contentPackages;
    
    /*
     * Used to store the current global particle system schemes.
     * This mapping is NOT cleared by reset(), so the particle system
     * schemes saved here can be reused across different levels / screens.
     */
    public HashMap<String, ArrayList<ParticleScheme> > particleSystemSchemes;
    
    public int isHighEndDevice;
    

    public static RootGameContext instance() {
        return (RootGameContext)ConfigManager.instance().getValue("GameContext");
    }
    
    public void reset() {
        cdnVersion = null;
        contentCdnVersion = null;
        _timestamps = null;
        session=null;
        news=null;
        _lastLoginTime = 0;
    }

    public void cacheUserInfo() {
        // override this function, this is called when userInfo is received.
    }
    
    public void updateTimestampForKey(String key) {
        if (_timestamps == null) {
            _timestamps = new StormHashMap();
        }
        _timestamps.put(key, System.currentTimeMillis());
    }

    public void removeTimestampForKey(String key) {
        if (_timestamps != null) {
            _timestamps.remove(key);
        }
    }

    public boolean isKeyValid(String key, int seconds) {
        boolean isValid = false;
        if (_timestamps != null) {
            Object obj = _timestamps.get(key);
            if (obj != null) {
                long timestamp = (Long) obj;
                if (timestamp > 0
                        && (System.currentTimeMillis() - timestamp < seconds * 1000)) {
                    isValid = true;
                }
            }
        }
        return isValid;
    }
    
    public void updateLoginTime() {
        _lastLoginTime = _lastGetAdsTime = System.currentTimeMillis();
    }
    
    public void updateAdsTime() {
        _lastGetAdsTime = System.currentTimeMillis();
    }
    
    public int secondsSinceLastLogin()
    {
        if (_lastLoginTime <= 0) {
            updateLoginTime();
        }
        
        return (int)((System.currentTimeMillis() - _lastLoginTime)/1000);
    }

    public int secondsSinceLastGetAds()
    {
        if (_lastGetAdsTime <= 0) {
            _lastGetAdsTime = System.currentTimeMillis();
        }
        
        return (int)((System.currentTimeMillis() - _lastGetAdsTime)/1000);
    }

    public void mergeChanges(StormHashMap changes) {
        // Each key names a public field of this context, looked up by reflection
        Class<?> selfClass = this.getClass();
        for (Object keyObject : changes.keySet()) {
            String key = keyObject.toString();
            Object value = changes.get(keyObject);

            Field field = null;
            try {
                field = selfClass.getField(key);
                Class<?> fieldType = field.getType();

                if (field != null) {
                    // Some fields need to be deleted (set to null) and stop cache them.
                    if ("[empty]".equals(value)) {
                        field.set(this, null);
                        removeTimestampForKey(key);
                        continue;
                    }

                    if (value == JSONObject.NULL) {
                        field.set(this, null);
                    } else if (fieldType == String.class) {
                        field.set(this, value.toString());
                    } else {
                        field.set(this, value);
                    }
                    updateTimestampForKey(key);
                }
            } catch (SecurityException e) {
                Log.e("GameLog", "", e);
            } catch (NoSuchFieldException e) {
                Log.d("GameLog", "need to add " + key + " into GameContext : " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.e("GameLog", "wrong value type for " + key + "[" + field.getType().toString() + "]: " + value.getClass());
            } catch (IllegalAccessException e) {
                Log.e("GameLog", "", e);
            }
        }
    }
    
    public boolean hasChangeEvents(){
        return false;
    }

    public float getZoomMinRatio() {
        return 0.f;
    }
    
    public float getNewbieHelpTextDelayMultiplierInSeconds() {
        return 1.f;
    }
    
    public String getGameGuide() {
        return null;
    }
    
    public int getGuideImagePath() {
        int id = 0;
        return id;
    }
    
    public int isHighEndDevice() {
        return isHighEndDevice;
    }
}
