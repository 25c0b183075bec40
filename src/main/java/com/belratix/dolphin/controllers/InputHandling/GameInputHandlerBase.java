/*
 * Turns touch, drag, zoom and key events into game actions: callers queue raw events with
 * enqueueInput, and processInputQueue later drains the queue and dispatches each entry to
 * touchDown, touchUp, dragged, dragEnd, zoom or handleKeyEvent. A touch down works out what was
 * hit and schedules touchDownDelayed on a named game-loop timer; touchUp fires that timer and
 * dragged removes it, so a drag never selects the touched cell. The shared inputMode decides
 * whether a drag scrolls the scene or moves the cursor, and touchCanceled blocks the rest of a
 * gesture after cancelTouch. D-pad keys become synthetic touch down/up pairs on board cells,
 * anchored on the remembered lastTouchUpPoint. Scene scrolling and zooming are posted to the GL
 * thread through AppBase.runOnGLThread.
 */
package com.belratix.dolphin.controllers.InputHandling;

import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.ConfigManager;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;
import com.belratix.dolphin.model.WallFeatureManager;
import com.belratix.dolphin.view.ItemMoveViewBase;
import com.belratix.dolphin.view.MicroTappableBillboardPrimitive;
import com.belratix.dolphin.view.RewardBillboardPrimitive;
import com.belratix.dolphin.view.WallDriveStar;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps per-gesture state in fields because touchDown, the delayed selection timer and touchUp run
 * as separate steps, often in different queue drains.
 */
public class GameInputHandlerBase {

    /**
     * One queued input event; which fields are filled depends on action: touch entries carry
     * point1, drags point1 and point2, zoom entries point1 and the zoom factor, key entries only
     * keyEvent.
     */
    public static class InputWrapper {
        public static final int InputActionTouchDown         = 0;
        public static final int InputActionTouchUp           = 1;
        public static final int InputActionDoubleTouchDown   = 2;
        public static final int InputActionDraggedFromTo     = 3;
        public static final int InputActionDragEnd           = 4;
        public static final int InputActionZoom              = 5;
        public static final int InputActionDraggedFromToNoScroll = 6;
        public static final int InputActionKeyEvent              = 7;

        /**
         * Values of inputMode: with InputModeNone a drag scrolls the scene, with
         * InputModeDragCursor it moves the cursor and its attached cell.
         */
        public static final int InputModeNone       = 0;
        public static final int InputModeDragCursor = 1;


        public int action;
        public CGPoint point1;
        public CGPoint point2;
        public float   zoom;
        public KeyEvent keyEvent;

        /**
         * Maps an action code back to its constant name by scanning public fields whose names
         * start with InputAction; the codes are distinct, so at most one field matches. An unknown
         * code such as 42, or any reflection failure, yields the number as text, "42".
         */
        public static String actionToString(int action) {
            try {
                Field[] fields = InputWrapper.class.getFields();
                for(int i = 0; i < fields.length; i++) {
                    Field f = fields[i];
                    if(f.getName().startsWith("InputAction") && f.getInt(null) == action) {
                        return f.getName();
                    }
                }
            } catch(Exception e) {
            }
            return String.valueOf(action);
        }

        /**
         * Same lookup over the InputMode fields, so 1 gives "InputModeDragCursor" and 9 gives "9".
         */
        public static String modeToString(int mode) {
            try {
                Field[] fields = InputWrapper.class.getFields();
                for(int i = 0; i < fields.length; i++) {
                    Field f = fields[i];
                    if(f.getName().startsWith("InputMode") && f.getInt(null) == mode) {
                        return f.getName();
                    }
                }
            } catch(Exception e) {
            }
            return String.valueOf(mode);
        }


        @Override
        public String toString() {
            // Used for logging; keyEvent is not printed, so a key entry shows its unset points as
            // null.
            return "[action=" + actionToString(action) + ",point1=" + point1 + ",point2=" + point2 + ",zoom=" + zoom + "]";
        }
    }


    private static GameInputHandler instance = null;
    /**
     * Creates one GameInputHandler on the first call and returns that same object afterwards; the
     * field is typed GameInputHandler, not this class.
     */
    public static GameInputHandler instance() {
        if(instance == null)
            instance = new GameInputHandler();

        return instance;
    }


    /**
     * FIFO of pending events, filled by enqueueInput and drained by processInputQueue; it starts
     * as a LinkedList and removePendingDragEvents swaps in a ConcurrentLinkedQueue.
     */
    protected Queue<InputWrapper> inputQueue = null;

    /**
     * Cell chosen at touch down, read later by touchDownDelayed, touchUp and dragEnd; null when
     * the touch hit a reward, micro-tappable, avatar or nothing.
     */
    protected Cell lastTouchDownCell = null;
    protected RewardBillboardPrimitive lastTouchDownReward;
    /**
     * Set true on every touch down and cleared only when the tap lands close to a reward's centre;
     * when false, touchUp stops after collecting the reward instead of also tapping the cell
     * underneath.
     */
    protected boolean collectRewardWithFallThru;

    public int inputMode;
    /**
     * Copy of point1 of the entry being dispatched, public so other code can see where the current
     * input happened.
     */
    public CGPoint currentlyProcessingScreenTouchPoint = null;

    /**
     * Set by cancelTouch and cleared by the next touchDown; while set, touchDownDelayed, touchUp,
     * dragged and dragEnd return at once.
     */
    protected boolean touchCanceled;
    /**
     * Board position (x and z used) that anchors D-pad navigation; saveStateForDPad updates it
     * after taps and drag ends.
     */
    protected Vertex lastTouchUpPoint = Vertex.make(0, 0, 0);
    /**
     * Only refreshed when touchDown hit-tests the screen; touchUp collects it and clears the
     * field.
     */
    private BillboardPrimitive lastTouchDownMicroTappable;
    protected AvatarBase lastTouchDownAvatar = null;

