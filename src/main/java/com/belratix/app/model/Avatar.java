/*
 * Drives one restaurant customer through a state machine, from arriving at a door to leaving
 * again. act() is called repeatedly, runs the step for the current AvatarState and returns true
 * when the state changed. The avatar walks to the closest host table, takes a free chair and
 * table, orders through the Waiter and eats for a configured time. It then pays and rates the
 * restaurant, and walks back out through a door. Chair, table, host table and door are board cells
 * and walls that are reserved, shown and redrawn as the avatar moves, while door closing and table
 * cleanup run later through game loop timers.
 */
package com.belratix.app.model;

import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.view.AvatarDriveStar;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Uses the AvatarBase fields x, z, path, stepProgress, reachedDestination, avatarOrientation,
 * emotionState and hide, and sets them here as the state changes.
 */
public class Avatar extends AvatarBase {
    /**
     * Delay in seconds between opening a door and the timer that closes it again.
     */
    private static final float CLOSE_DOOR_DELAY = 0.8f;
    /**
     * Indices into textures: EAT, SIT and WALK follow the order of ACTION_SUFFIXES, and
     * WAIT_FOR_TABLE is the extra slot filled at the end of createTextures.
     */
    protected static final int EAT = 0;
    protected static final int SIT = 1;
    protected static final int WAIT_FOR_TABLE = 3;
    protected static final int WALK = 2;
    protected Cell chair;
    protected Item dishOrdered;
    protected Wall.RestaurantDoor door;
    /**
     * Counts processActionAnimation calls modulo 4, so the eating check there runs on one call in
     * four.
     */
    private int frameCounter;
    protected Cell hostTable;
    /**
     * Set by openDoorToEnter; leaveRestaurant schedules a door close only while this is still
     * true.
     */
    private boolean isDoorOpen;
    /**
     * act() dispatches on this value, and isActive treats only Out as inactive.
     */
    public AvatarState state;
    protected Cell table;
    /**
     * Sprite file names indexed as [action][orientation][frame], built by createTextures; null
     * until a type is chosen and again after dealloc.
     */
    protected String[][][] textures;
    protected Map<String, Map<String, List<String>>> texturesDictionary;
    /**
     * Game times from GameContext.now(): timeArrived starts the table wait limit, timeSeated the
     * food wait limit and timeServed the eating time.
     */
    protected int timeArrived;
    protected int timeEmotionStateEstablished;
    protected int timeHappinessEstablished;
    protected int timeSeated;
    protected int timeServed;
    protected Map<String, Map<String, List<String>>> walkingTexturesDictionary;
    protected static final String[] ACTION_SUFFIXES = {"eat", "sit", "walk"};
    protected static final String[] ORIENTATION_SUFFIXES = {"SW", "SE", "NE", "NW"};
    /**
     * Frame suffixes per action in ACTION_SUFFIXES order: eat has three, sit has only 0001 and
     * walk has four.
     */
    protected static final String[][] FRAMES = {new String[]{"0000", "0001", "0002"}, new String[]{"0001"}, new String[]{"0000", "0001", "0002", "0003"}};
    protected float stepSizeX;
    protected float stepSizeZ;

    public enum AvatarState {
        Out,
        Fresh,
        WaitingForTable,
        WalkingToTable,
        WaitingForFood,
        Eating,
        DoneEating,
        WalkingOut,
        Leaving,
        IsHost,
        OnDoorToLeave
    }

    /**
     * Read from GameContext on every call, so these always reflect the current appConstants.
     */
    public static final int GOOD_RATING() {
        return GameContext.instance().appConstants.goodRating;
    }

    public static final int RESTAURANT_FULL_RATING() {
        return GameContext.instance().appConstants.restaurantFullRating;
    }

    public static final int NO_FOOD_RATING() {
        return GameContext.instance().appConstants.noFoodRating;
    }

    public static final float STEP_SIZE() {
        return GameContext.instance().appConstants.avatarStepSize;
    }

