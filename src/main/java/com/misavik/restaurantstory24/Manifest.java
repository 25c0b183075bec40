/*
 * Holds the app-specific C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.misavik.restaurantstory24;

public final class Manifest{
    public static final class permission {
        public final static String C2D_MESSAGE="com.misavik.restaurantstory24.permission.C2D_MESSAGE";
    }
}