    /**
     * reset() leaves the handler in InputModeNone, so the first drag scrolls until a touch down
     * picks up the cursor.
     */
    public GameInputHandlerBase() {
        inputQueue = new LinkedList<InputWrapper>();
        touchCanceled = false;
        reset();
    }

    @Override
    public String toString() {
        return "[lastTouchDownCell=" + lastTouchDownCell + ",inputMode=" + InputWrapper.modeToString(inputMode) + ",currentlyProcessingScreenTouchPoint=" + currentlyProcessingScreenTouchPoint + "]";
    }

    /**
     * Only the mode is cleared; the remembered touch-down targets stay until touchUp or
     * cancelTouch clears them.
     */
    public void reset() {

        inputMode = InputWrapper.InputModeNone;
    }

    /**
     * The points are stored as given, not copied, so callers should not reuse them after queueing.
     */
    public void enqueueInput(int action,CGPoint point1,CGPoint point2,float zoom) {
        InputWrapper wrapper = new InputWrapper();
        wrapper.action = action;
        wrapper.point1 = point1;
        wrapper.point2 = point2;
        wrapper.zoom = zoom;
        inputQueue.offer(wrapper);
    }

    /**
     * Key entries leave point1 and point2 null; handleKeyEvent only reads keyEvent.
     */
    public void enqueueInput(KeyEvent event) {
        InputWrapper wrapper = new InputWrapper();
        wrapper.action = InputWrapper.InputActionKeyEvent;
        wrapper.keyEvent = event;
        inputQueue.offer(wrapper);
    }

    /**
     * Drains the queue in arrival order, so a touch down is always handled before the drag or
     * touch up queued after it.
     */
    public void processInputQueue() {

        float start = System.currentTimeMillis();

        try {
            while(inputQueue.size() > 0) {
                // Caps one call at about 3000 ms; the remaining entries stay queued for the next
                // call.
                if(System.currentTimeMillis() - start > 3000)
                    return;

                InputWrapper wrapper = inputQueue.poll();

                // Copied so the public field does not share the queued point object.
                currentlyProcessingScreenTouchPoint = new CGPoint(wrapper.point1);
                switch(wrapper.action) {
                    case InputWrapper.InputActionDraggedFromTo:
                        dragged(wrapper.point1,wrapper.point2,true);
                        break;
                    case InputWrapper.InputActionDraggedFromToNoScroll:
                        dragged(wrapper.point1,wrapper.point2,false);
                        break;
                    case InputWrapper.InputActionDragEnd:
                        dragEnd(wrapper.point1);
                        break;

                    case InputWrapper.InputActionZoom:
                        zoom(wrapper.zoom,wrapper.point1);
                        break;

                    case InputWrapper.InputActionTouchDown:
                        touchDown(wrapper.point1);
                        break;

                    case InputWrapper.InputActionTouchUp:
                        touchUp(wrapper.point1);
                        break;

                    case InputWrapper.InputActionDoubleTouchDown:
                        doubleTouchDown(wrapper.point1);
                        break;

                    case InputWrapper.InputActionKeyEvent:
                        handleKeyEvent(wrapper.keyEvent);
                        break;
                }

                inputQueue.remove(0);
            }
        } catch(Exception e) {
            // An exception from any handler ends this drain; entries not yet taken stay queued.
            Log.e("Storm8", "", e);
        }

    }

    /**
     * A double tap gets no handling of its own; it is treated as a second touch up at that point.
     */
    protected void doubleTouchDown(CGPoint point) {
        touchUp(point);
    }

    /**
     * Pinch zoom; ignored during the tutorial, otherwise it ends any cursor move and deselection
     * first so the board is not left half-edited at the new scale.
     */
    protected void zoom(float zoom, final CGPoint atPoint)
    {
        if(TutorialParser.instance().isUserInTutorial()) return;

        ConfirmModel.instance().removeSuggestion();

        Cursor cursor = Cursor.instance();
        Cell attachedCell = cursor.getAttachedCell();
        // Unless an item is being moved, a real (non-phantom) attached cell is put down with
        // doneMovingCell; a phantom or missing one is just detached.
        if(CallCenter.getGameActivity().movingItem == false)
        {
            if(attachedCell != null && !attachedCell.phantom)
                cursor.doneMovingCell();
            else
                cursor.setAttachedCell(null);
        }

        GameController.instance().setSelectedCell(null);

        final float zoom_ = zoom;
        // Copies the point because the zoom runs later on the GL thread, after this method has
        // returned.
        final CGPoint atPoint_ = new CGPoint(atPoint);
        AppBase.runOnGLThread(new Runnable() {
            public void run() {
                DriveEngine.currentScene.zoom(zoom_,atPoint_);
            }

        });

        // The move overlay is anchored to screen positions, so it is refreshed after the zoom
        // request.
        if(ConfigManager.instance().boolValue("NEW_ITEM_MOVE_MODE"))
        {
            ItemMoveViewBase dragView = (ItemMoveViewBase)ConfigManager.instance().getValue("ItemMoveView");
            if(dragView != null && dragView.showing())
                dragView.refresh();
        }
    }

    protected void touchDown(CGPoint point)
    {
        // A touch from the screen: passing a null cell makes touchDown hit-test the point itself.
        touchDown(null, point);
    }

