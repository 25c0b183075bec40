/*
 * An empty Activity subclass with no behaviour of its own.
 */
package com.belratix.app.activity;

import android.app.Activity;

public class AppActivity extends Activity {
}