    @Override
    public void randomizeType() {
        List<?> avatarTextures = GameContext.instance().driveStarData.getArray("avatarTextures");
        // Picks one entry uniformly: with 5 entries, Math.random() * 5 truncates to an index from
        // 0 to 4; an empty array leaves index 0, which get cannot return.
        int randomAvatarType = (int) (Math.random() * avatarTextures.size());
        createTextures(avatarTextures.get(randomAvatarType).toString());
    }

    /**
     * Builds each name as type_action_orientation_frame.s8i; for type "t", the walking frames
     * facing NE run from t_walk_NE_0000.s8i to t_walk_NE_0003.s8i.
     */
    protected void createTextures(String type) {
        // One slot more than ACTION_SUFFIXES, for the waiting-for-table images added after the
        // loop.
        this.textures = new String[ACTION_SUFFIXES.length + 1][][];
        for (int action = 0; action < ACTION_SUFFIXES.length; action++) {
            String[][] dictAction = new String[ORIENTATION_SUFFIXES.length][];
            this.textures[action] = dictAction;
            for (int orientationIndex = 0; orientationIndex < ORIENTATION_SUFFIXES.length; orientationIndex++) {
                String[] dictOrientation = new String[FRAMES[action].length];
                dictAction[orientationIndex] = dictOrientation;
                for (int frameIndex = 0; frameIndex < FRAMES[action].length; frameIndex++) {
                    dictOrientation[frameIndex] = String.format("%s_%s_%s_%s.s8i", type, ACTION_SUFFIXES[action], ORIENTATION_SUFFIXES[orientationIndex], FRAMES[action][frameIndex]);
                }
            }
        }
        // Waiting-for-table textures reuse the second walking frame of each orientation.
        String[][] walkTextures = this.textures[2];
        // Each orientation gets a one-element array, so getTextures returns a single still frame
        // while the avatar waits.
        String[][] newAction = new String[ORIENTATION_SUFFIXES.length][];
        for (int i = 0; i < ORIENTATION_SUFFIXES.length; i++) {
            newAction[i] = new String[1];
            newAction[i][0] = walkTextures[i][1];
        }
        this.textures[3] = newAction;
    }

    /**
     * Only runs from Fresh. With no current board the state stays Fresh and the next act() tries
     * again; with no usable door the avatar goes straight to Out without ever being shown.
     */
    protected void enterRestaurant() {
        if (this.state == AvatarState.Fresh) {
            Board board = Board.currentBoard();
            if (board != null) {
                this.timeArrived = GameContext.instance().now();
                WallFeature wallF = (WallFeature) board.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
                this.door = wallF.findARandomUsableDoor();
                if (this.door != null) {
                    // Places the avatar on the door, opens it facing inward, shows the avatar and
                    // starts the close timer CLOSE_DOOR_DELAY seconds later.
                    Vertex v = wallF.locationForDoor(this.door);
                    this.emotionState = AvatarBase.AvatarEmotionState.None;
                    this.state = AvatarState.WaitingForTable;
                    this.reachedDestination = false;
                    this.x = v.x;
                    this.z = v.z;
                    openDoorToEnter(true);
                    setHide(false);
                    refreshView();
                    setCloseDoorTimer(CLOSE_DOOR_DELAY);
                    return;
                }
                this.state = AvatarState.Out;
                return;
            }
            return;
        }
        Log.d("RestaurantApp", "Tried to enter restaurant from invalid state");
    }

    /**
     * Returns false without changing state when more than maxAvatarWaitTime has passed since
     * arrival or no free table exists; act() then calls leaveIfRestaurantFull.
     */
    protected boolean seat() {
        if (this.state == AvatarState.WaitingForTable) {
            if (GameContext.instance().now() - this.timeArrived <= GameContext.instance().appConstants.maxAvatarWaitTime) {
                // findFreeTable returns the chair at index 0 and the table at index 1, or null.
                Cell[] chairAndTable = BoardManager.instance().findFreeTable(this.door);
                if (chairAndTable == null) {
                    return false;
                }
                this.chair = chairAndTable[0];
                this.table = chairAndTable[1];
                // Reserves the pair: the chair holds this avatar but hides it until sitDown, and
                // the table stays reserved until cleanTable.
                this.chair.setHideAvatar(true);
                this.chair.setAvatar(this);
                this.table.setTableReserved(true);
                this.stepProgress = 0.0f;
                Vertex start = Vertex.make(this.x, 0.0f, this.z);
                // Chair coordinates are divided by 120 to give the path end point in the avatar's
                // x and z; a chair at x 360 gives 3.
                Vertex end = Vertex.make(this.chair.x / 120, 0.0f, this.chair.z / 120);
                setPath(start, end, Board.currentBoard().pathFinder());
                this.reachedDestination = false;
                this.state = AvatarState.WalkingToTable;
                return true;
            }
            return false;
        }
        Log.d("RestaurantApp", "Tried to find seat for avatar from invalid state");
        return false;
    }

