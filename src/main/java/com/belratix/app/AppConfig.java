/*
 * Holds the game client's build-time flags, identifiers and host settings on top of a shared base
 * config. Most values are compile-time constants; MARKET_SOURCE and ENABLE_IAP are plain statics
 * that can be changed at run time. OS_VERSION is computed once, when the class is initialized,
 * from the device's platform level. init() runs the base initialization and then publishes the
 * content CDN version through the ConfigManager singleton.
 */
package com.belratix.app;

import android.os.Build;

import com.belratix.base.ConfigManager;
import com.belratix.dolphin.AppConfigBase;

@SuppressWarnings("unused")
public class AppConfig extends AppConfigBase {

    public static final boolean IS_QA = false;
    
    //app configuration
    public static final String CLIENT_VERSION = "1.5.5.7.3s24";
    public static final String CLIENT_CONTENT_CDN_VERSION = "1020";
    public static final String OS_NAME = "Android";
    /**
     * Filled in once at class initialization, so it stays fixed for the life of the process.
     */
    public static final String OS_VERSION = AppConfig.OS_VERSION();
    public static final String LOG_TAG = "Storm8";
    public static final boolean ARTIST_BUILD = false;
    
    public static final String BASE_HOST = "restaurant.game-host.example";
	    
    public static final String EMULATOR_UDID = "200142d4efd4c87b";
    
    /**
     * Toasts follow IS_QA directly, so they are off in this build.
     */
    public static final boolean ENABLE_TOAST = IS_QA;
    
    //test and debugging
    //logging
    public static final boolean API_LOGGING = IS_QA ? false : false;
    public static final boolean C2DM_LOGGING = IS_QA ? false : false;
    public static final boolean IAP_LOGGING = IS_QA ? false : false;
    public static final boolean MEM_USAGE_LOGGING = IS_QA ? false : false;
    public static final boolean ACTION_LOGGING = IS_QA ? false : false;
    public static final boolean INPUT_LOGGING = IS_QA ? false : false;
    public static final boolean GL_LOGGING = IS_QA ? false : false;
    public static final boolean INFO_LOGGING = false;
    public static final boolean MUSIC_LOGGING = false;
    public static final boolean TIME_LOGGING = false;
    
    //cheats
    public static final boolean DISABLE_OFFLINE_CACHE = false;
    
    /**
     * Not final, unlike the flags above, so other code can reassign it at run time.
     */
    public static String MARKET_SOURCE = "androidmarket";
    
    public static boolean ENABLE_IAP = true;

    public static void init() {
        AppConfigBase.init();
        // Stores the CDN version under the key "CLIENT_CONTENT_CDN_VERSION", after the base init
        // call has run.
        ConfigManager.instance().setValue("CLIENT_CONTENT_CDN_VERSION", CLIENT_CONTENT_CDN_VERSION);
    }
       
    /**
     * Builds "<sdk>_<release>". SDK_INT 21 with release "5.0" gives "21_5.0". Any level below 10
     * is reported as "0", so level 8 with "2.2" gives "0_2.2".
     */
    private static String OS_VERSION() {
        String sdkVersion;
        if (Build.VERSION.SDK_INT < 10) {
            sdkVersion = "0";
        } else {
            sdkVersion = "" + Build.VERSION.SDK_INT;
        }
        return sdkVersion + "_" + Build.VERSION.RELEASE;
    }


}
