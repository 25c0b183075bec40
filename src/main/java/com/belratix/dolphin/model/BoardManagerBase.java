/*
 * Applies player actions to the current game board: placing, updating, moving, selling, storing
 * and unstoring cells, harvesting, watering and fertilizing them, running factory contracts,
 * building constructables, and buying or fertilizing land expansions. Action methods such as
 * addCell, updateCell, moveCell and harvestCell first run their matching can... check. On success
 * they record a ChangeEvent through GameContext.addChangeEvent, then change the Cell, the Board
 * and the shared UserInfo balances, and report to QuestManager and UserAchievement. Cash,
 * experience and karma are queued on InteractiveReward, and this object registers itself as that
 * singleton's delegate so rewardCollected credits them to UserInfo. Placement works on grid points
 * that are scaled by 120 into board units and is limited by a tutorial-restricted area and by
 * completed expansions.
 */
package com.belratix.dolphin.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.util.Log;
import android.widget.Toast;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemMasteryDialogView;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.utilities.DialogManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BoardManagerBase implements InteractiveReward.Delegate {

    /**
     * Result codes returned by fertilizeAll, gather and the two gatherAll methods; success is 1,
     * and the failure kinds are 0, 2 and 3, so callers must compare against the named constants
     * rather than assume an order.
     */
    public static final int BoardManagerResultFailed = 0;
    public static final int BoardManagerResultInsufficientFavor = 2;
    public static final int BoardManagerResultNoTarget = 3;
    public static final int BoardManagerResultSuccess = 1;
    /**
     * Caps how many floating gain labels gather shows at once: labels are drawn only for every Nth
     * cell, where N is the number of gatherable cells divided by this value, with N at least 1.
     */
    protected static final int MAX_ANIMATED_LABELS_TO_SHOW = 10;

    /**
     * Registers this instance as the single InteractiveReward delegate, so collected rewards are
     * credited through rewardCollected; a later instance would replace this one as the delegate.
     */
    protected BoardManagerBase() {
        InteractiveReward.instance().delegate = this;
    }

    /**
     * Before the cell leaves the board, the cursor, the confirm model and the game controller are
     * each cleared if they hold this exact cell (identity comparison), so no UI holder keeps
     * acting on a removed cell; the cell is then flagged as removed.
     */
    protected void removeCellFromBoard(Cell cell) {
        if (Cursor.instance().getAttachedCell() == cell) {
            Cursor.instance().setAttachedCell(null);
        }

        if (ConfirmModel.instance().getAttachedCell() == cell) {
            ConfirmModel.instance().setAttachedCell(null);
        }

        if (GameController.instance().selectedCell == cell) {
            GameController.instance().setSelectedCell(null);
        }

        GameContext.instance().board.removeCell(cell);
        cell.setRemoved(true);
    }

    /**
     * Width of the area the player may build on. On the player's own board during the tutorial it
     * is capped by level: level 1 gives 240 and level 2 gives 360, which are two and three
     * 120-unit tiles. Example: level 1 on a 960-wide board returns 240. Other levels, foreign
     * boards or no tutorial return the full board width, and 0 when there is no current board.
     */
    public int allowedWidth() {

        int allowedBBWidth = 0;
        int restrictedWidth = 0;
        GameContext context = GameContext.instance();

        // The restriction applies only on the player's own board; visiting a foreign board during
        // the tutorial shows it in full.
        if (TutorialParser.instance().isUserInTutorial() && context.isCurrentBoardForeign() == false) {
            restrictedWidth = 0;
            int numberOfUnlockedBlocks = 0;

            // A missing userInfo leaves the level at 0, which matches neither case and so imposes
            // no restriction.
            if (context.userInfo != null)
                numberOfUnlockedBlocks = context.userInfo.getLevel();
            if (numberOfUnlockedBlocks == 1)
                restrictedWidth = 240;
            else if (numberOfUnlockedBlocks == 2)
                restrictedWidth = 360;
        }

        int boardWidth = 0;
        Board board = Board.currentBoard();
        if (board != null) {
            boardWidth = board.width;
        }

        // The cap only applies when it is smaller than the board; a board already narrower than
        // the cap keeps its own width.
        if (restrictedWidth > 0 && boardWidth > restrictedWidth) {
            allowedBBWidth = restrictedWidth;
        } else {
            allowedBBWidth = boardWidth;
        }

        return allowedBBWidth;

    }

    /**
     * Same rule as allowedWidth applied to the board height: level 1 caps it at 240 and level 2 at
     * 360 during the tutorial on the player's own board, otherwise the board height, or 0 with no
     * current board.
     */
    public int allowedHeight() {
        int allowedBBHeight = 0;
        int restrictedHeight = 0;
        GameContext context = GameContext.instance();

        if (TutorialParser.instance().isUserInTutorial() && context.isCurrentBoardForeign() == false) {
            restrictedHeight = 0;
            if (context.userInfo.getLevel() == 1)
                restrictedHeight = 240;
            else if (context.userInfo.getLevel() == 2)
                restrictedHeight = 360;
        }

        int boardHeight = 0;
        Board board = Board.currentBoard();
        if (board != null) {
            boardHeight = board.height;
        }
        if (restrictedHeight > 0 && boardHeight > restrictedHeight) {
            allowedBBHeight = restrictedHeight;
        } else {
            allowedBBHeight = boardHeight;
        }
        return allowedBBHeight;
    }

    /**
     * Tests whether an item placed at a grid point lies in the buildable area. The item rectangle
     * starts at the point scaled by 120 and uses the item's width and height in board units.
     * Example: point x 1 with a 120-wide item covers 120 to 240, which fits a level-1 tutorial
     * width of 240.
     */
    public boolean insideAllowedBoardWithItem(Item item, Vertex point) {
        Rect itemRC = new Rect(point.x * 120.0F, point.z * 120.0F,
                item.width, item.height);
        int allowedWidth = allowedWidth();
        int allowedHeight = allowedHeight();
        // When no tutorial cap is in force the board's own placement test decides, which can take
        // expansions into account; otherwise the whole item must sit inside the capped rectangle
        // anchored at the origin.
        if (allowedWidth >= Board.currentBoard().width && allowedHeight >= Board.currentBoard().height) {
            return Board.currentBoard().isOnBoard(point, item);
        } else {
            return Board.rectContainsRect(new Rect(0, 0, allowedWidth, allowedHeight), itemRC);
        }
    }

    /**
     * Tests only the scaled point, not an item footprint. A point outside the allowed rectangle
     * still counts as inside when block expansion is enabled, no tutorial cap is active, and the
     * point lies in a completed expansion the player owns on the current board.
     */
    public boolean insideAllowedBoard(Vertex point) {
        Vertex endPoint = Vertex.make(point.x * 120.0F, 0, point.z * 120.0F);
        int allowedWidth = allowedWidth();
        int allowedHeight = allowedHeight();
        boolean inside = Board.rectContainsPoint(new Rect(0, 0, allowedWidth, allowedHeight), endPoint);
        if (inside == false) {
            if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) {
                if (allowedWidth >= Board.currentBoard().width && allowedHeight >= Board.currentBoard().height) {
                    // Walks the global expansion catalogue and looks up the player's record for
                    // each; expansions not owned or still under way are skipped.
                    for (String key : GameContext.instance().expansions.keySet()) {
                        Expansion e = (Expansion) GameContext.instance().expansions.get(key);
                        UserExpansion ue = Board.currentBoard().userExpansion(e.id);
                        if (ue != null && ue.isComplete() && Board.rectContainsPoint(ue.expansion().rect(), endPoint)) {
                            inside = true;
                            break;
                        }
                    }
                }
            }
        }
        return inside;
    }

    /**
     * Rectangle used to bound placement or view: the board's own bounding box when uncapped,
     * otherwise a capped rectangle from the origin. With no current board both allowed sizes are
     * 0, giving an empty rectangle.
     */
    public Rect allowedBoundingBox() {
        Rect board1Rect = null;
        int allowedWidth = allowedWidth();
        int allowedHeight = allowedHeight();
        Board b = Board.currentBoard();
        if (b == null) {
            board1Rect = new Rect(0, 0, allowedWidth, allowedHeight);
        } else {
            if (allowedWidth >= b.width && allowedHeight >= b.height) {
                board1Rect = b.boundingBox();
            } else {
                board1Rect = new Rect(0, 0, allowedWidth, allowedHeight);
            }
        }
        return board1Rect;
    }

    /**
     * Smallest rectangle that covers the board and all of its user expansions, complete or not,
     * found by widening a min/max box. Example: a 960 by 960 board with an expansion at x -240 of
     * width 240 gives minX -240 and a width of 1200.
     */
    public Rect expansionBoundingBox() {
        Board b = Board.currentBoard();
        int minX = 0;
        int minZ = 0;
        int maxX = b.width;
        int maxZ = b.height;
        // Without block expansion, or when the board has no expansion map, the result is just the
        // board rectangle.
        if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION") && b.userExpansions != null) {
            for (String key : b.userExpansions.keySet()) {
                UserExpansion ue = (UserExpansion) b.userExpansions.get(key);
                Expansion e = ue.expansion();
                minX = Math.min(minX, e.x);
                minZ = Math.min(minZ, e.z);
                maxX = Math.max(e.x + e.width, maxX);
                maxZ = Math.max(e.z + e.height, maxZ);
            }

            // On the home board, while no construction is being shown, the next purchasable
            // expansion is included too so its area stays in bounds.
            if (GameContext.instance().isCurrentBoardHome() && !OnBoardBlockExpansion.instance().shouldShowConstruction()) {
                Expansion nextExpansion = b.nextExpansion();
                if (nextExpansion != null) {
                    minX = Math.min(minX, nextExpansion.x);
                    minZ = Math.min(minZ, nextExpansion.z);
                    maxX = Math.max(nextExpansion.x + nextExpansion.width, maxX);
                    maxZ = Math.max(nextExpansion.z + nextExpansion.height, maxZ);
                }
            }
        }
        // Width and height are the spans of the box, so a negative minX widens the result rather
        // than shifting it.
        Rect expansionRect = new Rect(minX, minZ, maxX - minX, maxZ - minZ);
        return expansionRect;
    }

    /**
     * Like insideAllowedBoard but against the full board size, ignoring the tutorial cap, and it
     * walks the board's own expansion map; a point outside the board is false when that map is
     * null.
     */
    public boolean insideCurrentBoard(Vertex point) {
        Vertex cgPoint = Vertex.make(point.x * 120.0F, 0, point.z * 120.0F);
        boolean inside = Board.rectContainsPoint(new Rect(0, 0, Board.currentBoard().width, Board.currentBoard().height), cgPoint);
        if (inside == false) {
            if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) {
                if (Board.currentBoard().userExpansions == null)
                    return false;

                for (String key : Board.currentBoard().userExpansions.keySet()) {
                    UserExpansion ue = (UserExpansion) Board.currentBoard().userExpansions.get(key);
                    if (ue != null && ue.isComplete() && Board.rectContainsPoint(ue.expansion().rect(), cgPoint)) {
                        inside = true;
                        break;
                    }
                }
            }
        }
        return inside;
    }

    /**
     * The body of rect2 is found by trimming its long axis at both ends by the length of its short
     * side. Example: a 360 by 120 rectangle keeps only its middle 120 along x.
     */
    protected boolean rectIntersectsRect2Body(RectF rect1, RectF rect2) {
        // this function will check whether rect1 intersects rect2's body (blanks excluded).
        int dx = 0;
        int dz = 0;
        // dx is used for a wider-than-tall rectangle and dz otherwise, so only one axis is ever
        // trimmed.
        if (rect2.width() > rect2.height()) {
            dx = (int) rect2.height();
        } else {
            dz = (int) rect2.width();
        }

        int x = (int) rect2.left + dx;
        int z = (int) rect2.top + dz;
        return rect1.intersects(x, z, x + rect2.width() - 2 * dx, z + rect2.height() - 2 * dz);
    }

    /**
     * Always refuses here, whatever the point, item or wall type.
     */
    public boolean canPlaceOnWall(Vertex point, int itemId, int wallType) {
        return false;
    }

    /**
     * Tests whether newItem placed at a grid point would overlap an existing cell. Cell
     * coordinates are already in board units, while the point is scaled by 120. RectF.intersects
     * is strict, so rectangles that only share an edge do not overlap. Example: a 120-wide cell at
     * x 0 and a new item at point x 1 (120) touch but do not intersect.
     */
    public boolean intersectsAtPoint(Cell cell, Vertex point, Item newItem) {
        Item item = cell.getItem();
        int newItemX = (int) (point.x * 120.0F);
        int newItemZ = (int) (point.z * 120.0F);

        // compute existing cell's rect
        RectF rect1 = new RectF(cell.x, cell.z, cell.x + item.width, cell.z + item.height);
        // compute new cell's rect if located at point
        RectF rect2 = new RectF(newItemX, newItemZ, newItemX + newItem.width, newItemZ + newItem.height);
        // if rects first intersect, and new item really occupies body, that is, is not just
        // touching edges of existing cell's blank areas, then we say it intersects
        if (RectF.intersects(rect1, rect2)
                && (newItem.isFence() == false || item.isFence() == false
                        || rectIntersectsRect2Body(rect1, rect2) || rectIntersectsRect2Body(rect2, rect1))) {
            // Any overlap counts unless both items are fences; two fences overlap only when one
            // reaches the other's trimmed body, so fences may share their end squares.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the new item could be added at the specified point to current board. WARNING: this routine checks if we can place a new cell at the specified point, not
     * any intersecting point! We check all the cells. The replaceCell parameter can be used to check if the replace cell is intersecting the new item if we were to place it at
     * the specified point.
     * 
     * @param point the point where to place the new item
     * @param newItemId the item ID of the new item we want to place
     * @param replaceCell the instance of the old cell we want to replace
     * @return true if we can place the new item at the specified point.
     */
    public boolean canOccupyCell(Vertex point, int newItemId, Cell replaceCell) {
        // Only geometry and item existence are checked here, not money or limits. An item that has
        // a required item can be placed only as a replacement, so it fails whenever replaceCell is
        // null.
        Item item = Item.loadById(newItemId);
        if (item == null || ((replaceCell == null) && item.requirementItemId != 0)) {
            return false;
        }

        // Virtual items skip the board-bounds test but are still tested against every cell below.
        if (item.isVirtual() == false && Board.currentBoard().isOnBoard(point, item) == false) {
            return false;
        }

        List<Cell> cells = Board.currentBoard().getCells();
        for (Cell s : cells) {
            // The replaced cell is ignored so an item can overlap the footprint it is about to
            // take over; with a null replaceCell nothing is skipped.
            if (s.equals(replaceCell)) {
                continue;
            }

            // now check if new rect would intersect anything in the current board
            if (intersectsAtPoint(s, point, item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the tutorial allows preparing the cell and the cell is still in preparation.
     * 
     * @param cell the cell to prepare
     * @return true if the cell can be prepared
     */
    public boolean canPrepareCell(Cell cell) {
        // Tutorial rules can block preparation even when the cell itself is in preparation.
        if (!TutorialParser.instance().prepareAllowedForCell(cell))
            return false;
        return cell.isInPreparation();
    }

    /**
     * Advances a cell one preparation stage. It records the event, moves the cell's state on by
     * one, and grants experience. When the stages run out it either starts construction or starts
     * the cell maturing. Mastery is gained on every successful step. It returns false without
     * changes when canPrepareCell refuses.
     */
    public boolean prepareCell(Cell cell) {
        if (canPrepareCell(cell)) {
            GameContext context = GameContext.instance();

            ChangeEvent.PrepareCell e = new ChangeEvent.PrepareCell();
            e.time = context.now();
            e.x = cell.x;
            e.z = cell.z;
            e.itemId = cell.itemId;
            context.addChangeEvent(e);

            // The state counts completed stages; currentPreparationStage reads it below to tell
            // whether any stage remains.
            cell.setState(cell.getState() + 1);

            UserInfo userInfo = context.userInfo;

            // A negative stage means the last stage was just done, so the cell leaves preparation
            // and its state returns to 0.
            if (cell.currentPreparationStage() < 0) // end of prep stages
            {
                cell.flags &= ~0x200; // Cell is not being prepared anymore

                cell.setState(0); // Reset state.
                // A constructable sets the bit that buildConstructable later clears and asks the
                // game activity to show construction actions; the finish experience is then given
                // by buildConstructable instead.
                if (cell.getItem().isConstructable()) {
                    cell.flags |= 0x100;
                    GameActivity gvc = CallCenter.getGameActivity();
                    gvc.showConstructableActionsIfNeeded(cell);
                } else {
                    // Setting the start time here begins maturing, and the item's finish
                    // experience is queued as one reward per entry of netFinishExperience.
                    cell.setStartTime(context.now());

                    List<Integer> gains = cell.getItem().netFinishExperience();
                    for (int reward : gains) {
                        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, reward, cell);
                    }
                }
            } else
            // just a multi phase process
            {
                // Intermediate stages each give the item's preparation experience.
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, cell.getItem().preparationExperience(), cell);
            }

            UserInfo.GainMasteryResult result = userInfo.gainMastery(cell.itemId, context.appConstants.masteryPointsForPlantingItem);
            BoardManagerBase.showItemMasteryRankedUpDialog(result);

            cell.refreshView();
            return true;
        } else
            return false;
    }

    /**
     * Returns true if the cell can be updated.
     * 
     * @param cell the instance of the old cell we want to update
     * @param newItemId the new item replacing the old item
     * @return true if the current cell can be updated with @newItemId
     */
    public boolean canUpdateCell(Cell cell, int newItemId) {
        // Refuses a null cell, an update to the same item, or a transition the cell does not
        // allow, then applies every placement, cost and limit check of canAddCell with the cell
        // itself ignored for overlap.
        if (cell == null || cell.itemId == newItemId || cell.canTransitionToItemId(newItemId) == false) {
            return false;
        }

        if (this.canAddCell(cell.getPoint(), newItemId, cell) == false) {
            return false;
        }

        return true;
    }

    /**
     * Actually update an old cell to a new cell
     * 
     * @param cell the instance of the old cell we want to replace
     * @param newItemId the item id where the old cell will be replaced with
     * @return true if we could update a cell
     */
    public boolean updateCell(Cell cell, int newItemId) {
        // Turns a cell into another item in place: it charges the new item's cost and favor,
        // resets the cell's timers and flags, and reports the change to rewards, mastery, quests
        // and achievements. The time is read once so the event and the new start time agree.
        int now = GameContext.instance().now();
        if (canUpdateCell(cell, newItemId)) {

            Item item = Item.loadById(newItemId);
            if (item == null) {
                return false;
            }

            // Cached quantity changes are flushed first when the cost exceeds the cash left after
            // the cached delta, so the charge below applies to the settled balance.
            flushCachedQuantityChangesIfNecessary(item.cost);

            ChangeEvent.UpdateCell e = new ChangeEvent.UpdateCell();
            e.time = now;
            e.x = cell.x;
            e.z = cell.z;
            // The event carries both the old and the new item id, so it must be built before
            // setItemId replaces the old one.
            e.itemId = cell.itemId;
            e.newItemId = newItemId;
            GameContext.instance().addChangeEvent(e);

            cell.setItemId(newItemId);
            // Items with no maturity get start time 0; others start maturing now.
            if (item.maturity == 0) {
                cell.startTime = 0;
            } else {
                cell.startTime = now;
            }

            // All flags are cleared, which drops watering, fertilizing and preparation state from
            // the old item.
            cell.flags = 0;

            // If storage lacks parts for the new item the cell is marked with the same bit addCell
            // uses for constructables.
            if (BoardManager.instance().missingParts(newItemId).isEmpty() == false) {
                cell.flags |= 0x100;
            }

            UserInfo userInfo = GameContext.instance().userInfo;
            userInfo.cash -= item.cost;
            userInfo.favorAmount -= item.favorCost;

            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, item.experience, cell);
            UserInfo.GainMasteryResult result = userInfo.gainMastery(newItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
            BoardManagerBase.showItemMasteryRankedUpDialog(result);

            // Crops count as starting a contract for quests; other items count as gained and
            // placed.
            if (item.isCrop()) {
                QuestManager.instance().startContract(item);
            } else {
                QuestManager.instance().gainItem(item, 1);
                QuestManager.instance().placeItem(item);
            }

            QuestManager.instance().spendCash((int) item.cost, item);
            userInfo.totalSpentCash += (int) item.cost;
            userInfo.totalSpentFavorPoints += item.favorCost;
            UserAchievement.increaseRankIfNeeded(70, true, true);
            UserAchievement.increaseRankIfNeeded(60, true, true);
            UserAchievement.increaseItemCountRankIfNeeded(true, true);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the new item could be added at the specified point to current board. WARNING: this routine checks if we can place a new cell at the specified point, not
     * any intersecting point! We check all the cells.
     * 
     * @param point the place where the new item should be added
     * @param newItemId the new item we want to place
     * @return true if we can add the new cell at the specified point
     */
    public boolean canAddCell(Vertex point, int newItemId) {
        return canAddCell(point, newItemId, null);
    }

    /**
     * Returns true if the new item could be added at the specified point to current board. WARNING: this routine checks if we can place a new cell at the specified point, not
     * any intersecting point! We check all the cells. The replaceCell parameter can be used to check if the replace cell is intersecting the new item if we were to place it at
     * the specified point.
     * 
     * @param point the point where to place the new item
     * @param newItemId the item ID of the new item we want to place
     * @param replaceCell the instance of the old cell we want to replace
     * @return true if we can place the new item at the specified point.
     */
    public boolean canAddCell(Vertex point, int newItemId, Cell replaceCell) {
        if (canOccupyCell(point, newItemId, replaceCell)) {
            Item item = Item.loadById(newItemId);
            // Cash, favor, group size and level are checked only when none of this item is in
            // storage. Example: with one stored copy a player with 0 cash can still place it.
            // Group size is compared plus one, so a group of 2 meets a minimum of 3.
            UserInfo userInfo = GameContext.instance().userInfo;

            // Ok so right now the user can place items that have just been unstored.
            // Account for this with the following check.
            int numberInStorage = BoardManager.instance().numberOfItemsInStorage(newItemId);

            // Check that the user has enough cash, favor, group size, and level.
            if ((userInfo.cash < item.cost || userInfo.favorAmount < item.favorCost
                    || userInfo.groupSize + 1 < item.minGroupSize || (userInfo.getLevel() < item.minLevel && item.isUnlocked() == false))
                    && numberInStorage == 0) {
                return false;
            }
            // Factory cap: with FASHION_STORY only factories that cost no favor count against the
            // cap; otherwise special factories are exempt.
            if (AppBase.FASHION_STORY() ? (item.isFactory() && hasMaxFactories() && item.favorCost == 0)
                    : (item.isFactory() && !item.isSpecialFactory() && hasMaxFactories())) {
                return false;
            }
            // Contract items are never placed through this path.
            if (item.isContract()) {
                return false;
            }
            if (hasMaxItems(item)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a new cell with the given item at the given point on the current board.
     * 
     * @param point The position to add the cell
     * @param newItemId The new item ID of the cell
     * @return the new cell, or null if it could not be added
     */
    public Cell addCell(Vertex point, int newItemId) {
        // Places a new cell bought for cash and favor at a grid point on the current board. It
        // returns null when canAddCell refuses or the item cannot be loaded, otherwise the new
        // cell, which has already been added to the board.
        Cell blank = null;

        if (canAddCell(point, newItemId, null)) {
            Item item = Item.loadById(newItemId);
            if (item == null) {
                return null;
            }

            flushCachedQuantityChangesIfNecessary(item.cost);

            int now = GameContext.instance().now();
            ChangeEvent.AddCell e = new ChangeEvent.AddCell();
            e.time = now;
            e.x = (int) (point.x * 120.0F);
            e.z = (int) (point.z * 120.0F);
            e.itemId = newItemId;
            GameContext.instance().addChangeEvent(e);

            // The cell is built with the scaled board coordinates and a start time of now; the
            // branches below may override that start time.
            blank = new Cell((int) (point.x * 120.0F), (int) (point.z * 120.0F), newItemId, now);

            blank.flags |= 8;

            blank.state = 0;

            int expValue = blank.getItem().addToWorldExperience();

            // Items with preparation stages wait with start time 0 until prepareCell finishes
            // them; constructables wait for buildConstructable; items with a build time finish at
            // now plus buildMaturity. Example: buildMaturity 300 at time 1000 gives start time
            // 1300.
            if (blank.getItem().preparationStages != null && blank.getItem().preparationStages.isEmpty() == false) {
                blank.flags |= 0x200;
                blank.startTime = 0;
            } else if (blank.getItem().isConstructable()) {
                blank.flags |= 0x100;
                blank.startTime = 0;
            } else if (blank.getItem().buildMaturity > 0) {
                blank.startTime = blank.getItem().buildMaturity + now;
            }

            // The cell joins the board before charging and rewards, so the experience reward can
            // refer to a cell already on the board.
            Board.currentBoard().addCell(blank);

            UserInfo userInfo = GameContext.instance().userInfo;
            userInfo.cash -= item.cost;
            userInfo.favorAmount -= item.favorCost;

            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, expValue, blank);

            // A cell still under construction is not yet counted as gained for quests;
            // buildConstructable counts it when it is built.
            if (blank.isUnderConstruction() == false) {
                QuestManager.instance().gainItem(item, 1);
            }

            QuestManager.instance().placeItem(item);
            QuestManager.instance().spendCash((int) item.cost, item);
            userInfo.totalSpentCash += (int) item.cost;
            userInfo.totalSpentFavorPoints += item.favorCost;
            UserAchievement.increaseRankIfNeeded(70, true, true);
            UserAchievement.increaseRankIfNeeded(60, true, true);
            UserAchievement.increaseItemCountRankIfNeeded(true, true);

            // After a constructable is placed the game activity is switched to mode 0 and the Home
            // display.
            if (blank.getItem().isConstructable()) {
                GameActivity gvc = CallCenter.getGameActivity();
                gvc.setMode(0);
                gvc.setDisplayState(GameActivityBase.GameDisplayState.Home);
            }
            // Subclass hook, called last with the same timestamp as the event.
            cellAdded(blank, now);
        }
        return blank;
    }

    public boolean canWaterCell(Cell cell) {
        if (cell == null)
            return false;
        // Watering is only offered on a foreign board while that profile still has water left, and
        // the cell itself must accept water.
        if (cell.canWater() && GameContext.instance().isCurrentBoardForeign() && GameContext.instance().foreignProfileInfo.water > 0) {
            return true;
        }
        return false;
    }

    public boolean waterCell(Cell cell) {
        return waterCell(cell, true);
    }

    /**
     * Waters a cell on a foreign board. It spends one unit of that profile's water, sets flag bit
     * 1 (which harvestCell later reads for a bonus), queues karma, cash and experience bonuses,
     * and counts the watering for achievements. With generateEvent false no event or quest update
     * is produced, but water is still spent and rewards are still given.
     */
    public boolean waterCell(Cell cell, boolean generateEvent) {
        if (canWaterCell(cell)) {
            GameContext context = GameContext.instance();
            int now = context.now();
            if (generateEvent) {
                ChangeEvent.WaterCell e = new ChangeEvent.WaterCell();
                e.time = now;
                e.x = cell.x;
                e.z = cell.z;
                e.itemId = cell.itemId;
                e.profileId = GameContext.instance().foreignProfileInfo.profileId;
                context.addChangeEvent(e);

                QuestManager.instance().waterItem(Item.loadById(cell.itemId), GameContext.instance().foreignProfileInfo);
            }

            cell.flags |= 1;
            context.foreignProfileInfo.water--;
            // Only players below level 10 get the out-of-water message, and only when this
            // watering used the last unit.
            if (context.foreignProfileInfo.water == 0 && context.userInfo.getLevel() < 10) {
                Context baseContext = AppBase.instance().getBaseContext();
                Resources resources = baseContext.getResources();
                String noWaterMessage = resources.getString(R.string.error_out_of_water);

                GameActivity gvc = CallCenter.getGameActivity();
                gvc.showInfoMessage(noWaterMessage, Toast.LENGTH_SHORT, 5);
            }

            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Karma, context.appConstants.waterActionKarmaBonus, cell);
            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, (int) context.appConstants.waterActionCashBonus, cell);
            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, context.appConstants.waterActionExpBonus, cell);

            context.userInfo.totalWaterings++;
            UserAchievement.increaseRankIfNeeded(50, true, true);

            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the count of non-special factories on the board has reached the limit of base
     * maximum plus unlocked slots. Example: a limit of 3 returns true on the third ordinary
     * factory, blocking a fourth. A limit of 0 or less means no cap at all.
     */
    public boolean hasMaxFactories() {
        GameContext context = GameContext.instance();
        int maxFactories = context.userInfo.maxFactories() + context.userInfo.slotsUnlocked;
        if (maxFactories > 0) {
            int factories = 0;
            for (Cell cell : context.board.cells) {
                Item item = cell.getItem();
                if (item != null && item.isFactory()) {
                    // The count only grows for non-special factories, and the method returns as
                    // soon as it reaches the limit.
                    if (!item.isSpecialFactory() && (++factories >= maxFactories)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when on-board plus stored copies reach the item's maxAllowed; a maxAllowed of 0 or less
     * means no limit. Counting is by unrotated id, so rotated variants share one limit. Example:
     * maxAllowed 2 with one placed and one stored returns true.
     */
    public boolean hasMaxItems(ItemBase item) {
        if (item.maxAllowed <= 0) {
            return false;
        }
        int count = 0;
        int unrotatedItemId = item.getUnrotatedItemId();
        GameContext context = GameContext.instance();
        for (Cell cell : context.board.cells) {
            if (cell.getItem().getUnrotatedItemId() == unrotatedItemId) {
                count++;
            }
        }
        // Storage is not consulted when the board alone already reaches the cap.
        if (count >= item.maxAllowed) {
            return true;
        }
        UserItem ui = context.storedItems().get(String.valueOf(unrotatedItemId));
        if (ui != null) {
            count += ui.count;
        }
        return (count >= item.maxAllowed);
    }

    /**
     * Returns the catalogue expansion if it can be bought now, otherwise null. Only one expansion
     * may be incomplete at a time, an owned expansion cannot be bought again, and the player's
     * level must meet the minimum.
     */
    public Expansion canAddExpansion(int expansionId, boolean isWithFavor) {
        GameContext context = GameContext.instance();
        Board board = context.board;
        if (board.incompleteUserExpansion() != null) {
            return null;
        }
        if (board.userExpansion(expansionId) != null) {
            return null;
        }
        Expansion expansion = (Expansion) context.expansions.get(String.valueOf(expansionId));
        if (expansion == null) {
            return null;
        }
        UserInfo user = context.userInfo;
        if (user.getLevel() < expansion.minLevel) {
            return null;
        }
        // When a permit item is configured, a stored-item map must exist and must hold at least
        // numPermits of it; expansions that need no permits pass.
        if (GameContext.instance().appConstants.expansionPermitId != 0) {
            if (GameContext.instance().storedItems() == null) {
                return null;
            }
            UserItem ui = context.storedItems().get(String.valueOf(GameContext.instance().appConstants.expansionPermitId));
            if (expansion.numPermits > 0 && (ui == null || ui.count < expansion.numPermits)) {
                return null;
            }
        }

        // The favor path is used only when favor is requested and the expansion has a favor cost.
        // Example: isWithFavor true with favorCost 0 falls back to the cash and group size checks.
        if (isWithFavor && expansion.favorCost > 0) {
            if (user.favorAmount < expansion.favorCost) {
                return null;
            }
        } else {
            if (user.cash < expansion.cost) {
                return null;
            }
            if (user.groupSize < expansion.groupSize) {
                return null;
            }
        }

        return expansion;
    }

    /**
     * Buys an expansion after canAddExpansion agrees, choosing the same favor or cash branch as
     * that check. The new UserExpansion completes at now plus the expansion's maturity, the board
     * is marked as having changed expansions, permits are taken from storage, and the expansion
     * view is refreshed. Returns null when it cannot be bought.
     */
    public UserExpansion addExpansion(int expansionId, boolean isWithFavor) {
        Expansion expansion = canAddExpansion(expansionId, isWithFavor);
        if (expansion == null) {
            return null;
        }
        GameContext ctx = GameContext.instance();
        int now = ctx.now();
        ChangeEvent.AddExpansion event = new ChangeEvent.AddExpansion();
        event.time = now;
        event.expansionId = expansionId;
        event.withFavor = isWithFavor;
        ctx.addChangeEvent(event);

        UserExpansion ue = UserExpansion.userExpansion(expansionId, now + expansion.maturity);
        ctx.board.userExpansions.put(String.valueOf(expansionId), ue);
        ctx.board.userExpansionsChanged = true;

        UserInfo user = ctx.userInfo;
        if (isWithFavor && expansion.favorCost > 0) {
            user.favorAmount -= expansion.favorCost;
            user.totalSpentFavorPoints += expansion.favorCost;
            UserAchievement.increaseRankIfNeeded(60, true, true);
        } else {
            user.cash -= expansion.cost;
            user.totalSpentCash += expansion.cost;
            UserAchievement.increaseRankIfNeeded(70, true, true);
        }

        // Permits are unstored whenever a permit item is configured, using the expansion's
        // numPermits even when that is 0.
        if (GameContext.instance().appConstants.expansionPermitId != 0) {
            user.unstoreItem(GameContext.instance().appConstants.expansionPermitId, expansion.numPermits);
        }

        OnBoardExpansion.instance().refresh();//Update expansion view
        return ue;
    }

    /**
     * Calls expand only when complete() returns false; the result of complete() is not otherwise
     * used.
     */
    public void expandIfNeeded() {
        boolean hasInCompleteExpansion = OnBoardBlockExpansion.instance().complete();
        if (!hasInCompleteExpansion)
            OnBoardBlockExpansion.instance().expand();
    }

    /**
     * Requires an owned, incomplete expansion that allows fertilizing and enough favor for its
     * fertilize cost.
     */
    public boolean canFertilizeExpansion(int expansionId) {
        UserExpansion ue = GameContext.instance().board.userExpansion(expansionId);
        if (ue == null || ue.canFertilize() == false) {
            return false;
        }
        Expansion expansion = ue.expansion();
        if (expansion == null || ue.isComplete() || GameContext.instance().userInfo.favorAmount < expansion.fertilizeCost) {
            return false;
        }
        return true;
    }

    /**
     * Speeds up an owned expansion with favor. The cost is put in the event before fertilize()
     * runs, then read again for the deduction, so both use the expansion's configured cost. The
     * expansion id is also used as an item id for the quest update.
     */
    public boolean fertilizeExpansion(int expansionId) {
        if (canFertilizeExpansion(expansionId) == false) {
            return false;
        }

        ChangeEvent.FertilizeExpansion event = new ChangeEvent.FertilizeExpansion();
        event.time = GameContext.instance().now();
        event.expansionId = expansionId;
        event.fertilizeCost = GameContext.instance().board.userExpansion(expansionId).expansion().fertilizeCost;
        GameContext.instance().addChangeEvent(event);

        UserExpansion ue = GameContext.instance().board.userExpansion(expansionId);
        ue.fertilize();

        UserInfo userInfo = GameContext.instance().userInfo;
        userInfo.favorAmount -= ue.expansion().fertilizeCost;
        userInfo.totalSpentFavorPoints += ue.expansion().fertilizeCost;
        UserAchievement.increaseRankIfNeeded(70, true, true);
        UserAchievement.increaseRankIfNeeded(60, true, true);

        Item item = Item.loadById(expansionId);
        QuestManager.instance().fertilizeItem(item);

        Board.currentBoard().userExpansionsChanged = true;
        OnBoardExpansion.instance().refresh();//Update expansion view

        return true;
    }

    /**
     * Stored stacks are keyed by the unrotated item id written as a decimal string; an unknown
     * item or an empty stack gives 0.
     */
    public int numberOfItemsInStorage(int itemId) {
        Item item = Item.loadById(itemId);
        if (item != null) {
            UserItem ui = GameContext.instance().storedItems().get(new Integer(item.getUnrotatedItemId()).toString());
            if (ui != null) {
                return ui.count;
            }
        }
        return 0;
    }

    public boolean canMoveCell(Cell cell, Vertex newPoint, int newItemId) {
        // A move to the same point with no item change (newItemId 0 or the current id) is not a
        // move and is refused.
        if (cell == null || (cell.getPoint().equals(newPoint) && ((newItemId == 0) || (cell.itemId == newItemId)))) {
            return false;
        }
        if (cell.canMove() == false) {
            return false;
        }
        // a replacement item must share the group and subgroup of the current item
        if (newItemId > 0) {
            // Swapping to another item while moving requires both items to share a nonzero group
            // and subgroup, such as rotated variants of one item.
            Item item = Item.loadById(cell.itemId);
            if (item.group == 0 || item.subgroup == 0) {
                return false;
            }
            Item newItem = Item.loadById(newItemId);
            if (newItem == null || item.group != newItem.group || item.subgroup != newItem.subgroup) {
                return false;
            }
        }
        // A newItemId of 0 or less keeps the current item; overlap is tested with the moving cell
        // itself ignored.
        return canOccupyCell(newPoint, ((newItemId <= 0) ? cell.itemId : newItemId), cell);
    }

    public boolean moveCell(Cell cell, Vertex newPoint, int newItemId) {
        return moveCell(cell, newPoint, newItemId, true);
    }

    public boolean moveCell(Cell cell, Vertex newPoint, int newItemId, boolean generateEvent) {
        if (canMoveCell(cell, newPoint, newItemId) == false) {
            return false;
        }
        int now = GameContext.instance().now();
        // With generateEvent false the cell still moves, but no event is recorded and the
        // cellMoved hook is not called.
        if (generateEvent) {
            ChangeEvent.MoveCell e = new ChangeEvent.MoveCell();
            e.time = now;
            e.x = cell.x;
            e.z = cell.z;
            e.itemId = cell.itemId;
            e.newX = (int) (newPoint.x * 120.0F);
            e.newZ = (int) (newPoint.z * 120.0F);
            e.newItemId = newItemId;
            GameContext.instance().addChangeEvent(e);
        }
        // The cell takes the scaled board coordinates only after the event has captured its old
        // position.
        cell.x = (int) (newPoint.x * 120.0F);
        cell.z = (int) (newPoint.z * 120.0F);
        if (newItemId > 0) {
            cell.setItemId(newItemId);
        }
        if (generateEvent) {
            cellMoved(cell, now);
        }
        return true;
    }

    /**
     * Unstoring needs free space and a stored copy; no cash, favor or level checks apply because
     * the item is already owned.
     */
    public boolean canUnstore(Vertex point, int newItemId) {
        if (canOccupyCell(point, newItemId, null)) {
            Item item = Item.loadById(newItemId);
            if (item != null) {
                return hasStoredItemId(newItemId);
            }
        }
        return false;    
    }
    
    public boolean hasStoredItemId(int newItemId) {
    	// Looks up the stack under the unrotated id, so any rotation of a stored item counts.
    	int unRotatedItemId = Item.loadById(newItemId).getUnrotatedItemId();
    	UserItem ui = GameContext.instance().storedItems().get(String.valueOf(unRotatedItemId));
        return ui != null && ui.count > 0;
    }

    public boolean canHarvestCell(Cell cell) {
        // Harvest needs a ready cell and the tutorial's permission.
        return cell != null && cell.canHarvest() && TutorialParser.instance().harvestAllowedForCell(cell);
    }

    public boolean harvestCell(Cell cell) {
        // The tutorial is told about the harvest only when it succeeded through the
        // event-generating path.
        if (harvestCell(cell, true)) {
            TutorialParser.instance().harvestCell(cell);
            return true;
        }
        return false;
    }

    /**
     * Harvests a cell. Income and harvest experience are paid only when the cell is actually
     * harvestable; a watering bonus is paid whenever the watered bit is set. Rewards are queued on
     * InteractiveReward, so UserInfo changes when they are collected. Example: income 100 and a
     * watering bonus of 20 queue 120 cash; an unready watered cell queues only 20.
     */
    public boolean harvestCell(Cell cell, boolean generateEvent) {
        // Proceeds when the cell is watered or harvestable, so a watered cell that is not ready
        // still pays its watering bonus.
        if ((!cell.isWatered()) && (canHarvestCell(cell) == false)) {
            return false;
        }

        GameContext context = GameContext.instance();
        int now = context.now();
        if (generateEvent) {
            ChangeEvent.HarvestCell e = new ChangeEvent.HarvestCell();
            e.time = now;
            e.x = cell.x;
            e.z = cell.z;
            e.itemId = cell.itemId;
            context.addChangeEvent(e);
        }

        long cash = 0;
        int experience = 0;

        Item item = Item.loadById(cell.itemId);
        // The watered bit must be read here because the flag reset below clears it.
        boolean watered_flag = (cell.flags & 1) != 0;

        UserInfo userInfo = context.userInfo;
        if (canHarvestCell(cell)) {
            cash += cell.income();
            experience += cell.harvestExperience();

            UserInfo.GainMasteryResult result = userInfo.gainMastery(cell.itemId, context.appConstants.masteryPointsForHarvestingItem);
            BoardManagerBase.showItemMasteryRankedUpDialog(result);

            // Only event-generating harvests of these kinds count toward total harvests and quest
            // contracts, so gather's bulk harvests skip them.
            if (generateEvent && (item.isAnimal() || item.isTree() || item.isCrop() || item.isFactory() || item.isContract() || item.isHarvestable())) {
                userInfo.totalHarvestings++;
                UserAchievement.increaseRankIfNeeded(10, true, true);
                QuestManager.instance().harvestContract(item);
            }

            // Some items turn into another item when harvested.
            if (item.harvestedItemId > 0) {
                cell.setItemId(item.harvestedItemId);
            }

            // All flags except bit 0x400 are cleared, and the cell restarts maturing now unless
            // its item has no maturity.
            int savedFlags = cell.flags;
            cell.flags = 0;
            cell.flags |= (savedFlags & 0x400);
            cell.setStartTime((item.maturity <= 0) ? 0 : now);
        }

        // The watering bonus adds karma directly, adds cash through applyWateringBonusToCash, adds
        // experience, and then clears the watered bit.
        if (watered_flag) {
            GameContext.instance().userInfo.karmaAmount += GameContext.instance().appConstants.waterHarvestKarmaBonus;

            cash = applyWateringBonusToCash(cash, cell);

            experience += GameContext.instance().appConstants.waterHarvestExperienceBonus;
            cell.flags &= ~1;
        }

        InteractiveReward reward = InteractiveReward.instance();
        reward.addReward(InteractiveReward.RewardType.Cash, (int) cash, cell);
        reward.addReward(InteractiveReward.RewardType.Experience, experience, cell);
        return true;
    }
    
    /**
     * Adds the flat watering harvest bonus to the cash; the cell argument is not used here.
     */
    public long applyWateringBonusToCash(long originalCashAmount, Cell cell) {
        return originalCashAmount + GameContext.instance().appConstants.waterHarvestCashBonus;
    }

    /**
     * Takes one of the stored items out of storage and places it as a new cell at the given point.
     * 
     * @param point the place for the new cell
     * @param newItemId the item ID of the new cell
     * @return the new cell, or null if nothing was unstored
     */
    public Cell unstore(Vertex point, int newItemId) {
        // Takes one stored copy and places it as a cell at the grid point. It records an
        // UnstoreCell event and calls the cellUnstored hook, but charges nothing and grants no
        // rewards. Returns null when it cannot unstore.
        Item item = Item.loadById(newItemId);
        int unRotatedItemId = item.getUnrotatedItemId();
        Cell blank = null;

        if (canUnstore(point, newItemId)) {
            GameContext context = GameContext.instance();
            UserItem ui = context.storedItems().get(String.valueOf(unRotatedItemId));
            if ((ui != null) && (ui.count > 0)) {
                // The last copy removes the stack entry; otherwise the count drops by one.
                if (ui.count == 1) {
                    context.storedItems().remove(String.valueOf(unRotatedItemId));
                }
                else {
                    ui.count--;
                }

                int now = context.now();
                ChangeEvent.UnstoreCell e = new ChangeEvent.UnstoreCell();
                e.time = now;
                e.x = (int) (point.x * 120.0F);
                e.z = (int) (point.z * 120.0F);
                e.itemId = newItemId;
                GameContext.instance().addChangeEvent(e);

                item = Item.loadById(newItemId);
                // Only items that mature start their timer now; others get start time 0.
                blank = new Cell((int) (point.x * 120.0F), (int) (point.z * 120.0F), newItemId,
                        (item.maturity > 0) ? now : 0);
                context.board.addCell(blank);

                cellUnstored(blank, now);
            }
        }
        return blank;
    }

    public boolean sellCell(Cell cell) {
        // A null cell does nothing and returns false; any real cell is always sold and returns
        // true.
        boolean simulateSell = ( cell == null );

        if (simulateSell == false) {
            Item item = Item.loadById(cell.itemId);

            // With walls and ground enabled the selling price is queued as a cash reward;
            // otherwise it goes straight to cash.
            if (AppBase.HAS_WALLS_AND_GROUND()) {
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, (int) item.sellingPrice, cell);
            } else {
                GameContext.instance().userInfo.cash += item.sellingPrice;
            }

            // Happiness and population are taken back only for a cell that is not under
            // construction.
            if (cell.isUnderConstruction() == false) {
                GameContext.instance().userInfo.happiness -= item.happiness;
                GameContext.instance().userInfo.population -= item.population;
            }

            int now = GameContext.instance().now();
            ChangeEvent.SellCell e = new ChangeEvent.SellCell();
            e.time = now;
            e.x = cell.x;
            e.z = cell.z;
            e.itemId = cell.itemId;
            GameContext.instance().addChangeEvent(e);

            // The cell is removed from the board and UI holders before the hook and quest updates
            // run.
            removeCellFromBoard(cell);
            cellSold(cell, now);

            if (cell.isUnderConstruction() == false && cell.isBeingBuilt() == false) {
                QuestManager.instance().haveOnBoardCompleteItem(item);
            }

            QuestManager.instance().loseItem(cell.getItem(), 1);
            QuestManager.instance().updateCitizensAlreadyOnBoard();
        }

        return simulateSell == false;
    }

    /*
     * returns whether or not we succeeded
     */
    public boolean storeCell(Cell cell) {
        if (cell != null) {
            int now = GameContext.instance().now();
            boolean isUnderConstruction = cell.isUnderConstruction();

            // A cell can be stored only when it is not in preparation, not under construction, not
            // being built, has a storable item, and is not a contract.
            if (cell.isInPreparation() == false && isUnderConstruction == false && cell.isBeingBuilt(now) == false && cell.getItem() != null
                    && cell.getItem().isStorable() == true && cell.getItem().isContract() == false) {
                ChangeEvent.StoreCell e = new ChangeEvent.StoreCell();
                e.time = now;
                e.x = cell.x;
                e.z = cell.z;
                e.itemId = cell.itemId;
                GameContext.instance().addChangeEvent(e);

                removeCellFromBoard(cell);
                // storeItem keys the stack by unrotated id, so a rotated cell adds to the same
                // stack as its base item.
                storeItem(cell.itemId, 1);
                cellStored(cell, now);
                QuestManager.instance().haveOnBoardCompleteItem(cell.getItem());
                return true;
            }
        }
        return false;
    }

    public boolean canFertilizeCell(Cell cell) {
        // Needs a cell, enough favor for its current fertilize cost, and the cell's own
        // permission.
        return (cell != null && GameContext.instance().userInfo.favorAmount >= cell.getFertilizeCost()) ? cell.canFertilize() : false;
    }

    /**
     * Spends favor to fertilize one cell and sets flag bit 2, which canPrepareContractCell treats
     * as a skip of the maturity wait. Quests are credited only for living cells, using the
     * contract item when the cell has one.
     */
    public boolean fertilizeCell(Cell cell) {
        if (cell == null || !canFertilizeCell(cell)) {
            return false;
        }

        GameContext context = GameContext.instance();
        int now = context.now();
        ChangeEvent.FertilizeCell e = new ChangeEvent.FertilizeCell();
        e.time = now;
        e.x = cell.x;
        e.z = cell.z;
        e.itemId = cell.itemId;
        // The event carries the prorated cost only when prorated fertilizing is configured, and 0
        // otherwise; the favor deducted locally is always the cell's current cost.
        if (GameContext.instance().appConstants.isProratedFertilizeCost)
            e.fertilizeCost = cell.getFertilizeCost();
        else
            e.fertilizeCost = 0;
        GameContext.instance().addChangeEvent(e);

        int fertilizeCost = cell.getFertilizeCost();
        context.userInfo.favorAmount -= fertilizeCost;
        cell.flags |= 2;

        // A dead cell is fertilized without counting as instant completion for quests.
        boolean isInstantCompletion = cell.isDead() == false;

        context.userInfo.totalSpentFavorPoints += fertilizeCost;

        if (isInstantCompletion) {
            Item item;
            if (cell.secondaryItemId > 0) {
                item = Item.loadById(cell.secondaryItemId);
            } else {
                item = Item.loadById(cell.itemId);
            }
            QuestManager.instance().fertilizeItem(item);
        }

        return true;
    }

    public boolean canFertilizeBuilding(Cell cell, int now) {
        return (cell != null && cell.canFertilizeBuilding(now) && GameContext.instance().userInfo.favorAmount >= cell.fertilizeBuildingCost(now));
    }

    /**
     * Fertilizes a building under construction: the favor amount is adjusted by the building's
     * cost, and the start time resets to now, whose effect on the build depends on Cell.
     */
    public boolean fertilizeBuilding(Cell cell) {
        GameContext context = GameContext.instance();
        int now = context.now();
        if (canFertilizeBuilding(cell, now) == false) {
            return false;
        }

        ChangeEvent.FertilizeBuilding e = new ChangeEvent.FertilizeBuilding();
        e.time = now;
        e.x = cell.x;
        e.z = cell.z;
        e.itemId = cell.itemId;
        context.addChangeEvent(e);

        context.userInfo.adjustFavorAmount(cell.fertilizeBuildingCost(now));

        cell.startTime = now;
        cell.refreshView();

        QuestManager.instance().fertilizeItem(Item.loadById(cell.itemId));

        return true;
    }

    public boolean canHarvestContractCell(Cell cell) {
        // Contract readiness is decided entirely by the cell.
        return cell.canHarvestContract();
    }

    /**
     * Collects a finished factory contract. The contract item's income, scaled by its mastery
     * multiplier and truncated, plus its harvest experience and any watering bonus are queued as
     * rewards. Mastery, tutorial, quests and achievements are updated, and then the cell's
     * contract, state, start time and flags are all cleared. Example: income 50 with a multiplier
     * of 1.2 gives 60 cash.
     */
    public boolean harvestContractCell(Cell cell) {
        if (canHarvestContractCell(cell) == false)
            return false;

        GameContext context = GameContext.instance();
        ChangeEvent.HarvestContractCell e = new ChangeEvent.HarvestContractCell();
        e.time = context.now();
        e.x = cell.x;
        e.z = cell.z;
        e.itemId = cell.itemId;
        context.addChangeEvent(e);

        int cash = 0;
        int experience = 0;

        UserInfo userInfo = context.userInfo;
        // The produced item is the cell's secondary item; it is read before secondaryItemId is
        // cleared below.
        Item feedStuff = Item.loadById(cell.secondaryItemId);

        // Unlike harvestCell, the watering cash bonus is added directly here, not through
        // applyWateringBonusToCash.
        if (cell.isWatered()) {
            AppConstants appConstants = context.appConstants;
            userInfo.karmaAmount += appConstants.waterHarvestKarmaBonus;
            cash += appConstants.waterHarvestCashBonus;
            experience += appConstants.waterHarvestExperienceBonus;
        }

        cash += (int) (feedStuff.income * UserItemMastery.incomeMultiplier(feedStuff.id));
        experience += feedStuff.harvestExperience;

        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, cash, cell);
        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, experience, cell);

        UserInfo.GainMasteryResult result = userInfo.gainMastery(cell.secondaryItemId, context.appConstants.masteryPointsForHarvestingItem);
        BoardManagerBase.showItemMasteryRankedUpDialog(result);

        TutorialParser.instance().harvestContract(feedStuff.id);
        QuestManager.instance().harvestContract(feedStuff);

        cell.secondaryItemId = 0;
        cell.state = 0;
        cell.startTime = 0;
        cell.flags = 0;

        userInfo.totalHarvestings++;
        UserAchievement.increaseRankIfNeeded(10, true, true);

        return true;
    }

    /**
     * Returns true if there is any cell on the board that can be fertilized.
     */
    public boolean existsSomethingToFertilize() {
        // Stops at the first cell that can be fertilized.
        List<Cell> cells = GameContext.instance().board.getCells();
        for (Cell c : cells) {
            if (c.canFertilize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of cells representing crops that can be fertilized that match the constraints placed, i.e. if non-dead cells are desired and requested or if dead cells
     * are desired and requested.
     */
    public List<Cell> cellsToFertilize(boolean retrieveDeadCells, Cell optionalFirstCell) {
        // Collects factory cells, excluding makeup stations, that can be fertilized: only dead
        // ones when retrieveDeadCells is true, otherwise living ones whose progress lies strictly
        // between 0 and 1. An optional first cell is put at the head of the list.
        List<Cell> arrayCellsToFertilize = new ArrayList<Cell>();
        if (optionalFirstCell != null) {
            arrayCellsToFertilize.add(optionalFirstCell);
        }
        List<Cell> cells = GameContext.instance().board.getCells();

        for (Cell c : cells) {
            if (c != null && c.getItem().isFactory() && !c.getItem().isMakeUpStation() && c.canFertilize()) {
                // The board cell matching the optional first cell by position and item is skipped
                // so it is not listed twice.
                if (optionalFirstCell != null && optionalFirstCell.x == c.x && optionalFirstCell.z == c.z && optionalFirstCell.itemId == c.itemId) {
                    continue;
                }
                if (retrieveDeadCells) {
                    if (c.isDead()) {
                        arrayCellsToFertilize.add(c);
                    }
                } else {
                    float percentCompleted = c.percentCompleted();
                    if (!c.isDead() && percentCompleted < 1.0f && percentCompleted > 0) {
                        arrayCellsToFertilize.add(c);
                    }
                }
            }
        }

        return arrayCellsToFertilize;
    }

    /**
     * Fertilize-all is always offered here.
     */
    public boolean isFertilizeAllSupported() {
        return true;
    }

    public int fertilizeAll() {
        return fertilizeAll(null);
    }

    /**
     * Fertilizes many cells in one paid action and returns a BoardManagerResult code. With null
     * the whole board is used at the fixed favor cost of the configured fertilize-all item; with a
     * list the cost is the sum of each listed cell's fertilize cost. Example: cells costing 2, 3
     * and 5 cost 10.
     */
    public int fertilizeAll(List<Cell> optionalCellsToFertilize) {
        int cost = 0;
        List<Cell> cellsHack = null;
        boolean useBogusHack = false;
        if (optionalCellsToFertilize == null) {
            useBogusHack = true;
            Item bogusFertilizeAllItem = Item.loadById(GameContext.instance().appConstants.fertilizeAllItemId);
            cost = bogusFertilizeAllItem.favorCost;
            cellsHack = GameContext.instance().board.cells;
        } else {
            cellsHack = optionalCellsToFertilize;
            // The sum includes every listed cell, even those that cannot be fertilized in the loop
            // below.
            for (Cell c : cellsHack) {
                cost += c.getFertilizeCost();
            }
        }

        // A total cost of 0 returns Failed, and too little favor returns InsufficientFavor, before
        // any cell is touched.
        if (cost > 0) {
            if (GameContext.instance().userInfo.favorAmount >= cost) {
                boolean anyFertilized = false;

                ArrayList<Item> itemsForInstantCompletion = new ArrayList<Item>();

                // Eligible cells get flag bit 2 at once; quest credits are collected and sent only
                // after the event is recorded.
                for (Cell c : cellsHack) {
                    if (c.canFertilize()) {
                        boolean isInstantCompletion = c.isDead() == false;
                        anyFertilized = true;
                        c.flags |= 2;

                        if (isInstantCompletion) {
                            Item item;
                            if (c.secondaryItemId > 0) {
                                item = Item.loadById(c.secondaryItemId);
                            } else {
                                item = Item.loadById(c.itemId);
                            }

                          itemsForInstantCompletion.add(item);
                        }
                    }
                }

                // NoTarget is returned when no cell could be fertilized; in that case no cell was
                // flagged and nothing was charged.
                if (anyFertilized == false) {
                    return BoardManagerResultNoTarget;
                }

                ChangeEvent event = null;
                // The board-wide action records a plain FertilizeAll event; the list form records
                // the cells and the summed cost.
                if (useBogusHack) {
                    event = new ChangeEvent.FertilizeAll();
                } else {
                    ChangeEvent.FertilizeAllWithVariableCost withVariableCost = new ChangeEvent.FertilizeAllWithVariableCost();
                    withVariableCost.cellsFertilized = cellsHack;
                    withVariableCost.fertilizeCost = cost;
                    event = withVariableCost;
                }

                GameContext.instance().addChangeEvent(event);
                GameContext.instance().userInfo.adjustFavorAmount(cost);

                for (Item item : itemsForInstantCompletion) {
                    QuestManager.instance().fertilizeItem(item);
                }

                return BoardManagerResultSuccess;
            } else {
                return BoardManagerResultInsufficientFavor;
            }
        }

        return BoardManagerResultFailed;
    }

    /**
     * Harvests every board cell for which the reflective selector returns true, as one paid bulk
     * action. It returns NoTarget when nothing matched, InsufficientFavor when favor is short, and
     * Success otherwise. Per-cell harvests run without events; one event for the whole gather is
     * recorded at the end and favor is charged only then.
     */
    protected int gather(int itemId, ChangeEvent e, Method selector) {

        int result = BoardManagerResultFailed;
        Item item = Item.loadById(itemId);
        GameContext context = GameContext.instance();

        // Favor is checked against the gather item's cost before any cell is harvested.
        if (context.userInfo.favorAmount >= item.favorCost) {

            int numberOfCanGatheredCells = 0;
            List<Cell> cells = GameContext.instance().board.getCells();

            // get number of Cell that we will collect
            for (Cell cell : cells)
                try {
                    // The selector must return a Boolean; a reflection failure on a cell is
                    // ignored and that cell is not counted.
                    if ((Boolean) selector.invoke(cell))
                        numberOfCanGatheredCells++;
                } catch (IllegalArgumentException ex) {
                } catch (IllegalAccessException ex) {
                } catch (InvocationTargetException ex) {
                }

            // Being more than 10 cells in the board, we will show animation labels of just 10 cells.
            int everyNthLabelToShow = Math.max((int) Math.floor(numberOfCanGatheredCells / BoardManagerBase.MAX_ANIMATED_LABELS_TO_SHOW), 1);

            int userLevel = GameContext.instance().userInfo.getLevel();
            boolean anyGather = false;

            // Labels are shown for cells whose board index is a multiple of the stride, not for
            // every Nth gathered cell. Example: 35 gatherable cells give a stride of 35 / 10 = 3,
            // so indexes 0, 3, 6 and so on get labels.
            for (int i = 0; i < cells.size(); i++) {
                Cell cell = cells.get(i);
                // Cash and experience are sampled before each harvest so the label shows this
                // cell's change in UserInfo.
                long userCash = GameContext.instance().userInfo.cash;
                int userExperience = GameContext.instance().userInfo.experience;

                try {
                    if ((Boolean) selector.invoke(cell)) {
                        anyGather = true;
                        // harvestCell runs without events so the whole gather is recorded by one
                        // change event.
                        if (!harvestCell(cell, false)) {
                            Log.d("GameLog", "How can we failed to harvest [" + cell + "] that is ready to be harvested??");
                        } else {
                            // When there are many cells to gather, we dont display gathering animation for each cell
                            if (everyNthLabelToShow == 1 || (i % everyNthLabelToShow == 0)) {
                                List<Long> gainList = BoardManager.setupHarvestAnimationData(cell.itemId, GameContext.instance().userInfo.cash - userCash,
                                        GameContext.instance().userInfo.experience - userExperience, userLevel,
                                        GameContext.instance().appConstants.masteryPointsForHarvestingItem);
                                GameActivity gvc = CallCenter.getGameActivity();
                                gvc.addNewAnimatedLabel(gainList, cell.getPoint());
                            }
                        }
                    }
                } catch (IllegalArgumentException ex) {
                } catch (IllegalAccessException ex) {
                } catch (InvocationTargetException ex) {
                }
            }

			//This function will show the animation in GameView
            GameActivity gvc = CallCenter.getGameActivity();
            // Pending labels are shown even when nothing was gathered.
            gvc.showDynamicAnimatedLabels();

            if (anyGather) {
                result = BoardManagerResultSuccess;

                e.time = GameContext.instance().now();
                GameContext.instance().addChangeEvent(e);

                context.userInfo.favorAmount -= item.favorCost;
            } else {
                result = BoardManagerResultNoTarget;
            }

        } else {
            result = BoardManagerResultInsufficientFavor;
        }

        return result;
    }

    public int gatherAllAnimalsTrees() {
        Method selector = null;
        int result = BoardManagerResultFailed;
        try {
            // The selector is looked up by name on Cell; if lookup fails the result stays Failed
            // and nothing is gathered.
            selector = Cell.class.getMethod("canGather");
            result = gather(GameContext.instance().appConstants.gatherAllAnimalsTreesItemId, new ChangeEvent.GatherAllAnimalsTrees(), selector);
        } catch (SecurityException ex) {
        } catch (NoSuchMethodException ex) {
        }
        return result;
    }

    public int gatherAllWateredBuildings() {
        Method selector = null;
        int result = BoardManagerResultFailed;
        try {
            // Same as gatherAllAnimalsTrees with a different selector, item and event.
            selector = Cell.class.getMethod("canGatherWateredBuildings");
            result = gather(GameContext.instance().appConstants.gatherAllWateredBuildingItemId, new ChangeEvent.GatherAllWateredBuildings(), selector);
        } catch (SecurityException ex) {
        } catch (NoSuchMethodException ex) {
        }
        return result;
    }

    /**
     * Nothing is cached here, so there is nothing to flush.
     */
    public void flushCachedQuantityChanges() {
    }

    /**
     * Without a cache the pending cash delta is 0.
     */
    public int cachedCashDelta() {
        return 0;
    }

    /**
     * Flushes cached changes only when a cost exceeds the cash left after the cached delta.
     * Example: cash 500, cached delta 100 and a cost of 450 give 400, which is less than 450, so a
     * flush runs.
     */
    public void flushCachedQuantityChangesIfNecessary(long cashRequirement) {
        int cashDelta = cachedCashDelta();
        long actualCash = GameContext.instance().userInfo.cash - cashDelta;
        if (cashRequirement > actualCash) {
            flushCachedQuantityChanges();
        }
    }

    /**
     * Accepts any object but acts only on a GainMasteryResult; anything else, including null, is
     * ignored.
     */
    public static void showItemMasteryRankedUpDialog(Object arg) {
        if (arg instanceof UserInfo.GainMasteryResult) {
            BoardManagerBase.showItemMasteryRankedUpDialog((UserInfo.GainMasteryResult)arg);
        }
    }

    /**
     * Shows the rank-up dialog only for a successful gain that ranked up.
     */
    public static void showItemMasteryRankedUpDialog(UserInfo.GainMasteryResult result) {
        if (result == null || result.success == false || result.rankedUp == false) {
            return;
        }
        String itemId = String.valueOf(result.itemId);
        UserItemMastery userItemMastery = GameContext.instance().userItemMastery.get(itemId);
        // Mastery levels start at 1, so the level's entry sits one index lower. Example: level 2
        // reads index 1.
        ItemMastery itemMastery = GameContext.instance().itemMastery.get(itemId).get(userItemMastery.masteryLevel - 1);
        ItemMasteryDialogView dialog = new ItemMasteryDialogView(CallCenter.getGameActivity(), userItemMastery, itemMastery);
        ViewUtil.showOverlay(dialog);
    }

    /**
     * Resetting here only refreshes the expansion view.
     */
    public void reset() {
        OnBoardExpansion.instance().refreshView();
    }

    /**
     * Cells whose item has the given category and subcategory; cells under construction or being
     * built are matched by their base item instead.
     */
    public List<Cell> getCells(int mainCategory, int subCategory) {
        ArrayList<Cell> list = new ArrayList<Cell>();
        List<Cell> cells = Board.currentBoard().getCells();
        for (Cell cell : cells) {
            if (cell != null && cell.getItem() != null) {
                Item item = cell.getItem();
                if (cell.isUnderConstruction() || cell.isBeingBuilt()) {
                    item = item.baseItem();
                }
                if (item != null && item.category == mainCategory && item.subcategory == subCategory) {
                    list.add(cell);
                }
            }
        }

        return list;
    }

    /**
     * Builds the gain list for a harvest label as pairs of amount followed by icon resource id:
     * cash, then experience, then mastery progress when the player's level meets the mastery
     * minimum and the item has mastery. The list therefore holds 4 or 6 values, and readers must
     * take them in pairs.
     */
    public static List<Long> setupHarvestAnimationData(int itemId, long cashIncome, long experienceIncome, int player_level, int increase_progress_bar) {
        Item item = Item.loadById(itemId);
        LinkedList<Long> list = new LinkedList<Long>();

        // each amount is followed by the resource id of its icon
        list.add(new Long(cashIncome));
        list.add(new Long(R.drawable.coins_small));

        list.add(new Long(experienceIncome));
        list.add(new Long(R.drawable.exp_small));

        if (player_level >= GameContext.instance().appConstants.minimumLevelForItemMastery && item.hasItemMastery()) {
            list.add(new Long(increase_progress_bar));
            list.add(new Long(R.drawable.mastery_small));
        }

        return list;
    }

    public int wallTypeForItemRotation(int rotation) {
        // Wall types are rotations shifted up by one, and getItemRotationForWallType undoes it.
        // Example: rotation 0 gives wall type 1.
        return rotation + 1;
    }

    /**
     * Stores the items, then writes the gift name onto the stack for the unrotated id; the name
     * replaces any earlier one for the whole stack.
     */
    public boolean storeItem(int itemId, int quantity, String giftName) {
        boolean stored = storeItem(itemId, quantity);
        if (stored && itemId > 0) {
            Item item = Item.loadById(itemId);
            HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
            int unRotatedItemId = item.getUnrotatedItemId();
            if (item != null) {
                UserItem ui = storedItems.get(String.valueOf(unRotatedItemId));
                if (ui != null) {
                    ui.giftName = giftName;
                }
            }
        }
        return stored;
    }
    
    public boolean storeItem(Item item) {
        return storeItem(item.id, 1);
    }
    
    /**
     * Adds a quantity of an item to storage under its unrotated id, so all rotations share one
     * stack. A non-positive id or a non-storable item returns false; otherwise the stack is
     * created or grown, its last stored time is set to now, and true is returned. The quantity
     * itself is not checked.
     */
    public boolean storeItem(int itemId, int quantity) {
    
        if (itemId <= 0)
        {
            return false;
        }
            Item item = Item.loadById(itemId);
            if (item == null || item.isStorable() == false) {
                return false;
            }
    
            HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
            int unRotatedItemId = item.getUnrotatedItemId();
            UserItem ui = storedItems.get(String.valueOf(unRotatedItemId));
            if (ui != null) {
                ui.count += quantity;
                ui.lastStoredTime = GameContext.instance().now();
            } else {
                ui = new UserItem();
                ui.itemId = unRotatedItemId;
                ui.count = quantity;
                ui.giftName = "";
                ui.lastStoredTime = GameContext.instance().now();
                storedItems.put(String.valueOf(unRotatedItemId), ui);
            }
            UserAchievement.increaseItemCountRankIfNeeded(true, true);
        
    
        return true;
    }
    
    public boolean storeItem(int itemId) {
        return storeItem(itemId,1);
    }

    /**
     * Requires the cell to accept this contract item and the player to meet its cash, favor, group
     * size and level rules; an unlocked item waives the level rule.
     */
    public boolean canStartContractCell(Cell cell, int secondaryItemId) {
        if (cell.canStartContractWithSecondaryItemId(secondaryItemId)) {
            UserInfo userInfo = GameContext.instance().userInfo;

            Item item = Item.loadById(secondaryItemId);

            if (userInfo.cash >= item.cost && userInfo.favorAmount >= item.favorCost && userInfo.groupSize >= item.minGroupSize
                    && (userInfo.getLevel() >= item.minLevel || item.isUnlocked())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a factory contract for the secondary item and charges its cost. The contract's state
     * and start time begin at 0. An easy cell skips the preparation stages by setting the state to
     * the stage count. Without preprocessing stages the timer starts now. Otherwise the start time
     * stays 0 until prepareContractCell reaches the preprocessing count.
     */
    public boolean startContractCell(Cell cell, int secondaryItemId) {
        if (canStartContractCell(cell, secondaryItemId)) {
            Item item = Item.loadById(secondaryItemId);
            flushCachedQuantityChangesIfNecessary(item.cost);

            ChangeEvent.StartContractCell e = new ChangeEvent.StartContractCell();
            e.time = GameContext.instance().now();
            e.x = cell.x;
            e.z = cell.z;
            e.itemId = cell.itemId;
            e.secondaryItemId = secondaryItemId;
            GameContext.instance().addChangeEvent(e);

            UserInfo userInfo = GameContext.instance().userInfo;
            userInfo.cash -= item.cost;
            userInfo.favorAmount -= item.favorCost;

            int exp = 0;
            // Experience and mastery are given at once only for contracts without preparation
            // stages; prepared contracts earn them stage by stage, unless the easy-cell branch
            // below grants them.
            if (item.preparationStages == null || item.preparationStages.size() == 0) {
                exp = item.experience;

                UserInfo.GainMasteryResult result = userInfo.gainMastery(secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
                BoardManagerBase.showItemMasteryRankedUpDialog(result);
            }

            QuestManager.instance().startContract(item);
            QuestManager.instance().spendCash((int) item.cost, item);
            cell.secondaryItemId = secondaryItemId;
            cell.setState(0);
            cell.setStartTime(0);

            int numStages = 0;
            if (item.preparationStages != null) {
                numStages = item.preparationStages.size();
            }
            if (cell.getItem().isEasy() && numStages > 0) {
                cell.setState(numStages);
                cell.setStartTime(GameContext.instance().now());
                exp = item.experience;

                UserInfo.GainMasteryResult result = userInfo.gainMastery(secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
                BoardManagerBase.showItemMasteryRankedUpDialog(result);
            } else if (item.getPreprocessingStageCount() <= 0) {
                cell.setStartTime(GameContext.instance().now());
            }
            Item cellItem = cell.getItem();
            // On virtual cells with FASHION_STORY experience is added directly instead of queued
            // as a reward; otherwise it is queued, even when it is 0.
            if (!cellItem.isVirtual()) {
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, exp, cell);
            } else if (AppBase.FASHION_STORY()) {
                userInfo.setExperience(userInfo.experience + exp);
            } else {
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, exp, cell);
            }

            userInfo.totalSpentCash += (int) item.cost;
            userInfo.totalSpentFavorPoints += item.favorCost;
            UserAchievement.increaseRankIfNeeded(70, true, true);
            UserAchievement.increaseRankIfNeeded(60, true, true);

            return true;
        }

        return false;
    }

    public void refreshAllCells() {
        GameContext.instance().board.refreshAll();
    }

    public boolean canClearContractCell(Cell cell) {
        // Clearing is decided by the cell.
        return cell.canClearContract();
    }

    /**
     * Drops the contract with no refund and resets the cell's contract item, state, start time and
     * flags.
     */
    public boolean clearContractCell(Cell cell) {
        if (canClearContractCell(cell)) {
            ChangeEvent.ClearContractCell e = new ChangeEvent.ClearContractCell();
            e.time = GameContext.instance().now();
            e.x = cell.x;
            e.z = cell.z;
            e.itemId = cell.itemId;
            GameContext.instance().addChangeEvent(e);

            cell.secondaryItemId = 0;
            cell.setState(0);
            cell.setStartTime(0);
            cell.flags = 0;

            return true;
        }

        return false;
    }

    public int getItemRotationForWallType(int wallType) {
        // Inverse of wallTypeForItemRotation. Example: wall type 1 gives rotation 0.
        return wallType - 1;
    }

    public boolean canCancelContract(Cell cell) {
        return cell.canCancelContract();
    }

    /**
     * Cancels a running contract and refunds a configured percentage of the contract item's cash
     * cost, truncated to an int; favor is not refunded. Example: cost 200 at 50 percent refunds
     * 100. The cell's contract fields are then reset as in clearContractCell.
     */
    public boolean cancelContract(Cell cell) {
        if (canCancelContract(cell)) {
            ChangeEvent.CancelContractCell e = new ChangeEvent.CancelContractCell();
            e.time = GameContext.instance().now();
            e.x = cell.x;
            e.z = cell.z;
            e.itemId = cell.itemId;
            GameContext.instance().addChangeEvent(e);

            Item item = Item.loadById(cell.secondaryItemId);
            UserInfo userInfo = GameContext.instance().userInfo;
            AppConstants appConstants = GameContext.instance().appConstants;

            userInfo.cash += (int) (item.cost * appConstants.cancelFactoryContractRefundPercentage / 100);

            cell.secondaryItemId = 0;
            cell.state = 0;
            cell.startTime = 0;
            cell.flags = 0;

            return true;
        }

        return false;
    }

    /**
     * A factory contract may be prepared when the tutorial allows it, the cell is alive and not
     * easy, and stages remain.
     */
    boolean canPrepareContractCell(Cell cell) {
        if (!TutorialParser.instance().prepareAllowedForCell(cell))
            return false;
        if (cell.isFactoryWithContract() && cell.isDead() == false) {
            List<StormHashMap> sph = cell.getSecondaryItem().preparationStages;
            if (cell.state < sph.size() && cell.getItem().isEasy() == false) {
                // A started timer must first run the item's maturity times the cell's multiplier,
                // unless fertilizing set bit 2. Example: start 1000, maturity 60 and multiplier 2
                // allow preparing from time 1120. An unstarted timer allows it at once.
                if (cell.startTime > 0) {
                    Item i = cell.getSecondaryItem();
                    if ((GameContext.instance().now() >= cell.startTime + i.maturity * cell.getItem().getMaturityMultiplier())
                            || (cell.flags & 2) != 0)
                        return true;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Advances one contract preparation stage, starting the timer when the state reaches the
     * preprocessing count. Experience is split evenly over the stages with integer division;
     * example: 10 experience over 3 stages gives 3 per stage.
     */
    public boolean prepareContractCell(Cell cell) {
        if (canPrepareContractCell(cell) == false) {
            return false;
        }
        ChangeEvent.PrepareContractCell e = new ChangeEvent.PrepareContractCell();
        e.time = GameContext.instance().now();
        e.x = cell.x;
        e.z = cell.z;
        e.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(e);

        cell.state++;
        if (cell.state == cell.getSecondaryItem().getPreprocessingStageCount())
            cell.startTime = GameContext.instance().now();
        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience,
                cell.getSecondaryItem().experience / cell.getSecondaryItem().preparationStages.size(), cell);

        UserInfo userInfo = GameContext.instance().userInfo;
        UserInfo.GainMasteryResult result = userInfo.gainMastery(cell.secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
        BoardManagerBase.showItemMasteryRankedUpDialog(result);

        // The tutorial is advanced after rewards so its step sees the updated cell.
        TutorialParser.instance().advancePreparationOnCell(cell);

        cell.refreshView();
        return true;
    }

    /**
     * A constructable can be built only while under construction and with every part present in
     * storage.
     */
    public boolean canBuildConstructable(Cell cell) {
        // You can only build it if all the parts are there
        if (missingParts(cell.itemId).isEmpty() && cell.isUnderConstruction()) {
            return true;
        }

        return false;
    }

    /**
     * Finishes building a constructable: it clears the construction bit, sets the start time to
     * the event time plus any build maturity, counts the item for quests, takes the parts out of
     * storage, and queues the finish experience.
     */
    public boolean buildConstructable(Cell cell) {
        if (canBuildConstructable(cell)) {
            ChangeEvent.BuildConstructable event = new ChangeEvent.BuildConstructable();
            event.time = GameContext.instance().now();
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;
            GameContext.instance().addChangeEvent(event);

            cell.flags &= ~0x100;
            if (cell.getItem() != null && cell.getItem().buildMaturity > 0) {
                cell.startTime = event.time + cell.getItem().buildMaturity;
            } else {
                cell.startTime = event.time;
            }

            QuestManager.instance().gainItem(cell.getItem(), 1);

            // unstore the items used for building this constructable
            UserInfo user = GameContext.instance().userInfo;
            Item item = cell.getItem();
            // Each part key is an item id, and its quantity is removed from the player's storage.
            for (String key : cell.getItem().parts().keySet()) {
                StormHashMap data = item.parts().getDictionary(key);

                int quantity = data.getInt("quantity");
                user.unstoreItem(Integer.valueOf(key), quantity);
            }

            UserAchievement.increaseItemCountRankIfNeeded(true, true);

            List<Integer> gains = item.netFinishExperience();
            for (int reward : gains) {
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, reward, cell);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Credits a collected reward. Cash and karma go straight to UserInfo, and the karma bar is
     * redrawn. Experience raises only the displayed experience. Food moves from pending to owned.
     * Other types are ignored.
     */
    @Override
    public void rewardCollected(InteractiveReward.RewardType aRewardType, int aReward) {
        GameContext context = GameContext.instance();
        switch (aRewardType) {
        case Cash:
            context.userInfo.cash += aReward;
            break;

        case Experience:
            context.userInfo.setDisplayExperience(context.userInfo.displayExperience + aReward);
            break;

        case Karma:
            context.userInfo.karmaAmount += aReward;
            GameActivity gvc = CallCenter.getGameActivity();
            gvc.updateKarmaBar();
            break;
        
        case Food:
            context.userInfo.food += aReward;
            context.userInfo.pendingFood -= aReward;
            break;

        default:
            break;
        }
    }

    /**
     * Parts still needed to build an item, keyed by part item id, each with the shortfall quantity
     * and the part's name. Example: 5 needed with 3 stored gives quantity 2. The map is empty when
     * the item has no parts or none are short.
     */
    public StormHashMap missingParts(int itemId) {
        Item item = Item.loadById(itemId);
        StormHashMap missingParts;
        if (item.parts() == null) {
            missingParts = new StormHashMap();
        }
        else {
            StormHashMap parts = item.parts();
            missingParts = new StormHashMap();

            for (String key : parts.keySet()) {

                StormHashMap data = parts.getDictionary(key);

                int quantityInInventory = numberOfItemsInStorage(Integer.valueOf(key));
                int quantityNeeded = data.getInt("quantity") - quantityInInventory;

                if (quantityNeeded > 0) {
                    StormHashMap part = new StormHashMap();
                    part.put("quantity", quantityNeeded);
                    String newURL = Item.loadById(Integer.valueOf(key)).name;

                    part.put("name", newURL);
                    missingParts.put(key, part);
                }
            }
        }

        return missingParts;
    }

    /**
     * No DJ set exists here.
     */
    public DjSet getCurrentDjSet() {
        return null;
    }

    /**
     * Counts built board cells and stored copies by category and subcategory on a fixed 10 by 6
     * grid; values outside the grid are dropped. Only nonzero counts appear in the returned nested
     * map.
     */
    public HashMap<Integer, HashMap<Integer, Integer>> itemCountByCategory() {

        final int NUM_CATEGORIES = 10;
        final int NUM_SUBCATEGORIES = 6;

        int[][] counts = new int[NUM_CATEGORIES][NUM_SUBCATEGORIES];

        for (Cell cell : GameContext.instance().board.cells) {
            if (cell.getItem() != null) {
                int cat = cell.getItem().category;
                int subcat = cell.getItem().subcategory;

                if ((cat >= 0) && (subcat >= 0) && (cat < NUM_CATEGORIES) && (subcat < NUM_SUBCATEGORIES)) {
                    // Cells under construction or being built are not counted.
                    if (!cell.isUnderConstruction() && !cell.isBeingBuilt()) {
                        counts[cat][subcat]++;
                    }
                }
            }
        }

        // Stored stacks add their whole count, with the category read from the stack's item.
        for (UserItem ui : GameContext.instance().storedItems().values()) {
            if (ui != null) {
                int quantity = ui.count;
                if (quantity > 0) {
                    Item item = Item.loadById(ui.itemId);
                    int cat = item.category;
                    int subcat = item.subcategory;

                    if ((cat >= 0) && (subcat >= 0) && (cat < NUM_CATEGORIES) && (subcat < NUM_SUBCATEGORIES)) {
                        counts[cat][subcat] += quantity;
                    }
                }
            }
        }

        HashMap<Integer, HashMap<Integer, Integer>> countBySubcatBycat = new HashMap<Integer, HashMap<Integer, Integer>>();
        for (int cat = 0; cat < NUM_CATEGORIES; cat++) {
            Integer catBox = new Integer(cat);
            for (int subcat = 0; subcat < NUM_SUBCATEGORIES; subcat++) {
                if (counts[cat][subcat] > 0) {
                    HashMap<Integer, Integer> countBySubcat = countBySubcatBycat.get(catBox);
                    if (countBySubcat == null) {
                        countBySubcat = new HashMap<Integer, Integer>();
                        countBySubcatBycat.put(catBox, countBySubcat);
                    }
                    Integer subcatBox = new Integer(subcat);
                    countBySubcat.put(subcatBox, new Integer(counts[cat][subcat]));
                }
            }
        }

        return countBySubcatBycat;
    }

    /**
     * Spends favor to unlock one more factory slot, which raises the limit hasMaxFactories uses.
     * If favor is short the insufficient-favor dialog is shown and false is returned.
     */
    public boolean unlockSlot(int cost) {
        if (cost > GameContext.instance().userInfo.favorAmount) {
            DialogManager.instance().showDialog(CallCenter.getGameActivity(), "dialogInsufficientFP");
            return false;
        }

        ChangeEvent.UnlockSlot event = new ChangeEvent.UnlockSlot();
        event.time = GameContext.instance().now();
        GameContext.instance().addChangeEvent(event);

        GameContext.instance().userInfo.slotsUnlocked++;
        GameContext.instance().userInfo.adjustFavorAmount(cost);

        return true;
    }

    /**
     * Hook for subclasses; does nothing by default.
     * @param cell the moved cell
     * @param time the time the cell was moved
     */
    public void cellMoved(Cell cell, int time) {

    }

    /**
     * Hook for subclasses; does nothing by default.
     * @param cell the added cell
     * @param time the time the cell was added
     */
    public void cellAdded(Cell cell, int time) {

    }

    /**
     * Hook for subclasses; does nothing by default.
     * @param cell the unstored cell
     * @param time the time the cell was unstored
     */
    public void cellUnstored(Cell cell, int time) {

    }

    /**
     * Hook for subclasses; does nothing by default.
     * @param cell the stored cell
     * @param time the time the cell was stored
     */
    public void cellStored(Cell cell, int time) {

    }

    /**
     * Hook for subclasses; does nothing by default.
     * @param cell the sold cell
     * @param time the time the cell was sold
     */
    public void cellSold(Cell cell, int time) {

    }

    /**
     * Adds each nonzero stored stack's count to the map under its item id, summing with any count
     * already present.
     */
    private void addOffBoardItemCountsToDictionary(HashMap<Integer, Integer> itemCounts) {
        for (UserItem ui : GameContext.instance().storedItems().values()) {
            if (ui.count != 0) {
                int count = ui.count;
                if (itemCounts.containsKey(ui.itemId)) {
                    count += itemCounts.get(ui.itemId);
                }
                itemCounts.put(ui.itemId, count);
            }
        }
    }

    /**
     * Counts for stored items only.
     */
    public HashMap<Integer, Integer> offBoardItemCounts() {
        HashMap<Integer, Integer> itemCounts = new HashMap<Integer, Integer>();
        addOffBoardItemCountsToDictionary(itemCounts);
        return itemCounts;
    }

    /**
     * Starts from the board's own item counts and adds stored counts to that same map.
     */
    public HashMap<Integer, Integer> onAndOffBoardItemCounts() {
        HashMap<Integer, Integer> itemCounts = GameContext.instance().board.itemCounts();
        addOffBoardItemCountsToDictionary(itemCounts);
        return itemCounts;
    }

    /**
     * No citizen counts are provided here.
     */
    public HashMap<String, Integer> numberOfCitizensForEachCitizenType() {
        return null;
    }

    /**
     * True when a stored copy exists; otherwise the player must afford the item and meet its group
     * size and level rules, with unlocked items waiving the level rule. The storage lookup uses
     * the id as given, not its unrotated form.
     */
    public boolean canUnstoreOrBuyItemId(int itemId) {
        UserItem ui = GameContext.instance().storedItems().get(String.valueOf(itemId));
        if ((ui == null) || (ui.count <= 0)) {
            UserInfo userInfo = GameContext.instance().userInfo;
            Item item = Item.loadById(itemId);
            if ((userInfo.cash < item.cost) || (userInfo.favorAmount < item.favorCost) || (userInfo.groupSize < item.minGroupSize)
                    || ((userInfo.getLevel() < item.minLevel) && (item.isUnlocked() == false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes one stored copy when available and returns false, meaning nothing was bought;
     * otherwise it charges the item's cash and favor and returns true. A stack taken down to 0
     * stays in the map.
     */
    public boolean unstoreOrBuyItemId(int itemId) {
        UserItem ui = GameContext.instance().storedItems().get(String.valueOf(itemId));
        if ((ui != null) && (ui.count > 0)) {
            ui.count--;

            Item item = Item.loadById(ui.itemId);
            // Items with flag bit 4 set also refresh the market tab mode before the market view is
            // updated.
            if ((item.flags & 4) != 0)
            {
                CallCenter.getGameActivity().refreshMarketTabMode();
            }
            CallCenter.getGameActivity().updateMarketTabView();

            return false;
        } else {
            UserInfo userInfo = GameContext.instance().userInfo;
            Item item = Item.loadById(itemId);

            flushCachedQuantityChangesIfNecessary(item.cost);

            userInfo.cash -= item.cost;
            userInfo.favorAmount -= item.favorCost;

            userInfo.totalSpentCash += (int) item.cost;
            userInfo.totalSpentFavorPoints += item.favorCost;
            UserAchievement.increaseRankIfNeeded(70, true, true);
            UserAchievement.increaseRankIfNeeded(60, true, true);
        }

        return true;
    }

    public boolean isItemOnBoard(int itemId) {
        // Always false here, whatever the item.
        return false;
    }

    /**
     * Rotates a chair to face an adjacent dining table. Neighbours are checked in this order with
     * these rotation offsets added to the unrotated id: z+1 gives 0, x+1 gives 100, z-1 gives 200
     * and x-1 gives 300. Example: a table only on the x-1 side gives unrotated id plus 300. With
     * no adjacent table, or for a non-chair or non-rotatable item, the requested id is returned.
     */
    public int alignChairWithTable(Vertex point, int newItemId) {
        Item item = Item.loadById(newItemId);
        if (item == null || item.isChair() == false || item.isRotatable() == false) {
            return newItemId;
        }

        int unrotatedItemId = item.getUnrotatedItemId();
        int chairX = (int) point.x;
        int chairZ = (int) point.z;
        Vertex v = Vertex.make(point);
        int offsetForNewRotation = 0;
        Board board = Board.currentBoard();
        // i runs 1 then -1; each side check adds 100 to the offset whether or not it matched.
        for (int i = 1; i >= -1; i -= 2) {
            // top or bottom
            v.z = chairZ + i;
            v.x = chairX;

            Cell c = board.getCell(v);
            if (c != null && c.getItem().isDiningTable()) {
                return unrotatedItemId + offsetForNewRotation;
            }
            offsetForNewRotation += 100;

            // right or left
            v.z = chairZ;
            v.x = chairX + i;

            c = board.getCell(v);
            if (c != null && c.getItem().isDiningTable()) {
                return unrotatedItemId + offsetForNewRotation;
            }
            offsetForNewRotation += 100;
        }

        // no dining table next to the chair: keep the requested item
        return newItemId;
    }

    /**
     * Prorates with a one-second unit, using the current time.
     */
    public static int proratedFertilizeCostWithMaturityCostStart(int maturity, int fertilizeCost, int startTime) {
        final int bogusHack = 1;
        return BoardManagerBase.proratedFertilizeCostWithMaturityCostStartInterval(maturity, fertilizeCost, startTime, bogusHack);
    }

    /**
     * Prorates with a one-second unit at the given time.
     */
    public static int proratedFertilizeCostWithMaturityCostStartNow(int maturity, int fertilizeCost, int startTime, int now) {
        final int bogusHack = 1;
        return BoardManagerBase.proratedFertilizeCostWithMaturityCostStartNowInterval(maturity, fertilizeCost, startTime, now, bogusHack);
    }

    public static int proratedFertilizeCostWithMaturityCostStartInterval(int maturity, int fertilizeCost, int startTime, int timeInSecondsPerFump) {
        int now = GameContext.instance().now();
        int results = BoardManagerBase.proratedFertilizeCostWithMaturityCostStartNowInterval(maturity, fertilizeCost, startTime, now, timeInSecondsPerFump);
        return results;
    }
    
    /**
     * Favor cost for the remaining share of maturity. Maturity is split into units of the given
     * seconds, each worth fertilizeCost divided by the unit count, and the remaining time in units
     * is priced and rounded up. Example: maturity 3600, cost 10, unit 1 and 1800 seconds elapsed
     * give 5. The result is never negative.
     */
    public static int proratedFertilizeCostWithMaturityCostStartNowInterval(int maturity, int fertilizeCost, int startTime, int now, int timeInSecondsPerFump) {
        double elapsedTime = now - startTime;
        // A start time in the future counts as no time elapsed, so the full cost applies.
        if (elapsedTime < 0) {
            elapsedTime = 0;
        }
        double remainingTime = maturity - elapsedTime;

        int timeUnits = (int) Math.ceil(maturity / (double) timeInSecondsPerFump);

        // A maturity of 0 means nothing remains to skip, so the cost is 0.
        if (timeUnits == 0) {
            return 0;
        }

        double perTimeUnitFertilizeCost = fertilizeCost / (double) timeUnits;

        double dCost = perTimeUnitFertilizeCost * (remainingTime / timeInSecondsPerFump);
        dCost = Math.ceil(dCost);

        // Once elapsed time passes maturity the cost would be negative, so it is clamped to 0.
        int iCost = Math.max(0, (int) dCost);

        return iCost;
    }
}