    /**
     * Only valid in Leaving. Reuses the entry door or picks a random one; with no door it returns
     * false, and act() then removes the avatar at once through leaveRestaurant.
     */
    protected boolean walkOut() {
        if (this.state != AvatarState.Leaving) {
            Log.d("RestaurantApp", "Tried walking out from invalid state");
            return false;
        }
        WallFeature wallF = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        if (this.door == null) {
            this.door = wallF.findARandomUsableDoor();
        }
        boolean ret = false;
        if (this.door != null) {
            Vertex v = wallF.locationForDoor(this.door);
            this.reachedDestination = false;
            setHide(false);
            Vertex start = Vertex.make(this.x, 0.0f, this.z);
            Vertex end = Vertex.make(v.x, 0.0f, v.z);
            this.stepProgress = 0.0f;
            setPath(start, end, Board.currentBoard().pathFinder());
            // The chair drops this avatar and is redrawn; clearing chair here makes
            // leaveRestaurant skip it later.
            if (this.chair != null) {
                this.chair.setAvatar(null);
                this.chair.refreshView();
                this.chair = null;
            }
            this.state = AvatarState.WalkingOut;
            ret = true;
        }
        return ret;
    }

    /**
     * Runs when the walk to the chair ends. The orientation comes from the chair's rotation if it
     * can rotate, otherwise from facing the table; the chair then draws the avatar, the avatar's
     * own view is hidden, and timeSeated starts the food wait.
     */
    protected void sitDown() {
        if (this.state == AvatarState.WalkingToTable) {
            this.state = AvatarState.WaitingForFood;
            if (this.chair.getItem().isRotatable()) {
                this.avatarOrientation = this.chair.getItem().getRotation();
            } else {
                turnToCell(this.table);
            }
            this.chair.setHideAvatar(false);
            this.chair.refreshView();
            this.timeSeated = GameContext.instance().now();
            setHide(true);
            refreshView();
            return;
        }
        Log.d("RestaurantApp", "Tried to sit avatar into chair from invalid state");
    }

    protected boolean orderFood() {
        if (this.state != AvatarState.WaitingForFood) {
            Log.d("RestaurantApp", "Tried to order food from invalid state");
            return false;
        }
        // Waiter.orderFood returns the dish or null; on null the state stays WaitingForFood and a
        // later act() orders again.
        this.dishOrdered = Waiter.instance().orderFood(this.table);
        if (this.dishOrdered != null) {
            this.timeServed = GameContext.instance().now();
            this.state = AvatarState.Eating;
            this.table.refreshView();
            this.chair.refreshView();
            return true;
        }
        return false;
    }

    /**
     * Once avatarEatingTime has passed since timeServed, moves to Leaving, rates GOOD_RATING, pays
     * for dishOrdered and flags the table; the chair is redrawn on every call made while Eating.
     */
    public void eat() {
        if (this.state == AvatarState.Eating) {
            if (GameContext.instance().now() - this.timeServed >= GameContext.instance().appConstants.avatarEatingTime) {
                this.state = AvatarState.Leaving;
                rateRestaurant(GOOD_RATING());
                collectMoney();
                this.timeHappinessEstablished = GameContext.instance().now();
                this.table.flags |= 0x2000;
                this.table.refreshView();
            }
            if (this.chair != null) {
                this.chair.refreshView();
            }
        }
    }

