package com.belratix.app.controllers.InputHandling;

import com.belratix.dolphin.controllers.InputHandling.CursorBase;

/**
 * The restaurant's move/placement cursor; all of its work (wall snapping, moving and
 * dropping cells) is CursorBase's. CursorBase.instance() creates it.
 */
public class Cursor extends CursorBase {
}