    /**
     * Chooses what a touch hits and sets inputMode; a non-null cell, as passed for D-pad input,
     * skips screen hit-testing. Hit priority is micro-tappable, then a reward close to its centre,
     * then an avatar, then the board cell. If the result is a tappable cell, a 0.15 timer named
     * after touchDownDelayed is queued; touchUp fires it and dragged removes it.
     */
    protected void touchDown(Cell cell, CGPoint point)
    {
        // Each new touch lifts a previous cancelTouch and restores the default reward
        // fall-through.
        touchCanceled = false;
        collectRewardWithFallThru = true;

        GameActivity gvc = CallCenter.getGameActivity();
        GameContext gcontext = GameContext.instance();

        // While placing ground tiles or wall items with nothing on the cursor, the touch picks no
        // cell, so the placement is not disturbed.
        if(cell != null) {
            lastTouchDownCell = cell;
        } else if((gvc.isPlacingGroundTile() || gvc.isPlacingWallItems()) && (Cursor.instance().getAttachedCell() == null)) {
            lastTouchDownCell = null;
        } else {
            lastTouchDownCell = Board.selectAtScreenPoint(point);
            // A micro-tappable wins over everything: the cell is dropped and the method returns
            // before mode handling and the delayed selection.
            lastTouchDownMicroTappable = MicroTappable.instance().microTappableDriveStar().tapped(point);
            if(lastTouchDownMicroTappable != null) {
                lastTouchDownCell = null;
                return;
            }

            lastTouchDownReward = InteractiveReward.instance().interactiveRewardDriveStar().selectRewardAtScreenPoint(point);
            // A reward only beats the cell when the tap is within rewardTapFallThruRadius of its
            // centre; a reward further off is still collected on touch up, and the cell is tapped
            // too because fall-through stays true.
            if(lastTouchDownReward != null && lastTouchDownCell != null) {
                int rewardTapRadius = gcontext.appConstants.rewardTapFallThruRadius;
                if(lastTouchDownReward.isPointCenteredAbout(point, rewardTapRadius)) {
                    lastTouchDownCell = null;
                    collectRewardWithFallThru = false;
                    return;
                }
            }

            // An avatar under the point clears the selection and ends handling here; touchUp then
            // routes the tap to SelectionHelper.tappedAvatar.
            lastTouchDownAvatar = GameController.instance().avatarAtPoint(point);
            if(lastTouchDownAvatar != null) {
                GameController.instance().setSelectedCell(null);
                lastTouchDownCell = null;
                return;
            }

            // While placing a ground tile, only cells holding a ground tile can be picked.
            if(lastTouchDownCell != null && CallCenter.getGameActivity().isPlacingGroundTile() && !lastTouchDownCell.getItem().isGroundTile()) {
                lastTouchDownCell = null;
            }
		}

        if(AppBase.RESTAURANT_STORY() || AppBase.NIGHTCLUB_STORY() || AppBase.FASHION_STORY())
        {
            // Determine the cursor offset based on the intersected wall
            WallFeature wallFeature = (WallFeature)Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
            // When placing wall items with no cell hit, the cursor's cell counts as touched if the
            // tap lands on the wall it stands on: wallx is tested against its x for cells with z
            // 0, and when wallx reports -1 and x is 0, wallz is tested against its z.
            if(wallFeature != null && lastTouchDownCell == null && gvc.isPlacingWallItems())
            {
                Cell attachedCell = Cursor.instance().getAttachedCell();
                if (attachedCell != null)
                {
                    Vertex cp = attachedCell.getPoint();
                    Wall wallx = wallFeature.wallx();
                    int walltapped = ((WallDriveStar)wallx.associatedView()).wallIntersectionAt(point);
                    if ((cp.x == walltapped && cp.z == 0))
                    {
                        lastTouchDownCell = attachedCell;
                    } else if (walltapped == -1 && cp.x == 0) {
                        Wall wallz = wallFeature.wallz();
                        walltapped = ((WallDriveStar)wallz.associatedView()).wallIntersectionAt(point);

                        if (cp.z == walltapped)
                        {
                            lastTouchDownCell = attachedCell;
                        }
                    }
                }
                else
                {
                    // With nothing attached, the touch is moved to the ground beside the wall;
                    // that point is what the delayed timer later receives.
                    point = WallFeatureManager.instance().pointForGroundNextToWall(point);
                }
            }
        }

        if(gvc.isPlacingGroundTile() || gvc.isPlacingWallItems())
        {
            Cell attachedCell = Cursor.instance().getAttachedCell();
            if (attachedCell != null) {
                Vertex cp = attachedCell.point();
                // Snaps to the cursor's cell when the touched cell lies within 1.55 board units of
                // it, so a slightly off tap still grabs the item being placed.
                if (lastTouchDownCell != null && lastTouchDownCell.point().distance(cp) < 1.55f) {
                    lastTouchDownCell = Cursor.instance().getAttachedCell();
                }
            }
        }

        // Also true when both are null, which just resets the mode; with an attached cell outside
        // the tutorial, later drags move the cursor instead of scrolling.
        if(lastTouchDownCell == Cursor.instance().getAttachedCell()) {
            if(Cursor.instance().getAttachedCell() != null && !TutorialParser.instance().isUserInTutorial()) {
                inputMode = InputWrapper.InputModeDragCursor;
            }
            else {
                reset();
            }
        }
        else {
            // Touching anything other than the suggested cell dismisses the suggestion.
            if(lastTouchDownCell != ConfirmModel.instance().getAttachedCell()) {
                ConfirmModel.instance().removeSuggestion();
            }

            if(CallCenter.getGameActivity().movingItem) {
                ConfigManager cm = ConfigManager.instance();
                if(cm.boolValue("NEW_ITEM_MOVE_MODE")) {

                    ItemMoveViewBase dragView = (ItemMoveViewBase)cm.getValue("ItemMoveView");
                    // In the new move mode a touch away from the cell being moved returns early,
                    // skipping reset and the delayed selection.
                    if(lastTouchDownCell != dragView.cell)
                        return;

                    inputMode = InputWrapper.InputModeDragCursor;
                }
            }
            else if(gvc.mode == 10 || gvc.mode == 9) {
                if(Cursor.instance().getAttachedCell() == null || !Cursor.instance().getAttachedCell().phantom)
                {
                    Cursor.instance().doneMovingCell();
                }
            }

            reset();
        }

        if(lastTouchDownCell != null && lastTouchDownCell.isTappable()) {
            // Hands the point, possibly moved next to a wall above, to the delayed callback
            // through an instance initializer.
            CGPoint tdPoint_ = point;
            GameLoopTimerSelector timerSelector = GameLoopTimerSelector.timerSelector("GameInputHandler.touchDownDelayed(CGPoint)", new Runnable() {
                CGPoint tdPoint;

                {
                    tdPoint = tdPoint_;
                }

                public void run() {
                    touchDownDelayed(tdPoint);
                }
            }, .15, 0, true);
            GameController.instance().addGameLoopTimerSelector(timerSelector);
        }
    }


