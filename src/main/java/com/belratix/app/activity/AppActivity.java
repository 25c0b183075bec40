package com.belratix.app.activity;

import android.app.Activity;

/**
 * The root of every screen of this app: S8ActivityBase, and with it every game activity, builds on it.
 * It is the one place where this app could give all its activities a common Android behaviour.
 */
public class AppActivity extends Activity {
}
