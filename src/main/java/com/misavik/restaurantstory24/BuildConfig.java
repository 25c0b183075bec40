package com.misavik.restaurantstory24;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