    /**
     * Runs when the touch-down timer fires; it does nothing after cancelTouch and needs both a
     * selection-manager delegate and its selection handler.
     */
    public void touchDownDelayed(CGPoint point)
    {
        if(touchCanceled) return;

        SelectionHelper selectionHelper = SelectionHelper.instance();
        if(selectionHelper.managerDelegate != null) {

            SelectionHandlerDelegate selectionHandler = selectionHelper.managerDelegate.selectionHandler();
            if(selectionHandler != null) {
                GameActivity gvc = CallCenter.getGameActivity();

                // Selects the touched cell unless the cursor is being dragged or the game is in
                // mode 9 or 10, where touching a cell instead picks it up below.
                if(lastTouchDownCell != null && inputMode != InputWrapper.InputModeDragCursor && gvc.mode != 10 && gvc.mode != 9)
                    GameController.instance().setSelectedCell(lastTouchDownCell);
                else
                    GameController.instance().setSelectedCell(null);


                // In modes 9 and 10, outside the tutorial and when not placing wall items or
                // tiles, a newly touched cell goes onto the cursor and inputMode becomes
                // drag-cursor, so the next drag moves it; in other states the cursor is emptied.
                if(lastTouchDownCell != Cursor.instance().getAttachedCell() && CallCenter.getGameActivity().movingItem == false) {
                    if((gvc.mode == 10 || gvc.mode == 9) && !TutorialParser.instance().isUserInTutorial() && !gvc.isPlacingWallItems() && !gvc.isPlacingGroundTile()) {
                        Cursor.instance().setAttachedCell(lastTouchDownCell);
                        inputMode = InputWrapper.InputModeDragCursor;
                    }
                    else
                        Cursor.instance().setAttachedCell(null);
                }
            }
        }
    }

    /**
     * True when the point lies in the outer 20% band of the screen on either axis, where edge
     * scrolling applies.
     */
    protected boolean needToScrollScreenAtPoint(CGPoint point)
    {
        int xOffset = getXScreenScrollingOffsetAtPoint(point);
        if(xOffset != 0)
            return true;
        int yOffset = getYScreenScrollingOffsetAtPoint(point);
        if(yOffset != 0)
            return true;
        return false;
    }


    /**
     * Edge-scroll step in pixels: positive in the left 20% band, negative in the right band, zero
     * in between, capped at 15 and truncated to int. With width 1000: x 199 gives 1 - (-1/0.2) =
     * 6, 6/5 = 1.2, so 1; x 100 gives 501/5, capped to 15; x 900 gives -(500/5), capped to -15.
     */
    protected int getXScreenScrollingOffsetAtPoint(CGPoint point)
    {
        int xScreenSize = ScreenMetrics.orientedWidth();
        float range = 0.2f;

        float amt1 = (point.x - (xScreenSize * (1.0f - range))) / range;
        amt1 = Math.max(amt1, 0);
        float amt2 = 1.0f - ((point.x - (xScreenSize * range)) / range);
        amt2 = Math.max(amt2, 0);

        float rval = 0;
        if(point.x <= (xScreenSize * range))
            rval = Math.min(amt2 / 5.0f, 15);
        else if(point.x >= (xScreenSize * (1.0f - range)))
            rval = Math.max(-amt1 / 5.0f, -15);
        return (int)rval;
    }

    /**
     * Same computation on the height: positive near the top edge, negative near the bottom, zero
     * in the middle 60%.
     */
    protected int getYScreenScrollingOffsetAtPoint(CGPoint point)
    {
        int screenSize = ScreenMetrics.orientedHeight();
        float range = 0.2f;

        float amt1 = (point.y - (screenSize * (1.0f - range))) / range;
        amt1 = Math.max(amt1, 0);
        float amt2 = 1.0f - ((point.y - (screenSize * range)) / range);
        amt2 = Math.max(amt2, 0);

        float rval = 0;
        if(point.y <= (screenSize * range))
            rval = Math.min(amt2 / 5.0f, 15);
        else if(point.y >= (screenSize * (1.0f - range)))
            rval = Math.max(-amt1 / 5.0f, -15);
        return (int)rval;
    }

    /**
     * Drops queued drags of both kinds while keeping every other entry in its original order, so
     * touch ups, drag ends and key events are still handled.
     */
    public void removePendingDragEvents()
    {
        Queue<InputWrapper> newQueue = new ConcurrentLinkedQueue<InputWrapper>();

        for(InputWrapper wrapper : inputQueue) {
            if(wrapper.action != InputWrapper.InputActionDraggedFromTo && wrapper.action != InputWrapper.InputActionDraggedFromToNoScroll) {
                newQueue.add(wrapper);
            }
        }

        inputQueue = newQueue;
    }

    public static CGPoint pointForGroundNextToWallAt(CGPoint point)
    {
        return new CGPoint();
    }

