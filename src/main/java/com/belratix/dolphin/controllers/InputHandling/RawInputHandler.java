/*
 * Turns Android touches on the board view into game inputs queued on GameInputHandler: a press, a
 * tap release, point-to-point drags and pinch zooms. onTouch dispatches by action to touchesBegan,
 * touchesMoved, pinchMoved and touchesEnded, which share startPoint, lastPoint and the dragging,
 * zooming and onBoard flags as a single-touch state. A touch counts as a drag only after it moves
 * 10 pixels from where it began, and once a second finger appears it stays a zoom until it ends.
 * Calls made directly rather than through onTouch leave onBoard false.
 */
package com.belratix.dolphin.controllers.InputHandling;

import android.view.MotionEvent;
import android.view.View;

import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.dolphin.drive.geometry.CGPoint;

public class RawInputHandler implements View.OnTouchListener {
    private static RawInputHandler _instance = null;

    /** movement (in pixels) before a touch counts as a drag */
    private static final float DRAG_THRESHOLD = 10.0f;

    private CGPoint startPoint = null;
    private CGPoint lastPoint = null;
    private boolean dragging = false;
    private boolean zooming = false;
    /** the touch began on the board's own view, not on a view over it that hands its touches on (a market tile) */
    private boolean onBoard = false;
    /**
     * The finger distance at the previous pinch event. The first pinch call of a touch only
     * records it, so a stale value from an earlier touch is never used for a zoom.
     */
    private float lastPinchDistance = 0;

    public static RawInputHandler instance() {
        if(_instance == null) {
            _instance = new RawInputHandler();
        }
        return _instance;
    }

    private RawInputHandler() {
    }

    public void touchesBegan(float x, float y) {
        startPoint = new CGPoint(x, y);
        lastPoint = new CGPoint(x, y);
        dragging = false;
        zooming = false;
        // Only a touch on the board's own view queues its press now; any other touch waits until
        // it is dragged.
        if(onBoard) {
            GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputWrapper.InputActionTouchDown, new CGPoint(x, y), null, 0);
        }
    }

    public void touchesMoved(float x, float y) {
        // With no touch in progress, or a pinch under way, moves are ignored.
        if(lastPoint == null || zooming) {
            return;
        }
        CGPoint point = new CGPoint(x, y);
        // Example: begun at (100, 100), a move to (106, 107) is about 9.2 px away and is ignored,
        // while (108, 107) is about 10.6 px and starts the drag. Once dragging, every move counts.
        if(!dragging && distance(startPoint, point) < DRAG_THRESHOLD) {
            return;
        }
        if(!dragging && !onBoard) {
            // a touch from a view over the board reaches the board where it is first dragged
            GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputWrapper.InputActionTouchDown, point, null, 0);
            // The first drag step then runs from this press point to itself, not from where the
            // touch began off the board.
            lastPoint = point;
        }
        dragging = true;
        // Each step runs from the previous point to this one, so together the steps cover the
        // whole path.
        GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputWrapper.InputActionDraggedFromTo, lastPoint, point, 0);
        lastPoint = point;
    }

    public void touchesEnded(float x, float y) {
        if(lastPoint == null) {
            return;
        }
        CGPoint point = new CGPoint(x, y);
        // A pinch cancels the touch instead of ending it as a tap or drag; an off-board touch that
        // never dragged queues nothing on release.
        if(zooming) {
            GameInputHandler.instance().cancelTouch();
        } else if(dragging) {
            // The last stretch is sent as the no-scroll kind, followed by the drag end.
            GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputWrapper.InputActionDraggedFromToNoScroll, lastPoint, point, 0);
            GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputWrapper.InputActionDragEnd, point, null, 0);
        } else if(onBoard) {
            GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputWrapper.InputActionTouchUp, point, null, 0);
        }
        // Clearing lastPoint makes later moves and ends ignored until the next touchesBegan.
        startPoint = null;
        lastPoint = null;
        dragging = false;
        zooming = false;
        onBoard = false;
    }

    /** a second finger: the touch becomes a pinch zoom about the fingers' middle */
    protected void pinchMoved(float x1, float y1, float x2, float y2) {
        float pinchDistance = distance(new CGPoint(x1, y1), new CGPoint(x2, y2));
        if(!zooming) {
            zooming = true;
            // Drag events still queued from before the second finger are removed, so they are not
            // applied along with the zoom.
            GameInputHandler.instance().removePendingDragEvents();
        } else if(pinchDistance > 0 && lastPinchDistance > 0) {
            // Example: fingers going from 200 to 250 px apart queue a factor of 200 / 250 = 0.8;
            // pinching from 250 to 200 gives 1.25.
            CGPoint middle = new CGPoint((x1 + x2) / 2, (y1 + y2) / 2);
            // fingers apart (distance grows) bring the camera closer
            GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputWrapper.InputActionZoom, middle, null, lastPinchDistance / pinchDistance);
        }
        lastPinchDistance = pinchDistance;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // onBoard is set before touchesBegan so the press is queued at once.
                onBoard = true;
                touchesBegan(event.getX(), event.getY());
                break;
            // A second finger's down is handled as a move so the pinch starts at once; only
            // pointers 0 and 1 are read, and any further finger is ignored.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                if(event.getPointerCount() >= 2) {
                    pinchMoved(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                } else {
                    touchesMoved(event.getX(), event.getY());
                }
                break;
            // ACTION_POINTER_UP is not handled, so after one of two fingers lifts, the remaining
            // finger's moves reach touchesMoved, which ignores them while zooming stays set.
            case MotionEvent.ACTION_UP:
                touchesEnded(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture tells the game and drops all state without queuing a
                // release.
                GameInputHandler.instance().cancelTouch();
                startPoint = null;
                lastPoint = null;
                dragging = false;
                zooming = false;
                onBoard = false;
                break;
        }
        // Returning true consumes the event; for ACTION_DOWN, Android then sends the rest of the
        // gesture to this listener.
        return true;
    }

    private static float distance(CGPoint p1, CGPoint p2) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }
}
