/*
 * Inherits every behaviour from GiftActivityBase, adding and overriding nothing.
 */
package com.belratix.app.activity;

import com.belratix.dolphin.activity.GiftActivityBase;

public class GiftActivity extends GiftActivityBase {
}