    /**
     * Ends a tap. Firing the named touch-down timer first lets the delayed selection happen before
     * the tap is handled. The remembered target then decides the action: a micro-tappable is
     * collected and freed, a reward is collected (stopping here if fall-through was turned off),
     * an avatar is reported, otherwise the touched cell is tapped or edited depending on the game
     * mode.
     */
    protected void touchUp(CGPoint point)
    {
        if(touchCanceled) return;

        GameActivity gvc = CallCenter.getGameActivity();
        GameController.instance().fireGameLoopTimedSelector("GameInputHandler.touchDownDelayed(CGPoint)");

        if(lastTouchDownMicroTappable != null) {
            MicroTappable.instance().collect((MicroTappableBillboardPrimitive)lastTouchDownMicroTappable);
            lastTouchDownMicroTappable.dealloc();
            lastTouchDownMicroTappable = null;
        } else {
            if(lastTouchDownReward != null) {

                // A non-zero rewardCollectionRadius collects every reward within that radius; zero
                // collects only the touched one.
                int collectionRadius = GameContext.instance().appConstants.rewardCollectionRadius;
                if(collectionRadius != 0)
                    lastTouchDownReward.collectWithinRadius(collectionRadius);
                else
                    lastTouchDownReward.collect();

                lastTouchDownReward = null;
                if(collectRewardWithFallThru == false) return;
            }
            if(lastTouchDownAvatar != null)
            {
                SelectionHelper.instance().tappedAvatar(lastTouchDownAvatar,point);
                lastTouchDownAvatar = null;
            } else {
                if(AppBase.RESTAURANT_STORY() || AppBase.NIGHTCLUB_STORY() || AppBase.FASHION_STORY())
                {
                    if (gvc.isPlacingWallItems())
                    {
                        point = WallFeatureManager.instance().pointForGroundNextToWall(point);
                    }
                }

                // In modes 9 and 10 or with the market tab visible, a tap can open the
                // rotate/store view for the touched item and put down a cursor move.
                if(gvc.mode == 10 || gvc.mode == 9 || gvc.marketTabVisible()) {
                    if(lastTouchDownCell != null) {
                        Item item = lastTouchDownCell.getItem();
                        if(item != null && (item.isRotatable() || item.isStorable()) && gvc.movingItem == false) {
                            ItemModifyView.instance().update(lastTouchDownCell);
                            ItemModifyView.instance().show();
                        }
                    }

                    // Touching away from the cursor cell ends its move (unless an item is being
                    // moved) and drops drag-cursor mode.
                    if(lastTouchDownCell != Cursor.instance().getAttachedCell()) {
                        if(gvc.movingItem == false)
                            Cursor.instance().doneMovingCell();
                        reset();
                    }

                    // Only mode 9 or the visible market tab forward the tap, and only when nothing
                    // was hit or the cursor's own cell was hit.
                    boolean cursorMode = (gvc.mode == 9 || gvc.marketTabVisible());
                    if(cursorMode && gvc.movingItem == false && ((lastTouchDownCell == null) || (lastTouchDownCell == Cursor.instance().getAttachedCell())))
                         SelectionHelper.instance().tappedCell(lastTouchDownCell,point);
                }

                else if(gvc.movingItem == false) {
                    // Outside those modes the cell is tapped once and forgotten, so a later drag
                    // end does not reuse it.
                    SelectionHelper.instance().tappedCell(lastTouchDownCell,point);
                    lastTouchDownCell = null;
                }

                Cell cell = Cursor.instance().getAttachedCell();
                if(cell != null) {
                    Item item = cell.getItem();
                    // In market tab mode, a rotatable or storable wall decoration on the cursor
                    // also gets the modify view.
                    if(gvc.marketTabMode && !gvc.isPlacingWallItems() && gvc.movingItem == false && item.isWallDecoration() && (item.isRotatable() || item.isStorable())) {
                        ItemModifyView.instance().update(cell);
                        ItemModifyView.instance().show();
                    }
                }

                // Keeps the D-pad anchor on whichever cell the tap left confirmed, on the cursor
                // or selected.
                saveStateForDPad(point);
            }
        }

    }