    @Override
    public boolean processActionAnimation() {
        // The check runs only when frameCounter is 0: counts 1, 2 and 3 skip it, then the counter
        // wraps back to 0. Finishing here also sets the Happy emotion; the method always returns
        // false.
        if (this.frameCounter == 0 && this.state == AvatarState.Eating) {
            if (GameContext.instance().now() - this.timeServed >= GameContext.instance().appConstants.avatarEatingTime) {
                this.emotionState = AvatarBase.AvatarEmotionState.Happy;
                this.state = AvatarState.Leaving;
                rateRestaurant(GOOD_RATING());
                collectMoney();
                this.timeEmotionStateEstablished = GameContext.instance().now();
                this.table.flags |= 0x2000;
                this.table.refreshView();
            } else if (this.chair != null) {
                this.chair.refreshView();
            }
        }
        this.frameCounter = (this.frameCounter + 1) % 4;
        return false;
    }

    /**
     * Adds rating to happiness and clamps the result to baseRating..maxRating. For example,
     * happiness 90 plus rating 20 with maxRating 100 stores 100. On a foreign board nothing
     * changes.
     */
    protected void rateRestaurant(int rating) {
        if (!GameContext.instance().isCurrentBoardForeign()) {
            int temp = GameContext.instance().userInfo.happiness + rating;
            AppConstants appConstants = GameContext.instance().appConstants;
            if (temp < appConstants.baseRating) {
                GameContext.instance().userInfo.happiness = appConstants.baseRating;
            } else if (temp > appConstants.maxRating) {
                GameContext.instance().userInfo.happiness = appConstants.maxRating;
            } else {
                GameContext.instance().userInfo.happiness = temp;
            }
            CallCenter.getGameActivity().refreshRating();
        }
    }

    /**
     * Reads dishOrdered, so it must run only after orderFood succeeded; each caller in this class
     * checks for Eating first. No cash is added on a foreign board.
     */
    protected void collectMoney() {
        if (!GameContext.instance().isCurrentBoardForeign()) {
            GameContext.instance().userInfo.cash += this.dishOrdered.getIncomePerUnit();
        }
    }

    protected void closeDoor() {
        // Picks the wall tile the same way openDoorToEnter does, using the avatar's position at
        // the moment the timer fires: the x wall at column (int) x when z is 0 and that column
        // holds a door, otherwise the z wall at (int) z. For example, x 3.6 gives column 3.
        WallFeature wallF = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        Wall wallx = wallF.wallx();
        Wall wallz = wallF.wallz();
        Item it = Item.loadById(wallx.getDecorationItemId((int) this.x));
        if (this.z == 0.0f && it != null && it.isDoor()) {
            if (wallx.getWallTile((int) this.x) != null) {
                wallx.getWallTile((int) this.x).setOpenDoor(false);
                wallx.refreshView();
                return;
            }
            return;
        }
        if (wallz.getWallTile((int) this.z) != null) {
            wallz.getWallTile((int) this.z).setOpenDoor(false);
            wallz.refreshView();
        }
    }

    @Override
    public void openDoorToEnter(boolean open) {
        WallFeature wallF = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        Wall wallx = wallF.wallx();
        Wall wallz = wallF.wallz();
        Item it = Item.loadById(wallx.getDecorationItemId((int) this.x));
        if (this.z == 0.0f && it != null && it.isDoor()) {
            // The open flag only picks the orientation: 0 or 1 when entering, 2 or 3 when leaving,
            // depending on the wall. The door tile is set open in both cases.
            this.avatarOrientation = open ? 0 : 2;
            if (wallx.getWallTile((int) this.x) != null) {
                wallx.getWallTile((int) this.x).setOpenDoor(true);
                wallx.refreshView();
            }
        } else {
            this.avatarOrientation = open ? 1 : 3;
            if (wallz.getWallTile((int) this.z) != null) {
                wallz.getWallTile((int) this.z).setOpenDoor(true);
                wallz.refreshView();
            }
        }
        this.isDoorOpen = true;
    }

