/*
 * Holds app-wide static settings: name sets for activities, a name-to-class lookup, fixed flags
 * and sizes, and a device check. The lookup stays empty until init() runs, so code that resolves
 * names through it needs init() called first.
 */
package com.belratix.base;

import android.os.Build;

import com.belratix.app.model.AppConstants;
import com.belratix.base.promotion.model.PromotionAdBarItem;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.promotion.model.PromotionAdNewsIcon;
import com.belratix.base.util.ProductInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RootAppConfig {

    /**
     * Starts empty; nothing in this class adds to it or to the set below.
     */
    public static final Set<String> activitiesThatGrabDialogs = new HashSet<String>();
    // A list of activity names that clear drawables
    public static final Set<String> activitiesThatClearDrawables = new HashSet<String>();
    // Maps class names to their classes
    public static final HashMap<String, Class<?>> nameClassMap = new HashMap<String, Class<?>>();
    public static final boolean ENABLE_NEW_MARKET = false;
    public static final int LRU_CACHE_SIZE = 1000000;
    public static final boolean IAP_DEBUGGING = false;
    /**
     * Not final, unlike the other flags, so logging can be switched at runtime.
     */
    public static boolean RESOURCE_HELPER_LOGGING = false;
    public static final float zoomModifier = 1.2f;

    /**
     * Registers each class under its simple name; calling again just overwrites the same seven
     * keys.
     */
    public static void init() {
        nameClassMap.put("AppConstants", AppConstants.class);
        nameClassMap.put("MandatoryNotice", MandatoryNotice.class);
        nameClassMap.put("ProductInfo", ProductInfo.class);
        nameClassMap.put("PromotionAdBarItem", PromotionAdBarItem.class);
        nameClassMap.put("PromotionAdDialog", PromotionAdDialog.class);
        nameClassMap.put("PromotionAdMenuItem", PromotionAdMenuItem.class);
        nameClassMap.put("PromotionAdNewsIcon", PromotionAdNewsIcon.class);
    }

    public RootAppConfig() {
    }

    public static boolean isKindleHD() {
        // Both fields must match. Calling equals on the literals yields false rather than throwing
        // if a Build field is null.
        if ("Kindle Fire".equals(Build.PRODUCT) && "KFTT".equals(Build.MODEL)) {
            return true;
        }
        return false;
    }

}