    /**
     * Handles one drag segment from point1 to point2. Any drag removes the pending touch-down
     * timer, so the touched cell is not selected. In InputModeNone it scrolls the scene; in
     * InputModeDragCursor it moves the cursor and, with scrollScreen set, starts edge scrolling
     * near the screen border.
     */
    protected void dragged(CGPoint point1, CGPoint point2, boolean scrollScreen)
    {
        if(touchCanceled || CallCenter.getGameActivity().shouldStopInputAfterRewards()) return;

        ConfigManager cm = ConfigManager.instance();
        if(cm.boolValue("NEW_ITEM_MOVE_MODE")) {
            ItemMoveViewBase dragView = (ItemMoveViewBase)cm.getValue("ItemMoveView");
            if(dragView != null) {
                if(dragView.showing()) {
                    dragView.refresh();
                }
                else if(inputMode == InputWrapper.InputModeDragCursor && Cursor.instance().getAttachedCell() != null) {
                    dragView.update(Cursor.instance().getAttachedCell());
                    dragView.show();
                    dragView.refresh();
                    CallCenter.getGameActivity().setMovingItem(true);
                }
            }
        }

        GameController gc = GameController.instance();

        gc.removeGameLoopTimerSelector("GameInputHandler.touchDownDelayed(CGPoint)");
        gc.setSelectedCell(null);
        ConfirmModel.instance().removeSuggestion();


        if(inputMode == InputWrapper.InputModeNone) {

            if(CallCenter.getGameActivity().movingItem == false)
                Cursor.instance().setAttachedCell(null);

            // Copies the points because the scroll runs later on the GL thread.
            AppBase.runOnGLThread(new Runnable() {
                CGPoint fromPoint_;
                CGPoint toPoint_;

                {
                    fromPoint_ = new CGPoint(point1);
                    toPoint_ = new CGPoint(point2);
                }

                public void run() {
                    DriveEngine.currentScene.scrollFromScreenPoint(fromPoint_,toPoint_);
                }

            });
        }

        else if(inputMode == InputWrapper.InputModeDragCursor) {
            Cursor.instance().moveCursorTo(point2);

            ConfirmModel.instance().removeSuggestion();

            // The scrolling timer is named so that dragEnd and D-pad moves can remove it; it
            // captures the drag's start point.
            if(scrollScreen && needToScrollScreenAtPoint(point2)) {
                GameLoopTimerSelector scrollingSpriteSelector = GameLoopTimerSelector.timerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)",
                        new Runnable() {

                            float x;
                            float y;

                            {
                                x = point1.x;
                                y = point1.y;
                        }

                        public void run() {
                            scrollingSpriteFrom(x,y,true);
                        }
                }, 0, 0, true);
                gc.addGameLoopTimerSelector(scrollingSpriteSelector);
            }
        }
    }


    /**
     * Ends a drag. Edge scrolling is stopped first; then, unless an item is being moved, a real
     * attached cell is put down, or a phantom or absent one is reported as a tap when the cursor
     * is valid where it stands. The mode always returns to none afterwards.
     */
    protected void dragEnd(CGPoint point)
    {
        if(touchCanceled || CallCenter.getGameActivity().shouldStopInputAfterRewards()) return;

        ConfigManager cm = ConfigManager.instance();
        if(cm.boolValue("NEW_ITEM_MOVE_MODE")) {
            ItemMoveViewBase dragView = (ItemMoveViewBase)cm.getValue("ItemMoveView");
            if(dragView.showing())
                dragView.refresh();
        }

        GameController.instance().removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");
        if(CallCenter.getGameActivity().movingItem == false) {
            if(Cursor.instance().getAttachedCell() != null && Cursor.instance().getAttachedCell().phantom == false)
                Cursor.instance().doneMovingCell();
            else if(inputMode == InputWrapper.InputModeDragCursor && Cursor.instance().cursorValidAtCurrentPoint()) {
                SelectionHelper.instance().tappedCell(Cursor.instance().getAttachedCell(),point);
                lastTouchDownCell = null;
            }
        }

        reset();
        saveStateForDPad(point);
    }

    /**
     * Forgets the touch-down targets and blocks the rest of the gesture until the next touchDown.
     */
    public void cancelTouch() {
        lastTouchDownCell = null;
        lastTouchDownReward = null;
        lastTouchDownAvatar = null;
        reset();
        touchCanceled = true;
    }

    /**
     * Scrolls the scene by the edge offsets computed at (x, y), e.g. x 100 on a 1000-wide screen
     * scrolls from (100, y) to (115, y); with moveCursor the cursor follows to that shifted point.
     */
    public void scrollingSpriteFrom(float x, float y, boolean moveCursor)
    {
        final CGPoint lastPoint = new CGPoint(x,y);
        final int xOffset = getXScreenScrollingOffsetAtPoint(lastPoint);
        final int yOffset = getYScreenScrollingOffsetAtPoint(lastPoint);


        AppBase.runOnGLThread(new Runnable() {
            CGPoint lastPoint_;
            int xOffset_;
            int yOffset_;

            {
                lastPoint_ = new CGPoint(lastPoint);
                xOffset_ = xOffset;
                yOffset_ = yOffset;
            }

            public void run() {
                DriveEngine.currentScene.scrollFromScreenPoint(lastPoint_, new CGPoint(lastPoint_.x + xOffset_, lastPoint_.y + yOffset_));
            }

        });

        if(moveCursor) {
            Cursor.instance().moveCursorTo(new CGPoint(lastPoint.x + xOffset,lastPoint.y + yOffset));
        }
    }


    /**
     * Board units per D-pad press; protected so a subclass can use a different step.
     */
    protected float getDPadStep() {
    	return 1.0f;
    }
    
    /**
     * Direction as {x, z} on the board: right is +x, down is +z; any other key gives {0, 0}.
     */
    private static int[] getDPadDirection(int keyCode) {
    	switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT: return new int[]{1, 0};
			case KeyEvent.KEYCODE_DPAD_LEFT: return new int[]{-1, 0};
			case KeyEvent.KEYCODE_DPAD_DOWN: return new int[]{0, 1};
			case KeyEvent.KEYCODE_DPAD_UP: return new int[]{0, -1};
			default: return new int[]{0, 0};
    	}
    }
    
    /**
     * Anchor priority is the confirm cell, then the cursor's cell, then the selected cell; if none
     * exists the previous anchor stays.
     */
    protected void saveStateForDPad(CGPoint point)
    {
        Cell cell = null;
        if(ConfirmModel.instance().getAttachedCell() != null)
            cell = ConfirmModel.instance().getAttachedCell();
        else if(Cursor.instance().getAttachedCell() != null)
            cell = Cursor.instance().getAttachedCell();
        else if(GameController.instance().selectedCell != null)
            cell = GameController.instance().selectedCell;

        if(cell != null)
            lastTouchUpPoint = cell.getCenter();
    }
    
    /**
     * Puts the D-pad anchor back to a fixed board position, so the next center press starts from
     * there.
     */
    public void resetStateForDPad()
    {
        lastTouchUpPoint = Vertex.make(0.1f, 0, 0.1f);
    }
    
    /**
     * Claims key releases only: D-pad directions and center always, Back only when a cursor,
     * confirm or selected cell exists, so Back otherwise falls through to the caller; any other
     * key or a key press returns false.
     */
    public boolean canConsume(KeyEvent event) {
        
        boolean consume = false;
        
        if(event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                consume = true;
                break;

                case KeyEvent.KEYCODE_BACK: {
                    Cell cursorCell = Cursor.instance().getAttachedCell();
                    Cell confirmCell = ConfirmModel.instance().getAttachedCell();
                    Cell selectedCell = GameController.instance().selectedCell;
                    consume = cursorCell != null || confirmCell != null || selectedCell != null;
                }
                break;
            }
        }
        
        return consume;
    }
    
    /**
     * Finds the cell next to the given one in the key's direction. First it probes along a line
     * starting half a step past the cell's edge, each probe testing a quarter step to either side
     * of the centre line. Example: a cell at (3, 5), 2 by 1 units, pressing right probes (5.5,
     * 5.75) then (5.5, 5.25), then x 6.5 and onward until the point leaves the board.
     */
    protected Cell findNextDPadCell(int keyCode, Cell cell) {
        
        int[] dpadDirection = getDPadDirection(keyCode);
        final float step = getDPadStep();
        float vx = dpadDirection[0] * step;
        float vz = dpadDirection[1] * step;
        
        Vertex point = cell.getPoint();
        // Item sizes use the same 120 divisor that handleKeyEvent applies to the board size.
        float cellWidth = cell.getItem().width / 120.0f;
        float cellHeight = cell.getItem().height / 120.0f;
        RectF cellFrame = new RectF(point.x, point.z, point.x + cellWidth, point.z + cellHeight);
        
        Vertex tmp = Vertex.make();
        
        if(vx > 0) {
            tmp.x = cellFrame.right + (vx / 2);
        }
        else if(vx < 0) {
            tmp.x = cellFrame.left + (vx / 2);
        }
        else {
            tmp.x = (cellFrame.left + cellFrame.right) / 2;
        }
            
        if(vz > 0) {
            tmp.z = cellFrame.bottom + (vz / 2);
        }
        else if(vz < 0) {
            tmp.z = cellFrame.top + (vz / 2);
        }
        else {
            tmp.z = (cellFrame.top + cellFrame.bottom) / 2;
        }

        Board board = Board.currentBoard();        
        while(board.isOnBoard(tmp)) {
            Cell nextCell = null;
            
            if(vx < 0) {
                nextCell = board.getCell(Vertex.make(tmp.x, 0, tmp.z - (step / 4)));
                if(nextCell == null) {
                    nextCell = board.getCell(Vertex.make(tmp.x, 0, tmp.z + (step / 4)));
                }
            }
            else if(vx > 0) {
                nextCell = board.getCell(Vertex.make(tmp.x, 0, tmp.z + (step / 4)));
                if(nextCell == null) {
                    nextCell = board.getCell(Vertex.make(tmp.x, 0, tmp.z - (step / 4)));
                }
            }

            // Horizontal and vertical probes exclusive in practice, since a D-pad direction has
            // only one non-zero component.
            if(vz < 0) {
                nextCell = board.getCell(Vertex.make(tmp.x + (step / 4), 0, tmp.z));
                if(nextCell == null) {
                    nextCell = board.getCell(Vertex.make(tmp.x - (step / 4), 0, tmp.z));
                }
            }
            else if(vz > 0) {
                nextCell = board.getCell(Vertex.make(tmp.x - (step / 4), 0, tmp.z));
                if(nextCell == null) {
                    nextCell = board.getCell(Vertex.make(tmp.x + (step / 4), 0, tmp.z));
                }
            }
            
            if(nextCell != null) {
                return nextCell;
            }
            
            tmp.x += vx;
            tmp.z += vz;
        }

        // No cell found along the line: fall back to the nearest non-virtual cell in the direction of travel
        float leastDist = Float.MAX_VALUE;
        float leastDistInDir = Float.MAX_VALUE;
        Cell nextCell = null;
        Vertex centerPoint = Vertex.make((cellFrame.left + cellFrame.right) / 2, 0, (cellFrame.top + cellFrame.bottom) / 2);
        
        for(Cell cell2 : board.getCells()) {
            if(cell2.getItem().isVirtual()) {
                continue;
            }

            Vertex point2 = cell2.getCenter();
            
            float dist = Math.abs(point2.x - centerPoint.x);
            float dist2 = Math.abs(point2.z - centerPoint.z);
            
            float combinedDist = dist + dist2;

            // A cell centred exactly on the start, normally the start cell itself, is never
            // chosen.
            if(combinedDist == 0) {
                continue;
            }
                     
            if(dist <= leastDistInDir && combinedDist < leastDist) {
                if((vx > 0 && point2.x > centerPoint.x) || (vx < 0 && point2.x < centerPoint.x)) {
                    leastDistInDir = dist;
                    leastDist = combinedDist;
                    nextCell = cell2;
                    continue;
                }
            }

            if(dist2 <= leastDistInDir && combinedDist < leastDist) {
                if((vz > 0 && point2.z > centerPoint.z) || (vz < 0 && point2.z < centerPoint.z)) {
                    leastDistInDir = dist2;
                    leastDist = combinedDist;
                    nextCell = cell2;
                    continue;
                }
            }
        }
        
        return nextCell;
    }

    /**
     * Nearest non-virtual cell by x+z distance between centres; ties keep the earlier cell, and a
     * board with no non-virtual cells gives null.
     */
    protected Cell findClosestCell(Vertex point) {
        float leastDist = Float.MAX_VALUE;
        Cell foundCell = null;
        
        for(Cell cell : Board.currentBoard().getCells()) {
            if(cell.getItem().isVirtual()) {
                continue;
            }

            Vertex point2 = cell.getCenter();
            float dist = Math.abs(point2.x - point.x);
            float dist2 = Math.abs(point2.z - point.z);
            float combinedDist = dist + dist2;
            if(combinedDist < leastDist) {
            	leastDist = combinedDist;
            	foundCell = cell;
            }
        }
    
        return foundCell;
    }
    
    /**
     * D-pad navigation expressed as synthetic touches. Center finishes a cursor move, taps the
     * confirm cell, or taps near the remembered anchor. A direction key moves the cursor by one
     * step when a cell is attached, otherwise moves the selection to the neighbouring cell. Each
     * tap is a touchDown with an explicit cell plus a touchUp, so hit priorities on screen do not
     * apply.
     */
    protected void handleDPadEvent(KeyEvent event)
    {
    	int mode = CallCenter.getGameActivity().mode;
    	Cell cursorCell = Cursor.instance().getAttachedCell();
    	Cell confirmCell = ConfirmModel.instance().getAttachedCell();
        Cell selectedCell = GameController.instance().selectedCell;

    	if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if(cursorCell != null && Cursor.instance().currentlyMoving) {
                Cursor.instance().doneMovingCell();
            } else if(confirmCell != null) {
                CGPoint touchPoint = DriveEngine.currentScene.screenCoordinatesForVertex(confirmCell.getCenter());
                touchDown(confirmCell, touchPoint);
                touchUp(touchPoint);
            } else if(!GameContext.instance().isCurrentBoardForeign() && AppBase.FARM_STORY()) {
                CGPoint touchPoint = DriveEngine.currentScene.screenCoordinatesForVertex(lastTouchUpPoint);
                touchDown(touchPoint);
                touchUp(touchPoint);
            } else {
                Cell cell = findClosestCell(lastTouchUpPoint);
                if(cell != null) {
                    CGPoint touchPoint = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getCenter());

                    // Scrolls first when the target lies in the edge band, so the cell stays
                    // reachable on screen.
                    if(needToScrollScreenAtPoint(touchPoint)) {
                        scrollingSpriteFrom(touchPoint.x, touchPoint.y, false);
                    }

                    touchDown(cell, touchPoint);
                    touchUp(touchPoint);
                }
            }
        }
        
        else if(cursorCell != null) {
            GameController gc = GameController.instance();
            // Cancels the delayed selection and edge scrolling left over from earlier touch input
            // before moving.
            gc.removeGameLoopTimerSelector("GameInputHandler.touchDownDelayed(CGPoint)");
            gc.removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");

            gc.setSelectedCell(null);
            ConfirmModel.instance().removeSuggestion();

            Vertex point = cursorCell.getPoint();
            int[] dpadDirection = getDPadDirection(event.getKeyCode());
            point.x += dpadDirection[0] * getDPadStep();
            point.z += dpadDirection[1] * getDPadStep();
            CGPoint touchPoint = DriveEngine.currentScene.screenCoordinatesForVertex(point);
            Cursor.instance().moveCursorTo(touchPoint);
            if(needToScrollScreenAtPoint(touchPoint)) {
                scrollingSpriteFrom(touchPoint.x, touchPoint.y, false);
            }

            // Outside mode 10 the step is finished like a released drag; in mode 10 the cursor
            // stays in motion.
            if(mode != 10) {
                inputMode = InputWrapper.InputModeDragCursor;
                dragEnd(touchPoint);
            }
        }

        else if(selectedCell != null) {
            Cell nextCell = findNextDPadCell(event.getKeyCode(), selectedCell);
            if(nextCell != null) {
                ConfirmModel.instance().removeSuggestion();

                CGPoint touchPoint = DriveEngine.currentScene.screenCoordinatesForVertex(nextCell.getCenter());
                if(needToScrollScreenAtPoint(touchPoint)) {
                    scrollingSpriteFrom(touchPoint.x, touchPoint.y, false);
                }

                touchDown(nextCell, touchPoint);
                touchUp(touchPoint);
            }
        }

        else if(!GameContext.instance().isCurrentBoardForeign() && AppBase.FARM_STORY()) {
            CGPoint touchPoint = DriveEngine.currentScene.screenCoordinatesForVertex(lastTouchUpPoint);
            touchDown(touchPoint);
            touchUp(touchPoint);
        } else {
            Cell cell = findClosestCell(lastTouchUpPoint);
            if(cell != null) {
                CGPoint touchPoint = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getCenter());

                if(needToScrollScreenAtPoint(touchPoint)) {
                    scrollingSpriteFrom(touchPoint.x, touchPoint.y, false);
                }

                touchDown(cell, touchPoint);
                touchUp(touchPoint);
            }
        }
    }
    
    /**
     * Keys reach here from the queue whatever their action; only D-pad and Back keys do anything.
     */
    protected void handleKeyEvent(KeyEvent event) {
        
        int keyCode = event.getKeyCode();
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            handleDPadEvent(event);
            break;

            case KeyEvent.KEYCODE_BACK: {
                Board board = Board.currentBoard();
                float width = board.width / 120.0f;
                float height = board.height / 120.0f;
                // Back taps the board position one unit past its far corner, after the same 120
                // division used for cell sizes.
                CGPoint touchPoint = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(width + 1, 0, 1 + height));
                touchDown(touchPoint);
                touchUp(touchPoint);

                int mode = CallCenter.getGameActivity().mode;
                // In mode 0, Back also empties the cursor when no confirm cell is pending and
                // clears the selection.
                if(mode == 0) {
                    
                    Cell cursorCell = Cursor.instance().getAttachedCell();
                    Cell confirmCell = ConfirmModel.instance().getAttachedCell();

                    if(cursorCell != null && confirmCell == null) {
                        Cursor.instance().setAttachedCell(null);
                    }

                    GameController.instance().setSelectedCell(null);
                }
            }
            break;
        }
    }
}