    /**
     * Ends the visit: frees the chair, schedules the door close, releases the table, hides and
     * detaches the view, reports to the tutorial and sets the state to Out.
     */
    protected void leaveRestaurant() {
        if (this.chair != null) {
            this.chair.setAvatar(null);
            this.chair.refreshView();
            this.chair = null;
        }
        // setCloseDoorTimer itself clears isDoorOpen, so the close is scheduled at most once until
        // a door is opened again.
        if (this.isDoorOpen) {
            setCloseDoorTimer(CLOSE_DOOR_DELAY);
            this.isDoorOpen = false;
        }
        cleanTable();
        setHide(true);
        refreshView();
        clearAssociatedView();
        if (TutorialParser.instance().isUserInTutorial()) {
            TutorialParser.instance().avatarDoneConsumming();
        }
        this.state = AvatarState.Out;
        this.emotionState = AvatarBase.AvatarEmotionState.None;
    }

    /**
     * Runs from the timer set in the Leaving step and again from leaveRestaurant; after the first
     * run table is null, so the reservation is cleared only once.
     */
    protected void cleanTable() {
        Waiter.instance().cleanup(this.table);
        if (this.table != null) {
            this.table.setTableReserved(false);
            this.table = null;
        }
    }

    @Override
    public void reset() {
        // A customer reset in the middle of a meal still rates and pays as if finished, then
        // leaves and drops all cell references before AvatarBase resets.
        if (this.state == AvatarState.Eating) {
            rateRestaurant(GOOD_RATING());
            collectMoney();
        }
        leaveRestaurant();
        this.chair = null;
        this.table = null;
        this.hostTable = null;
        super.reset();
    }

    @Override
    public boolean isActive() {
        return this.state != AvatarState.Out;
    }

    protected boolean goToHostTable() {
        Board board = Board.currentBoard();
        Vertex start = Vertex.make(this.x, 0.0f, this.z);
        // Returns false when the board has no host table; act() then marks the avatar Waiting.
        Cell cell = board.findClosestHostTable(start);
        if (cell == null) {
            return false;
        }
        if (this.hostTable != cell) {
            this.hostTable = cell;
        }
        Vertex start2 = Vertex.make(this.x, 0.0f, this.z);
        Vertex end = Vertex.make(cell.x / 120, 0.0f, cell.z / 120);
        setPath(start2, end, board.pathFinder());
        // An empty path means the avatar is already there, so the next WalkingToTable step counts
        // it as arrived.
        if (this.path.points.size() == 0) {
            this.reachedDestination = true;
            this.state = AvatarState.WalkingToTable;
        } else {
            List<Vertex> vertexs = this.path.points;
            // Drops the final point so the avatar stops one step short of the host table cell.
            vertexs.remove(vertexs.size() - 1);
            // With one point left the avatar only turns to face the cell, testing in order z
            // greater (0), x greater (1), z less (2) and x less (3); for example, a cell z of 6
            // after dividing by 120 against an avatar z of 4 gives 0. With more points,
            // reachedDestination is cleared so walking goes on.
            if (this.path.points.size() == 1) {
                if (cell.z / 120 > this.z) {
                    this.avatarOrientation = 0;
                } else if (cell.x / 120 > this.x) {
                    this.avatarOrientation = 1;
                } else if (cell.z / 120 < this.z) {
                    this.avatarOrientation = 2;
                } else if (cell.x / 120 < this.x) {
                    this.avatarOrientation = 3;
                }
            } else {
                this.reachedDestination = false;
            }
            this.state = AvatarState.WalkingToTable;
        }
        return true;
    }

