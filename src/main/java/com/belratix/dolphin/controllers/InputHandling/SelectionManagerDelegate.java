package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.dolphin.controllers.helpers.ActionWrapper;

/**
 * The game's own rules for board actions (RestaurantSelectionManager): who handles
 * taps on the current board, how an action sounds and what it does when the
 * ActionQueue runs it.
 */
public interface SelectionManagerDelegate {
    SelectionHandlerDelegate selectionHandler();

    void playActionSound(ActionWrapper wrapper);

    void performAction(ActionWrapper wrapper);
}
