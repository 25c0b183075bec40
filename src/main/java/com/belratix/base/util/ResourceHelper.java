/*
 * Maps resource names to the integer ids in the generated R classes. It reads the static field of
 * that name by reflection, with one thin wrapper per resource type. An unknown name yields 0,
 * which callers can test for. Three native methods are declared for setting an APK path and
 * reading files and resources from native code.
 */
package com.belratix.base.util;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.R;

public class ResourceHelper {
    public static int getId(String stringId) {
        return getResource(R.id.class, stringId);
    }

    public static int getDrawable(String stringDrawable) {
        return getResource(R.drawable.class, stringDrawable);
    }

    public static int getLayout(String stringLayout) {
        return getResource(R.layout.class, stringLayout);
    }

    public static int getString(String stringString) {
        return getResource(R.string.class, stringString);
    }

    public static int getAnim(String stringAnim) {
        return getResource(R.anim.class, stringAnim);
    }

    public static int getRaw(String stringRaw) {
        return getResource(R.raw.class, stringRaw);
    }

    protected static int getResource(Class<?> clazz, String name) {
        int returnVal = 0;
        try {
            java.lang.reflect.Field f = clazz.getField(name);
            // Passing null to getInt works because R fields are static, so no instance is needed.
            returnVal = f.getInt(null);
        } catch (Exception e) {
            // The missing resource is logged only when this config flag is set; either way the
            // result is 0.
            if (AppConfig.RESOURCE_HELPER_LOGGING) {
                Log.d("Storm8", String.format("resource %s.%s doesn't exist", clazz.getName(), name), e);
            }
        }
        return returnVal;
    }
    public static native void setApkFile(String path);
    public static native byte[] readFile(String name);
    public static native byte[] readResource(String name);
}