    @Override
    public boolean act() {
        // ret is never set, so the result is true exactly when this call changed the state.
        boolean ret = false;
        AvatarState oldState = this.state;
        switch (this.state) {
            case Fresh:
                enterRestaurant();
                break;
            case WaitingForTable:
                // Here reachedDestination means the avatar already stands at the host table, so it
                // tries for a seat; a failed try keeps it waiting until leaveIfRestaurantFull
                // times out.
                if (this.reachedDestination) {
                    this.emotionState = AvatarBase.AvatarEmotionState.None;
                    if (!seat()) {
                        leaveIfRestaurantFull();
                        break;
                    }
                } else if (!goToHostTable()) {
                    this.emotionState = AvatarBase.AvatarEmotionState.Waiting;
                    leaveIfRestaurantFull();
                    break;
                }
                break;
            case WalkingToTable:
                if (this.reachedDestination) {
                    // A null chair means this walk went to the host table, so the avatar faces it
                    // and waits there with reachedDestination still true.
                    if (this.chair == null) {
                        turnToCell(this.hostTable);
                        this.state = AvatarState.WaitingForTable;
                        break;
                    } else {
                        sitDown();
                        break;
                    }
                }
                break;
            case WaitingForFood:
                // Food is ordered as soon as the waiter can serve. Otherwise the timeout counts
                // from timeSeated, and on leaving the avatar's own view is shown again.
                if (Waiter.instance().canServeCustomer()) {
                    orderFood();
                    break;
                } else if (GameContext.instance().now() > this.timeSeated + GameContext.instance().appConstants.maxAvatarWaitTime) {
                    this.emotionState = AvatarBase.AvatarEmotionState.Unhappy;
                    this.timeHappinessEstablished = GameContext.instance().now();
                    this.state = AvatarState.Leaving;
                    this.chair.refreshView();
                    setHide(false);
                    break;
                }
                break;
            case WalkingOut:
                // At the door the avatar turns outward and opens it; the next act() removes it.
                if (this.reachedDestination) {
                    openDoorToEnter(false);
                    this.state = AvatarState.OnDoorToLeave;
                    break;
                }
                break;
            case Leaving:
                // Shows the coin label, or rates NO_FOOD_RATING when Unhappy, then schedules table
                // cleanup before walking out.
                avatarRatingAnimation();
                setCleanTableTimer();
                this.reachedDestination = false;
                if (!walkOut()) {
                    leaveRestaurant();
                    break;
                }
                break;
            case OnDoorToLeave:
                leaveRestaurant();
                break;
        }
        if (oldState != this.state) {
            return true;
        }
        return false | ret;
    }

    protected void leaveIfRestaurantFull() {
        // Leaves only after maxAvatarWaitTime since arrival: with arrival at 100 and a limit of
        // 30, it leaves once now exceeds 130, and earlier calls do nothing.
        if (GameContext.instance().now() > this.timeArrived + GameContext.instance().appConstants.maxAvatarWaitTime) {
            rateRestaurant(RESTAURANT_FULL_RATING());
            this.emotionState = AvatarBase.AvatarEmotionState.Unhappy;
            this.timeHappinessEstablished = GameContext.instance().now();
            this.state = AvatarState.Leaving;
            refreshView();
        }
    }

    protected void avatarRatingAnimation() {
        List<Long> list = new ArrayList<>();
        // Reads dishOrdered unless Unhappy; within this class, every path into Leaving that skips
        // eating sets Unhappy first.
        if (AvatarBase.AvatarEmotionState.Unhappy != this.emotionState) {
            // The label list holds the income first and the coin drawable id second.
            list.add(new Long(this.dishOrdered.getIncomePerUnit()));
            list.add(new Long(R.drawable.coins_small));
            CallCenter.getGameActivity().showAnimatedLabel(list, Vertex.make(this.x, 0.0f, this.z));
            return;
        }
        rateRestaurant(NO_FOOD_RATING());
    }

    protected void setCleanTableTimer() {
        // Adding hashCode to the name gives each avatar its own timer name; the 1.0 sits in the
        // slot where setCloseDoorTimer passes seconds, so cleanup runs one second later.
        GameLoopTimerSelector timer = GameLoopTimerSelector.timerSelector("Avatar.cleanTable()" + String.valueOf(hashCode()), new Runnable() {
            @Override
            public void run() {
                Avatar.this.cleanTable();
            }
        }, 1.0d, 0.0d, true);
        GameController.instance().addGameLoopTimerSelector(timer, true);
    }

    protected void setCloseDoorTimer(float timeInSeconds) {
        this.isDoorOpen = false;
        GameLoopTimerSelector timer = GameLoopTimerSelector.timerSelector("Avatar.closeDoor()" + String.valueOf(hashCode()), new Runnable() {
            @Override
            public void run() {
                Avatar.this.closeDoor();
            }
        }, timeInSeconds, 0.0d, true);
        GameController.instance().addGameLoopTimerSelector(timer, true);
    }

