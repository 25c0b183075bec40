/*
 * Adds no behaviour of its own; everything comes from CursorBase.
 */
package com.belratix.app.controllers.InputHandling;

import com.belratix.dolphin.controllers.InputHandling.CursorBase;

public class Cursor extends CursorBase {
}
