/*
 * Takes all push message handling from C2DMBaseReceiver and adds nothing of its own.
 */
package com.misavik.restaurantstory24;

import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {
}