    protected static String getTexture(String type, int action, int orientation, int frame) {
        // Uses the same format as createTextures; getTexture("t", 1, 2, 0) gives
        // t_sit_NE_0001.s8i.
        return String.format("%s_%s_%s_%s.s8i", type, ACTION_SUFFIXES[action], ORIENTATION_SUFFIXES[orientation], FRAMES[action][frame]);
    }

    @Override
    public List<String> getTextures() {
        String texturePrefix;
        List<String> ret;
        String[][] orientedTextures = null;
        if (this.state == AvatarState.IsHost) {
            String avatarStr = null;
            if (GameContext.instance().isCurrentBoardForeign() && GameContext.instance().foreignProfileInfo != null) {
                avatarStr = GameContext.instance().foreignProfileInfo.avatar;
            } else if (GameContext.instance().userInfo != null) {
                avatarStr = GameContext.instance().userInfo.avatar;
            }
            // Only that exact avatar string selects the boy chef sprite; any other value,
            // including null, gives girl.
            String gender = avatarStr != null && avatarStr.equals("{\"gender\":\"male\"}") ? "boy" : "girl";
            // Orientations 2 and 3 show the NE stance; all others show SE.
            texturePrefix = this.avatarOrientation == 2 || this.avatarOrientation == 3 ? "NE" : "SE";
            ret = new ArrayList<>(1);
            ret.add(String.format("%s_chef_01_stand_%s_0001.s8i", gender, texturePrefix));
        } else {
            // Seated states need both chair and table. The orientation comes from the chair's
            // rotation or from where the table lies relative to the chair, and it is stored back
            // into avatarOrientation.
            if (this.state == AvatarState.WaitingForFood || this.state == AvatarState.Eating) {
                int orientationPlus = 0;
                if (this.chair.getItem().isRotatable()) {
                    orientationPlus = this.chair.getItem().getRotation();
                } else if (this.table.z / 120 > this.chair.z / 120) {
                    orientationPlus = 0;
                } else if (this.table.x / 120 > this.chair.x / 120) {
                    orientationPlus = 1;
                } else if (this.table.z / 120 < this.chair.z / 120) {
                    orientationPlus = 2;
                } else if (this.table.x / 120 < this.chair.x / 120) {
                    orientationPlus = 3;
                }
                // Shows the sit frames while waiting for food and the eat frames while eating.
                int action = this.state == AvatarState.WaitingForFood ? 1 : 0;
                orientedTextures = this.textures[action];
                this.avatarOrientation = orientationPlus;
            } else if (this.state == AvatarState.WaitingForTable) {
                orientedTextures = this.textures[3];
            } else if (this.state != AvatarState.Out) {
                orientedTextures = this.textures[2];
            }
            if (orientedTextures != null) {
                // Only the SE and NE columns are used: 0 (SW) maps to 1 and 3 (NW) maps to 2, so
                // an orientation of 3 returns the NE frames.
                int orientation = this.avatarOrientation;
                if (orientation == 0) {
                    orientation = 1;
                } else if (orientation == 3) {
                    orientation = 2;
                }
                ret = Arrays.asList(orientedTextures[orientation]);
            } else {
                // An avatar in Out has no sprites, so null is returned.
                ret = null;
            }
        }
        return ret;
    }

    public boolean isHidden() {
        return this.hide;
    }

    public void setOrientation(int orientation) {
        this.avatarOrientation = orientation;
    }

    public int getOrientation() {
        return this.avatarOrientation;
    }

    public void setState(AvatarState s) {
        this.state = s;
    }

    public AvatarState getState() {
        return this.state;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return this.x;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getZ() {
        return this.z;
    }

    public Cell getTable() {
        return this.table;
    }

    @Override
    public void dealloc() {
        this.textures = null;
        this.table = null;
        this.hostTable = null;
        this.chair = null;
    }

    @Override
    public boolean walking() {
        // Only WalkingToTable and WalkingOut report walking.
        switch (this.state) {
            case WalkingToTable:
            case WalkingOut:
                return true;
            default:
                return false;
        }
    }

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return new AvatarDriveStar(this);
    }
}
