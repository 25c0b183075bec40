/*
 * Adds nothing to S8ActivityBase; the game's screens extend it.
 */
package com.belratix.dolphin.activity;

import com.belratix.base.activity.S8ActivityBase;

public class S8Activity extends S8ActivityBase {
}
