/*
 * What SelectionHelper needs from the selection manager: the current tap handler, plus playing the
 * sound for and performing an ActionWrapper.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.dolphin.controllers.helpers.ActionWrapper;

public interface SelectionManagerDelegate {
    SelectionHandlerDelegate selectionHandler();

    void playActionSound(ActionWrapper wrapper);

    void performAction(ActionWrapper wrapper);
}
