/*
 * Routes taps to their handlers: cell taps go to the SelectionHandlerDelegate that managerDelegate
 * supplies, and avatar taps go to the avatar itself. It also holds at most one pending empty-land
 * tap point, which marketReplayTouch replays once as a null-cell tap and cancelMarketReplay drops.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.model.AvatarBase;

public class SelectionHelper {
    private static SelectionHelper _instance = null;

    /**
     * While this is null, or it supplies no handler, tappedCell does nothing.
     */
    public SelectionManagerDelegate managerDelegate;

    private CGPoint marketReplayPoint = null;

    public static SelectionHelper instance() {
        if(_instance == null) {
            _instance = new SelectionHelper();
        }
        return _instance;
    }

    private SelectionHelper() {
    }

    public void tappedCell(Cell cell, CGPoint point) {
        if(managerDelegate == null) {
            return;
        }
        SelectionHandlerDelegate handler = managerDelegate.selectionHandler();
        if(handler != null) {
            handler.tappedCell(cell, point);
        }
    }

    public void tappedAvatar(AvatarBase avatar, CGPoint point) {
        if(avatar != null) {
            avatar.tapped();
        }
    }

    /** remembers an empty-land tap that is to be repeated when the market closes */
    public void setMarketReplayTouch(CGPoint point) {
        // A new CGPoint is kept rather than the caller's object; null clears any pending replay.
        marketReplayPoint = point == null ? null : new CGPoint(point);
    }

    public void marketReplayTouch() {
        CGPoint point = marketReplayPoint;
        // Cleared before replaying, so the tap runs at most once even if the handler stores a new
        // replay point.
        marketReplayPoint = null;
        if(point != null) {
            tappedCell(null, point);
        }
    }

    public void cancelMarketReplay() {
        marketReplayPoint = null;
    }
}
