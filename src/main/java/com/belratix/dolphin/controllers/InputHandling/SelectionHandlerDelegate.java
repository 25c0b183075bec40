package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.CGPoint;

/**
 * Decides what a tap on the board means (home or neighbor's board): the tapped cell,
 * or null for empty land, and the screen point of the tap.
 */
public interface SelectionHandlerDelegate {
    void tappedCell(Cell cell, CGPoint point);
}
