/*
 * Callback for a tap on a board cell, with the cell and the point; SelectionHelper passes replayed
 * empty-land taps with a null cell.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.CGPoint;

public interface SelectionHandlerDelegate {
    void tappedCell(Cell cell, CGPoint point);
}
