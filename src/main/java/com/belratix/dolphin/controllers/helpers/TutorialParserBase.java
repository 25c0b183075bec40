/*
 * Drives a step-by-step tutorial from a list of step dictionaries held in the game context, and
 * gates player input and interface elements while a step is active. resumeTutorialIfNeeded arms
 * loading; loadData binds the flow and the step index; updateTutorialUI then parses the current
 * step into messages, arrows, highlights, advance conditions and the allowed dictionary. Game
 * events funnel into actionPerformed, which removes matching advance conditions and moves to the
 * next step when none remain. tick, called repeatedly, times messages and auto-advances timed
 * steps. The many *Allowed queries answer true outside the tutorial and otherwise read the current
 * step's allowed dictionary, arrows or advance list.
 */
package com.belratix.dolphin.controllers.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.Camera;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.TutorialArrowModel;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ClientApi;
import com.belratix.dolphin.view.TutorialVisitDialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base tutorial driver; the empty hooks such as showDialogIfNeeded and refreshQuestButton let a
 * subclass add behaviour, and the arrow offsets are exposed through overridable methods.
 */
public class TutorialParserBase {
    /**
     * Names ending in _ACTION are compared with the "action" string of a step's advance
     * conditions; names ending in _ALLOWED, plus navigation, tools and visitNeighbor, are read as
     * keys of the step's allowed dictionary. FULL_MARKET_ALLOWED is instead compared with the
     * value stored under "market".
     */
    protected static final String CANCEL_BUTTON_ALLOWED = "cancelButton";
    protected static final String CHOOSE_AVATAR_ACTION = "chooseAvatar";
    protected static final String CLOSE_MARKET_ACTION = "closeMarket";
    protected static final String DONE_BUTTON_ALLOWED = "doneButton";
    protected static final String DONE_ACTION = "tapDone";
    protected static final String EMPTY_CLICK_ACTION = "emptyClick";
    protected static final String FULL_MARKET_ALLOWED = "full";
    protected static final String GO_HOME_ACTION = "goHome";
    protected static final String HOME_BUTTON_ALLOWED = "homeButton";
    protected static final String INTERACTIVE_REWARDS_COLLECTED_ACTION = "iarCollected";
    protected static final String LEVEL_UP_ACTION = "levelUpToLevel";
    protected static final String LEVEL_UP_VIEWED_ACTION = "levelUpViewed";
    protected static final String NAVIGATION_ALLOWED = "navigation";
    protected static final String OPEN_QUEST_ACTION = "openQuest";
    protected static final String OPEN_QUEST_MANAGER_ACTION = "openQuestManager";
    protected static final String PLACE_ITEM_ACTION = "placeItem";
    protected static final String QUEST_BUTTON_ALLOWED = "questButton";
    protected static final String TUTORIAL_QUEST_ALLOWED = "tutorialQuest";
    protected static final String TAP_ON_SAME_ITEM_ACTION = "tapOnSameItem";
    protected static final String TAP_ON_ITEM_ACTION = "tapOnItemId";
    protected static final String TAP_ON_ACCEPT_BUTTON_ACTION = "tapOnAcceptButton";
    protected static final String TAP_ON_TUTORIAL_QUEST_ACTION = "tapOnTutorialQuest";
    protected static final String TAP_THAT_DID_NOT_CONFIRM = "tapThatDidNotConfirm";
    protected static final String TOOLS_ALLOWED = "tools";
    protected static final String VIEW_QUEST_ACTION = "viewQuest";
    protected static final String VISIT_NEIGHBOR_ACTION = "visitNeighbor";

    /**
     * Market events; the category and item variants pass their id as the object argument.
     */
    protected static final String SELECT_FROM_MARKET_ACTION = "selectFromMarketItemId";
    protected static final String OPEN_MARKET_CATEGORY = "openMarketCategoryId";
    protected static final String OPEN_MARKET_ACTION = "openMarket";

    /**
     * Preparation and harvest events; the contract variants share the lastCellSelected fallback in
     * actionPerformed.
     */
    protected static final String PREPARE_ACTION = "prepare";
    protected static final String PREPARE_CONTRACT_ACTION = "prepareContract";

    protected static final String HARVEST_ACTION = "harvestIt";
    protected static final String HARVEST_CONTRACT_ACTION = "harvestContract";
    protected static final String WATER_ACTION = "watered";
    protected static final String PLOW_ACTION = "plowIt";

    protected static final String AVATAR_DONE_ACTION = "avatarDone";

    /**
     * When true in the allowed dictionary, this makes watchOnlyStep report a step that accepts no
     * board taps.
     */
    protected static final String NO_TAPS_ALLOWED = "noTapsAllowed";


    /**
     * doneButtonAllowed enables the done button during the tutorial only when the step's market
     * dictionary has this categoryId.
     */
    protected static final int DONE_BUTTON_CATEGORY_ID = 9;

    /**
     * Arrow dictionaries of the current step, each with "coordinates" {x, z} and optional
     * "offset", "optional" and tools flags; they place board arrows and restrict which cells
     * accept actions.
     */
    protected List<StormHashMap> arrows;

    /**
     * Cells that shouldBeHighlighted reports, matched by exact x and z against each entry's
     * coordinates.
     */
    protected List<StormHashMap> highlights;
    /**
     * Mutable copy of the step's advance conditions; actionPerformed removes one per matching
     * event and the step ends when the list is empty, so the step data itself is never modified.
     */
    protected List<StormHashMap> advance;
    /**
     * The step's allowed dictionary; null means no allowances, which makes most gated queries
     * return false during the tutorial.
     */
    protected StormHashMap allowed;

    /**
     * Ordered step list taken from the game context; index currentState selects the active step,
     * and null means not loaded yet or released.
     */
    protected List<StormHashMap> tutorialFlow;
    /**
     * Index of the active step; setTutorialState is the only place that changes it after loading
     * and also reports it to the server.
     */
    protected int currentState;
    /**
     * Cell selected at the end of the previous handled event; used to detect a second tap on the
     * same item.
     */
    private Cell lastCellSelected;
    /**
     * Stays false until resumeTutorialIfNeeded runs, and until then loadData does nothing, so
     * isUserInTutorial reports false.
     */
    private boolean readyToStart;
    /**
     * Message timeline of the current step: tick count at which a message starts, mapped to its
     * text.
     */
    private Map<Integer, String> messages;
    /**
     * Last step that parseCurrentState ran for; -1 after loading forces the first parse.
     */
    private int lastState;
    /**
     * Ticks since the current step was parsed or refreshed; drives message timing, the visit
     * dialog delay and timed advancing.
     */
    private int ticks;
    /**
     * Number of ticks after which the step advances by itself; zero means the step waits for
     * player actions.
     */
    protected int duration;
    /**
     * Cleared once the tutorial is found finished or disabled; isUserInTutorial skips its checks
     * from then on, and only resumeTutorialIfNeeded sets it back to true.
     */
    protected boolean isInTutorial = true;

    /**
     * Arrow models created for the current step; rebuilt by showArrows and refreshed each frame by
     * arrowTick.
     */
    protected List<TutorialArrowModel> arrowsInPlay;
    /**
     * Overlay name of the step: "population", "happiness" or "meter" each switch on one indicator
     * in showOveraysIfNeeded.
     */
    protected String overlay;
    /**
     * Set from the step's "suspend" flag; while true, isUserInTutorial reports false but the step
     * data is kept and actionPerformed still accepts events.
     */
    protected boolean		suspended;

    protected Map <Integer, Integer>itemsAllowedForState;

    /**
     * Default server-unit offsets added to arrow coordinates; the Z value also serves as the
     * grid-to-server scale in clickAllowedForPoint.
     */
    protected static final int TUTORIAL_PARSER_ARROW_OFFSET_X = 100;
    protected static final int TUTORIAL_PARSER_ARROW_OFFSET_Z = 120;

    /**
     * Static, so it is shared by every parser instance in the process; nothing in this class
     * resets it, so the visit dialog opens at most once.
     */
    private static boolean dialogShown = false;
    /**
     * Last message shown with caching enabled; recoverMessage restores it after clearMessage
     * blanked the label.
     */
    protected String messageCached = null;

    /**
     * Entry point once game data is available; setting readyToStart first is what lets loadData do
     * its work.
     */
    public void resumeTutorialIfNeeded() {
        readyToStart = true;
        GameContext gcontext = GameContext.instance();

        // Resumes only when the saved step is below the finish state and step data exists;
        // otherwise the flow stays unloaded and the player is treated as past the tutorial.
        if (gcontext.userInfo != null
                && gcontext.appConstants != null
                && gcontext.userInfo.tutorialState < gcontext.appConstants.tutorialFinishState
                && gcontext.tutorialData != null
                && gcontext.tutorialData.size() > 0) {

            loadData();

            if (tutorialFlow != null) {
                isInTutorial = true;
                // Runs only when loadData actually bound the flow; loadData can leave it null even
                // after the checks above pass.
                GameController.instance().startTutorial();
            }

            // Runs even when the flow stayed null; updateTutorialUI then sees no tutorial and
            // calls endTutorial.
            updateTutorialUI();
        }
    }

    /**
     * Binds the step list and the saved step index, and sets the starting camera zoom when the
     * saved step lies within the list.
     */
    protected void loadData() {
        GameContext gcontext = GameContext.instance();

        if (readyToStart && gcontext.userInfo != null && gcontext.appConstants != null && gcontext.userInfo.tutorialState < gcontext.appConstants.tutorialFinishState) {
            tutorialFlow = gcontext.tutorialData;
            // Resetting to -1 makes the next updateTutorialUI parse the current step even when its
            // index did not change.
            lastState = -1;
            UserInfo userInfo = gcontext.userInfo;

            if (userInfo != null) {
                currentState = userInfo.tutorialState;
                int tutorialFlowCount = 0;
                if (tutorialFlow != null)
                    tutorialFlowCount = tutorialFlow.size();

                if (userInfo.tutorialState < tutorialFlowCount) {
                    if (gcontext.appConstants != null && gcontext.appConstants.tutorialInitZoom > 0) {
                        Camera camera = DriveEngine.currentScene.getCamera();
                        // Story variant that starts at two thirds of the configured zoom, for
                        // example 30 becomes 20; both the current and target zoom are set so the
                        // camera does not animate away.
                        if (AppBase.PETSHOP_STORY()) {
                            camera.setZoom(gcontext.appConstants.tutorialInitZoom * 2 / 3);
                            camera.setAnimateToZoom(gcontext.appConstants.tutorialInitZoom * 2 / 3);
                        } else {
                            camera.setZoom(gcontext.appConstants.tutorialInitZoom);
                            camera.setAnimateToZoom(gcontext.appConstants.tutorialInitZoom);
                        }
                    }
                }
            }
            else {
                currentState = 10000; //some big number to mean no tutorial
            }
        }
    }

    /**
     * Changing the step reports it through ClientApi and reparses the interface; setting the same
     * value again does nothing, which stops endTutorial from repeating its work when re-entered.
     */
    protected void setTutorialState(int newState) {
        if (newState != currentState) {
            currentState = newState;
            ClientApi.instance().setTutorialState(newState);
            updateTutorialUI();
        }
    }

    /**
     * Moves one step forward unless the finish state is reached; it reads appConstants without a
     * null check, so it must run after constants load.
     */
    public void advanceTutorial() {
        GameContext gcontext = GameContext.instance();

        if (currentState < gcontext.appConstants.tutorialFinishState) {
            // Captured before the change so a step that brings the player back into the tutorial
            // restarts tutorial mode in GameController; if the new step is suspended, the
            // interface is hidden instead.
            boolean wasInTutorial = isUserInTutorial();
            setTutorialState(currentState + 1);

            if (!wasInTutorial && isUserInTutorial()) {
                GameController.instance().startTutorial();
            } else if (suspended) {
                suspendTutorial();
            }
        }
    }

    /**
     * Detaches every arrow view and drops all step data; afterwards the next isUserInTutorial call
     * reloads through loadData, which rebinds the flow only while the saved step is still below
     * the finish state.
     */
    private void releaseTutorial() {
        if ( arrowsInPlay != null) {
            for (TutorialArrowModel arrowModel : arrowsInPlay) {
                arrowModel.clearAssociatedView();
            }
            arrowsInPlay.clear();
        }

        advance = null;
        allowed = null;
        arrows = null;
        arrowsInPlay = null;
        lastCellSelected = null;
        messages = null;
        overlay = null;
        tutorialFlow = null;
    }

    /**
     * Lazily loads the flow, then recomputes isInTutorial from the saved step in userInfo, not
     * from currentState. For example, with 12 steps and a saved step of 12 the result is false and
     * isInTutorial stays false on later calls.
     */
    public boolean isUserInTutorial() {
        boolean result = false;
        if (isInTutorial) {
            GameContext gcontext = GameContext.instance();

            // A disabled tutorial ends the tutorial for the rest of this parser's life, since
            // isInTutorial is never set back here.
            if (gcontext.appConstants != null && gcontext.appConstants.isTutorialDisabled) {
                isInTutorial = false;
            } else {
                if (tutorialFlow == null)
                    loadData();

                int tutorialState = 0;
                if (gcontext.userInfo != null)
                    tutorialState = gcontext.userInfo.tutorialState;

                int tutorialFlowCount = 0;
                if (tutorialFlow != null)
                    tutorialFlowCount = tutorialFlow.size();

                isInTutorial = tutorialState < tutorialFlowCount;

                // A suspended tutorial reports false without leaving the tutorial
                if (!isInTutorial || !suspended)
                    result = isInTutorial;
            }
        }
        return result;
    }

    /**
     * Ends the tutorial when it is neither active nor suspended; otherwise reparses only on a step
     * change and always refreshes views. Resetting ticks restarts the message timeline and the
     * timed advance.
     */
    public void updateTutorialUI() {
        if (tutorialFlow == null)
            loadData();

        if (!isUserInTutorial() && !suspended) {
            endTutorial();
        } else {
            if (lastState != currentState) {
                lastState = currentState;
                parseCurrentState();
            }
            refreshViews();
            ticks = 0;
        }
    }

    /**
     * Shows the visitor home button only when homeButtonAllowed, which is always the case outside
     * the tutorial; a missing button is skipped.
     */
    private void refreshHomeButton() {
        GameActivity gameActivity = CallCenter.getGameActivity();
        View homeButton = gameActivity.visitorHomeButton;

        if (homeButtonAllowed()) {
            if (homeButton != null){
                homeButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (homeButton != null){
                homeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showDialogIfNeeded(){
        //override me!!!
    }

    /**
     * Applies the step's allowances to the game screen; it runs after parsing, when suspending,
     * and when the market closes without a choice.
     */
    protected void refreshViews() {
        GameActivity gvc = CallCenter.getGameActivity();

        // A step without messages blanks and hides the tutorial label.
        if (messages == null || messages.size() == 0) {
            showMessage("");
            gvc.hideTutorial();
        }

        if (gvc.marketButton != null)
            gvc.marketButton.setVisibility(View.VISIBLE);

        // Navigation is set first and tools may then override it: tools alone still show the
        // navigation view, and only when both are false does it end hidden.
        if (navigationAllowed())
            gvc.showNavigationView();
        else
            gvc.hideNavigationView();

        if (toolsAllowed()) {
            gvc.showNavigationView();
            // The main menu button is hidden while tools are shown inside an active tutorial.
            if (isUserInTutorial())
                gvc.hideMainMenuButton();
            else
                gvc.showMainMenuButton();
        } else if (!navigationAllowed()) {
            gvc.hideNavigationView();
        }


        // Only the allowed case touches the quest view; otherwise just the tutorial quest arrow is
        // hidden.
        if (questButtonAllowed()) {
            gvc.showTutorialQuestArrow();
            gvc.showQuestView(true);
        } else {
            gvc.hideTutorialQuestArrow();
        }

        refreshHomeButton();
        refreshQuestButton();
        showOveraysIfNeeded();
        showDialogIfNeeded();
    }

    public void refreshQuestButton() {
        //Override me, too.
    }

    /**
     * Hides all three indicators first, so at most one, the one named by the step's overlay, ends
     * visible.
     */
    protected void showOveraysIfNeeded() {
        GameActivity gvc = CallCenter.getGameActivity();

        gvc.setPopulationGlowHidden(true);
        gvc.setHappinessGlowHidden(true);
        gvc.setMeterArrowHidden(true);

        if (isUserInTutorial()) {
            int tutorialFlowCount = 0;
            if (tutorialFlow != null)
                tutorialFlowCount = tutorialFlow.size();

            if (currentState < tutorialFlowCount) {
                if (overlay != null) {
                    if (overlay.equals("population")) {
                        gvc.setPopulationGlowHidden(false);
                    } else if (overlay.equals("happiness")) {
                        gvc.setHappinessGlowHidden(false);
                    } else if (overlay.equals("meter")) {
                        gvc.setMeterArrowHidden(false);
                        gvc.showNavigationView();
                        gvc.hideMainMenuButton();
                        if (gvc.marketButton != null)
                            gvc.marketButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Called per frame so each arrow can move its view with the camera.
     */
    public void arrowTick() {
        if (arrowsInPlay != null) {
            for (TutorialArrowModel arrowModel : arrowsInPlay) {
                arrowModel.refreshView();
            }
        }
    }

    /**
     * Opens the visit dialog once ticks reach the step's delayBefore and visitNeighbor is allowed;
     * the static dialogShown flag then blocks repeats.
     */
    public void tick() {

        if (allowed != null && allowed.getBoolean(VISIT_NEIGHBOR_ACTION)) {
            int delay = allowed.getInt("delayBefore");
            if (ticks >= delay) {
                showVisitNeighborDialog();
            }
        }
        ticks++;
        // For a timed step with duration 3, ticks becomes 1, 2, then 3 on the third call, which
        // advances the step; advancing calls updateTutorialUI, which sets ticks back to 0.
        if (duration > 0 && ticks >= duration) {
            GameContext gcontext = GameContext.instance();
            int tutorialState = 0;
            if (gcontext.userInfo != null)
                tutorialState = gcontext.userInfo.tutorialState;

            // Hides the tutorial label when the saved step is already at or past the end of the
            // list.
            if (tutorialState >= (tutorialFlow != null ? tutorialFlow.size() : 0)) {
                GameActivity gameActivity = CallCenter.getGameActivity();
                gameActivity.hideTutorial();
            }

            advanceTutorial();

        } else {
            // Timed steps also show messages here until their last tick.
            refreshMessages();
        }
    }

    /**
     * Picks the message with the largest start tick not above ticks. With {0:"A", 50:"B"}, ticks
     * 30 shows "A" and ticks 60 shows "B".
     */
    protected void refreshMessages() {
        if (messages == null)
            return;

        int closestTime = -1;

        for (int time : messages.keySet()) {
            if (time <= ticks && time > closestTime)
                closestTime = time;
        }

        if (closestTime >= 0)
            showMessage(messages.get(closestTime));
    }

    public void hideToolsArrow() {
        CallCenter.getGameActivity().setVisitorHomeArrowHidden(true);
    }

    /**
     * An arrow flagged for tools shows the visitor home arrow instead of a board arrow; a true
     * result tells showArrows to skip placing it.
     */
    public boolean checkToolsArrow(StormHashMap arrowData) {
        boolean result = false;
        if (arrowData != null && arrowData.getBoolean(TOOLS_ALLOWED)) {
            CallCenter.getGameActivity().setVisitorHomeArrowHidden(false);
            result = true;
        }
        return result;

    }

    protected int arrowOffsetX() {
        return TUTORIAL_PARSER_ARROW_OFFSET_X;
    }

    protected int arrowOffsetZ() {
        return TUTORIAL_PARSER_ARROW_OFFSET_Z;
    }

    /**
     * Rebuilds the step's board arrows; old arrow views are detached before the list is replaced
     * so none stay on screen.
     */
    protected void showArrows() {
        hideToolsArrow();
        clearArrowsIfNeeded();

        arrowsInPlay = new ArrayList<TutorialArrowModel>();
        if (arrows != null) {
            for (StormHashMap arrowData : arrows) {
                if (!checkToolsArrow(arrowData)) {
                    StormHashMap coordinates = arrowData.getDictionary("coordinates", StormHashMap.EMPTY_MAP);
                    StormHashMap offset = arrowData.getDictionary("offset");

                    // Position is coordinates plus the default offset plus the arrow's own offset.
                    // Coordinates (240, 360) with offset {x:10, z:-20} place the arrow at (350,
                    // 460).
                    int offsetX = arrowOffsetX();
                    int offsetZ = arrowOffsetZ();

                    if (offset != null) {
                        offsetX += offset.getInt("x");
                        offsetZ += offset.getInt("z");
                    }

                    TutorialArrowModel arrowModel;
                    if (AppBase.RPG_STORY()) {
                        arrowModel = new TutorialArrowModel(TutorialArrowModel.AnimationType.BOUNCE_ANIMATION);
                    }
                    else {
                        arrowModel = new TutorialArrowModel(TutorialArrowModel.AnimationType.FLASH_ANIMATION);
                    }

                    Vertex vertex = Vertex.make();
                    vertex.setWithServerPoint(coordinates.getInt("x") + offsetX, 0, coordinates.getInt("z") + offsetZ);
                    arrowModel.setPosition(vertex);
                    arrowModel.setHidden(false);
                    arrowsInPlay.add(arrowModel);
                }
            }
        }
    }

    /**
     * Detaches views only; the list itself is replaced by showArrows or cleared by
     * releaseTutorial.
     */
    protected void clearArrowsIfNeeded() {
        if ((arrowsInPlay != null) && (!arrowsInPlay.isEmpty())) {
            for (TutorialArrowModel model : arrowsInPlay) {
                model.clearAssociatedView();
            }
        }
    }

    /**
     * Blanks the label without overwriting messageCached, so recoverMessage can restore the last
     * message.
     */
    public void clearMessage(){
        showMessage("", false);
    }

    public void recoverMessage(){
        if (messageCached !=null) showMessage(messageCached);
    }

    protected void showMessage(String message) {
        showMessage(message, true);
    }

    /**
     * Touches the label only when the text differs, which avoids repeated show and hide calls on
     * each tick; null or empty text hides the tutorial label.
     */
    protected void showMessage(String message, boolean cacheMessage) {
        if (cacheMessage) messageCached = message;
        GameActivity gvc = CallCenter.getGameActivity();
        if (!gvc.tutorialLabel.getText().toString().equals(message)) {
            if (message == null || message.length() ==0) {
                gvc.hideTutorial();
            } else {
                gvc.tutorialLabel.setText(message);
                gvc.showTutorial();
            }
        }
    }

    /**
     * Reads the step at currentState into the working fields and shows its arrows, camera target
     * and optional dialog; it ends the tutorial when either the saved step or currentState is past
     * the list.
     */
    protected void parseCurrentState() {
        GameContext gcontext = GameContext.instance();
        int tutorialState = 0;
        if (gcontext.userInfo != null)
            tutorialState = gcontext.userInfo.tutorialState;

        int tutorialFlowCount = 0;
        if (tutorialFlow != null)
            tutorialFlowCount = tutorialFlow.size();


        if (tutorialState < tutorialFlowCount && currentState < tutorialFlowCount) {
            StormHashMap state = tutorialFlow.get(currentState);
            messages = new HashMap<Integer, String>();

            // "message" may be a single string or an array. Inside an array, a string entry is
            // stored at the current time, and a [text, ticks] pair is stored at the current time
            // and then pushes the time forward. For example, [["Hi",30],["Tap",40],"Go"] gives
            // {0:"Hi", 30:"Tap", 70:"Go"}. The second element of a pair must be an Integer, or the
            // cast throws.
            ArrayList messageArray = (ArrayList) state.getArray("message");
            if (messageArray == null) {
                String message = state.getString("message");
                if (message != null)
                    messages.put(0, message);
            } else {
                int time = 0;
                for (Object o : messageArray) {
                    if (o instanceof String) {
                        messages.put(time, (String) o);
                    } else if (o instanceof List) {
                        List theArray = (List) o;
                        if (theArray.size() >= 2) {
                            messages.put(time, theArray.get(0).toString());
                            time += (Integer) theArray.get(1);
                        }
                    }
                }
            }
            // Runs before the rest of the step is read, so the cells are fertilized before the
            // arrows appear.
            fertilizeIfRequired();
            duration = state.getInt("duration");
            arrows = (List<StormHashMap>) state.getArray("arrows");
            highlights = (List<StormHashMap>) state.getArray("highlights");

            // Copied so that removing met conditions never alters the shared step data.
            List<StormHashMap> arrayForAdvance = (List<StormHashMap>) state.getArray("advance");
            if (arrayForAdvance != null)
                advance = new ArrayList<StormHashMap>(arrayForAdvance);
            else
                advance = new ArrayList<StormHashMap>();

            allowed = state.getDictionary("allowed");
            overlay = state.getString("overlay");

            // A missing "suspend" key reads as false, so a later step clears an earlier
            // suspension.
            suspended = state.getBoolean("suspend");

            showArrows();

            setCamera();

            // A non-empty "messageDialogView" string opens a success dialog with that text; its
            // button is expected to call messageDialogViewButtonClicked.
            String messageDialogView;
            if (((messageDialogView = state.getString("messageDialogView")) != null) &&
                    messageDialogView.length()>0) {
                MessageDialogView dialog = MessageDialogView.getViewWithSuccessMessage(
                        AppBase.instance().currentActivity(), messageDialogView);
                dialog.show();
            }

        } else {
            endTutorial();
        }
    }

    /**
     * Opens the visit prompt only on the home board and only when a tutorial profile id is
     * configured; dialogShown is set before the profile check, so an empty id also stops later
     * attempts.
     */
    protected void showVisitNeighborDialog() {
        if (allowed != null && allowed.getBoolean(VISIT_NEIGHBOR_ACTION)) {
            GameContext gcontext = GameContext.instance();
            if (!gcontext.isCurrentBoardForeign() && !dialogShown) {
                dialogShown = true;
                String profileId = gcontext.appConstants.tutorialProfileId;
                if (profileId.length() > 0) {
                    TutorialVisitDialogView view = new TutorialVisitDialogView(CallCenter.getGameActivity(), profileId);
                    ViewUtil.showOverlay(view);
                }
            }
        }
    }

    /**
     * Fertilizes every cell listed under the step's "fertilize" key; entries must be dictionaries,
     * and coordinates with no exact cell are skipped.
     */
    protected void fertilizeIfRequired() {
        StormHashMap currentTutorial = tutorialFlow.get(currentState);
        if (currentTutorial != null) {
            List<?> cellsToFertilize = currentTutorial.getArray("fertilize", Collections.EMPTY_LIST);

            for (Object fertilizeDataObj : cellsToFertilize) {
                StormHashMap coordinates = ((StormHashMap) fertilizeDataObj).getDictionary("coordinates", StormHashMap.EMPTY_MAP);
                Vertex v = Vertex.serverPointToVertex(coordinates.getInt("x"), coordinates.getInt("z"));
                Cell cell = Board.currentBoard().getExactCell(v);
                if (cell != null)
                    BoardManager.instance().fertilizeCell(cell);
            }
        }
    }

    protected void actionPerformed(String action) {
        actionPerformed(action, null);
    }

    protected void actionPerformed(String action, Cell cell) {
        actionPerformed(action, -1, cell);
    }

    /**
     * Handles a game event during the tutorial, including a suspended one. The click must first be
     * valid with respect to the step's arrows, then one matching advance condition is removed, and
     * an empty advance list advances the step.
     */
    protected void actionPerformed(String action, int object, Cell cell) {
        if (isUserInTutorial() || suspended) {
            if (advance != null && !advance.isEmpty()) {

                int arrowsCount = 0;
                if (arrows != null)
                    arrowsCount = arrows.size();

                // A step without arrows accepts the event anywhere; otherwise the first arrow that
                // is optional, flagged for tools, or paired with an event that has no cell
                // validates it.
                boolean validClick = (arrowsCount == 0);

                if (arrows != null) {
                    for (StormHashMap arrowData : arrows) {
                        if (validClick || arrowData.getBoolean("optional") || arrowData.getBoolean(TOOLS_ALLOWED) || cell == null) {
                            validClick = true;
                            break;
                        } else {
                            StormHashMap coordinates = arrowData.getDictionary("coordinates", StormHashMap.EMPTY_MAP);
                            Cell targetCell = cell != null ?  cell : GameController.instance().selectedCell;

                            if (action.equals(PREPARE_CONTRACT_ACTION) && targetCell == null && lastCellSelected != null)
                                targetCell = lastCellSelected;

                            if (action.equals(HARVEST_CONTRACT_ACTION) && targetCell == null)
                                targetCell = lastCellSelected;

                            if (action.equals(HARVEST_ACTION) && targetCell == null)
                                targetCell = lastCellSelected;

                            if (action.equals(WATER_ACTION) && targetCell == null)
                                targetCell = lastCellSelected;

                            // Otherwise the event's cell must sit exactly on an arrow's
                            // coordinates.
                            if (targetCell != null && targetCell.x == coordinates.getInt("x") && targetCell.z == coordinates.getInt("z")) {
                                validClick = true;
                                break;
                            }
                        }
                    }
                }

                if (validClick) {
                    // A condition with keys beyond "action" is preferred when its action matches,
                    // whatever its other values; when none matches, a fresh map is built that
                    // equals no list entry, so only the single-key rule below can match.
                    StormHashMap objectToRemove = null;
                    for (StormHashMap advanceCondition : advance) {
                        String actionString = advanceCondition.getString("action");

                        if (advanceCondition.size() > 1 && actionString != null && actionString.equals(action)) {
                            objectToRemove = advanceCondition;
                            break;
                        }
                    }

                    if (objectToRemove == null) {
                        objectToRemove = new StormHashMap();
                        objectToRemove.put("action", action);
                    }

                    int advanceObjectIndex = -1;
                    int advanceCount = advance.size();
                    GameController gameController = GameController.instance();

                    // Index search order: tapOnSameItem matches an item tap when the selected cell
                    // is the one from the previous event; the preferred condition matches by
                    // identity; otherwise the first single-key condition with the same action is
                    // kept. For example, with [{action:plowIt}, {action:placeItem, object:5}], the
                    // event plowIt removes index 0 and leaves one condition, so only the UI
                    // refreshes.
                    for (int x = 0; x < advanceCount; ++x) {
                        StormHashMap advanceCondition = advance.get(x);
                        String advanceAction = advanceCondition.getString("action");

                        if (advanceAction != null && advanceAction.equals(TAP_ON_SAME_ITEM_ACTION)
                                && action.equals(TAP_ON_ITEM_ACTION) && gameController.selectedCell == lastCellSelected) {
                            advanceObjectIndex = x;
                            break;
                        } else if (advanceCondition == objectToRemove){
                            advanceObjectIndex = x;
                            break;
                        }else if (advanceCondition.size() == 1) {
                            if (advanceAction != null && action.equals(advanceAction) && advanceObjectIndex == -1) {
                                advanceObjectIndex = x;
                            }
                        }
                    }

                    boolean advanced = false;
                    if (advanceObjectIndex >= 0) {

                        advance.remove(advanceObjectIndex);

                        if (advance.isEmpty()) {
                            advanceTutorial();
                            advanced = true;

                            // Ends the tutorial when advancing ran past the last step.
                            if ((tutorialFlow == null) || (currentState >= tutorialFlow.size())) {
                                endTutorial();
                            }

                        } else {
                            updateTutorialUI();
                        }
                    }

                    // Recorded after handling so the next event can compare against it.
                    lastCellSelected = gameController.selectedCell;

                    // Don't wait for the next tick once the step has advanced
                    if (advanced && isUserInTutorial()) {
                        tick();
                    }
                }
            } else {
                // With no conditions left to meet, only the last selected cell is recorded.
                lastCellSelected = GameController.instance().selectedCell;
            }
        }
    }

    // Suspends the tutorial without changing the suspended flag.
    public void suspendTutorial() {
        // Leaves game-controller tutorial mode and hides the label while keeping step data, so the
        // tutorial can later resume from the same step.
        GameController gameController = GameController.instance();
        gameController.endTutorial();
        CallCenter.getGameActivity().hideTutorial();
        OnBoardExpansion.instance().refreshView();
        refreshViews();
    }


    /**
     * Order matters: clearing suspended first stops refreshViews from treating the tutorial as
     * paused; the finish state is saved before data is released; mode 0 is set last. If
     * updateTutorialUI re-enters this method, the nested setTutorialState finds the state
     * unchanged and returns.
     */
    protected void endTutorial() {
        suspended = false;
        suspendTutorial();
        setTutorialState(GameContext.instance().appConstants.tutorialFinishState);
        releaseTutorial();
        CallCenter.getGameActivity().setMode(0);
    }

    public void performedOpenMarketOnCell(Cell cell) {
        actionPerformed(OPEN_MARKET_ACTION, cell);
    }

    public void performedPlowOnCell(Cell cell) {
        actionPerformed(PLOW_ACTION, cell);
    }

    public void harvestCell(Cell cell) {
        actionPerformed(HARVEST_ACTION, cell.itemId, cell);
    }

    /**
     * Plowing during the tutorial is allowed only on a cell that an arrow and a plow condition
     * point to.
     */
    public boolean patchAllowed(Cell cell) {
        return actionAllowed(PLOW_ACTION, cell);
    }

    /**
     * During the tutorial, the market opens only when the step's allowed dictionary holds a
     * dictionary under "market".
     */
    public boolean marketAllowed() {
        boolean result = true;
        if (isUserInTutorial() && allowed != null) {
            StormHashMap marketData = allowed.getDictionary("market");
            result = marketData != null;
        }
        return result;
    }

    public boolean avatarsAllowed() {
        boolean result = true;
        if (allowed != null) {
            boolean restrictAvatars = allowed.getBoolean("avatarsNotAllowed");
            if (isUserInTutorial() && restrictAvatars) {
                result = false;
            }
        }
        return result;
    }

    public boolean harvestAllowedForCell(Cell cell) {
        return actionAllowed(HARVEST_ACTION, cell) || actionAllowed(HARVEST_CONTRACT_ACTION, cell);
    }

    public boolean prepareAllowedForCell(Cell cell) {
        return actionAllowed(PREPARE_CONTRACT_ACTION, cell) || actionAllowed(PREPARE_ACTION, cell);
    }

    public void performedWater() {
    }

    public void prepareCell(Cell cell) {
        actionPerformed(PREPARE_ACTION, cell);
    }

    /**
     * Maps queued action codes to tutorial events: 7 and 23 report a placement, 8 a plow and 12
     * watering; any other code is ignored.
     */
    public void wrapperEnqueued(ActionWrapper wrapper) {
        if (wrapper.action == 7 ||
                wrapper.action == 23) {
            placedItem(wrapper.itemId, wrapper.cell);
        } else if (wrapper.action == 8) {
            performedPlowOnCell(wrapper.cell);
        } else if (wrapper.action == 12) {
            actionPerformed(WATER_ACTION, wrapper.cell);
        }
    }

    public void placedItem(int itemId, Cell cell) {
        actionPerformed(PLACE_ITEM_ACTION, cell);
    }

    public void advancePreparationOnCell(Cell cell) {
        actionPerformed(PREPARE_CONTRACT_ACTION, cell);
    }

    public boolean plantAllowed() {
        return !isUserInTutorial();
    }

    public boolean canExitEditMode() {
        return !isUserInTutorial();
    }

    public boolean navigationAllowed() {
        // Each of these gates is open outside the tutorial and during it only when the named key
        // in the step's allowed dictionary is true.
        return !isUserInTutorial() || (allowed != null && allowed.getBoolean(NAVIGATION_ALLOWED));
    }

    public boolean toolsAllowed() {
        return !isUserInTutorial() || (allowed != null && allowed.getBoolean(TOOLS_ALLOWED));
    }

    public boolean homeButtonAllowed() {
        return !isUserInTutorial() || (allowed != null && allowed.getBoolean(HOME_BUTTON_ALLOWED));
    }

    public boolean homeButtonArrowAllowed() {
        return false;
    }

    public boolean cancelButtonAllowed() {
        return !isUserInTutorial() || (allowed != null && allowed.getBoolean(CANCEL_BUTTON_ALLOWED));
    }

    /**
     * During the tutorial the done button needs an allowed dictionary whose market categoryId
     * equals DONE_BUTTON_CATEGORY_ID; a missing market dictionary reads as category 0 and fails.
     */
    public boolean doneButtonAllowed() {
        boolean result = true;
        if (isUserInTutorial()) {
            if (allowed == null) {
                result = false;
            } else {
                StormHashMap marketDictionary = allowed.getDictionary("market", StormHashMap.EMPTY_MAP);
                int marketCategory = marketDictionary.getInt("categoryId");
                if (marketCategory != DONE_BUTTON_CATEGORY_ID) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Reported only when no cell is selected; a cell built from the tapped point lets the arrow
     * check compare coordinates.
     */
    public void tapThatDidNotConfirm(Vertex point) {
        if (GameController.instance().selectedCell == null) {
            actionPerformed(TAP_THAT_DID_NOT_CONFIRM, 0, new Cell(point, 2));
        }
    }

    public void tappedOnAcceptButton() {
        actionPerformed(TAP_ON_ACCEPT_BUTTON_ACTION);
    }

    public void tappedOnItemId(int itemId) {
        actionPerformed(TAP_ON_ITEM_ACTION, itemId, null);
    }

    public void tappedOnCell(Cell cell) {
        if (cell != null) {
            actionPerformed(TAP_ON_ITEM_ACTION, cell.itemId, cell);
        }
    }

    /**
     * The tools arrow is hidden after the event, since the market is now open.
     */
    public void marketOpenedFromPlow() {
        actionPerformed(OPEN_MARKET_ACTION);
        hideToolsArrow();
    }

    public void marketClosedNoSelection() {
        actionPerformed(CLOSE_MARKET_ACTION);
        refreshViews();
    }

    public void marketSelectedItem(int itemId) {
        marketSelectedItem(itemId, null);
    }

    public void marketSelectedItem(int itemId, Cell cachedCell) {
        actionPerformed(SELECT_FROM_MARKET_ACTION, itemId, null);
    }

    public void marketCategorySelected(int categoryId) {
        actionPerformed(OPEN_MARKET_CATEGORY, categoryId, null);
    }

    public void marketModeExited() {
        actionPerformed(DONE_ACTION);
    }

    public void suggestedMode(int mode) {
    }
    public void leveledUpTo(int level) {
        actionPerformed(LEVEL_UP_ACTION, level, null);
    }

    public void leveledUpViewed() {
        actionPerformed(LEVEL_UP_VIEWED_ACTION);
    }

    /**
     * The same visit event means different actions depending on the board: a foreign board reports
     * a neighbour visit and the home board reports going home.
     */
    public void farmVisited() {
        GameContext gcontext = GameContext.instance();
        if (gcontext.isCurrentBoardForeign())
            actionPerformed(VISIT_NEIGHBOR_ACTION);
        else if (gcontext.isCurrentBoardHome())
            actionPerformed(GO_HOME_ACTION);
    }

    public void interactiveRewardsCollected() {
        actionPerformed(INTERACTIVE_REWARDS_COLLECTED_ACTION);
    }

    public void complete() {
    }

    /**
     * Any market value other than the string "full", such as a dictionary naming a category,
     * limits the market to what the step names.
     */
    public boolean isMarketInSingleItemMode() {
        boolean result = false;
        if (allowed != null) {
            Object marketObject = allowed.get("market");

            if (isUserInTutorial() && marketObject != null && !marketObject.equals(FULL_MARKET_ALLOWED)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * In single-item mode, numbers above 500 are treated as item ids and smaller ones as category
     * ids. With {categoryId:3, itemId:512}, category 3 and item 512 pass while category 4 or item
     * 600 fail; an itemId of 0 lets any number above 500 through.
     */
    public boolean categoryAllowed(int categoryNum) {
        boolean result = true;
        if (isUserInTutorial()) {
            if (!marketAllowed()) {
                result = false;
            } else if (isMarketInSingleItemMode()) {
                StormHashMap categoryAndItemAllowed = allowed.getDictionary("market");
                if (categoryAndItemAllowed == null) {
                    result = false;
                } else {
                    int categoryId = categoryAndItemAllowed.getInt("categoryId");
                    int itemId = categoryAndItemAllowed.getInt("itemId");
                    if (categoryNum > 500) {
                        if (itemId != 0 && categoryNum != itemId) {
                            result = false;
                        }
                    } else {
                        if (categoryNum != categoryId) {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    public String currentMarketLabel() {
        return "";
    }

    public void appCameBackToForeground() {
    }

    public boolean marketAllowedForCell(Cell cell) {
        return false;
    }

    public void harvestContract(int itemId) {
        actionPerformed(HARVEST_CONTRACT_ACTION, itemId, null);
    }

    public boolean canMinimizeMarket() {
        return !isUserInTutorial();
    }

    public void avatarDoneConsumming() {
        if (isUserInTutorial()) {
            actionPerformed(AVATAR_DONE_ACTION);
        }
    }

    /**
     * Overlay shown only in single-item market mode during the tutorial; the category argument is
     * not consulted.
     */
    public boolean shouldShowMarketOverlayForCategoryId(int category) {
        return !isUserInTutorial() ? false : isMarketInSingleItemMode();
    }

    /**
     * True unless the step's market dictionary names an itemId, meaning the step restricts only
     * the category.
     */
    public boolean onlyCategory() {
        boolean result = true;
        if (allowed != null) {
            StormHashMap marketObject = allowed.getDictionary("market");
            if (marketObject != null && marketObject.get("itemId") != null) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Centres the camera on the step's "camera" coordinates; callers must keep currentState within
     * the list, as parseCurrentState does.
     */
    protected void setCamera() {
        if (tutorialFlow != null) {
            StormHashMap state = tutorialFlow.get(currentState);
            StormHashMap cameraCoordinates = state.getDictionary("camera");
            if (cameraCoordinates != null) {
                DriveEngine.currentScene.focusCameraOnPoint(Vertex.serverPointToVertex(cameraCoordinates.getInt("x"), cameraCoordinates.getInt("z")));
            }
        }
    }

    public boolean waterAllowedForCell(Cell cell) {
        return actionAllowed(WATER_ACTION, cell);
    }

    /**
     * Outside the tutorial every action is allowed. Inside it, an advance condition for the action
     * is needed whose object is 0 or equals the cell's item or secondary item id, plus an arrow
     * that is optional or on the cell. For example, a condition {action:plowIt, object:5} with an
     * arrow at (240, 360) allows plowing only the cell at (240, 360) holding item 5.
     */
    protected boolean actionAllowed(String action, Cell cell) {
        boolean result = true;
        if (isUserInTutorial()) {
            result = false;
            if (advance != null) {
                for (StormHashMap advanceCondition : advance) {
                    String advanceAction = advanceCondition.getString("action");
                    if (advanceAction != null && advanceAction.equals(action)) {
                        int object = advanceCondition.getInt("object");
                        if (object > 0 && (cell == null || (object != cell.itemId && object != cell.secondaryItemId))) {
                            continue;
                        }
                        if (arrows == null) {
                            continue;
                        }
                        for (StormHashMap arrowData : arrows) {
                            if (arrowData.getBoolean("optional")) {
                                return true;
                            }
                            StormHashMap coordinates = arrowData.getDictionary("coordinates", StormHashMap.EMPTY_MAP);
                            if (cell != null && coordinates.getInt("x") == cell.x && coordinates.getInt("z") == cell.z) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public boolean clickAllowedForScreenPoint(CGPoint point) {
        return !isUserInTutorial();
    }

    /**
     * Timed and no-tap steps block every board click; otherwise a step without arrows accepts all
     * clicks and one with arrows accepts clicks on an arrow cell or anywhere when an arrow is
     * optional.
     */
    public boolean clickAllowedForPoint(Vertex point) {
        boolean result = true;
        if (isUserInTutorial()) {
            if (watchOnlyStep()) {
                result = false;
            } else {
                result = false;
                if (arrows != null && arrows.size() != 0) {
                    for (StormHashMap arrowData : arrows) {
                        if (arrowData.getBoolean("optional")) {
                            result = true;
                            break;
                        } else {
                            StormHashMap coordinates = arrowData.getDictionary("coordinates", StormHashMap.EMPTY_MAP);
                            // Floors the board point and scales by 120 to compare with server
                            // coordinates; a point at (3.7, 5.2) becomes (360, 600).
                            int x = (int) Math.floor(point.x) * TUTORIAL_PARSER_ARROW_OFFSET_Z;
                            int z = (int) Math.floor(point.z) * TUTORIAL_PARSER_ARROW_OFFSET_Z;
                            if (coordinates.getInt("x") == x && coordinates.getInt("z") == z) {
                                result = true;
                                break;
                            }
                        }
                    }
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean selectCellAllowed(Cell cell) {
        return true;
    }

    /**
     * True for a timed step or one that sets noTapsAllowed.
     */
    public boolean watchOnlyStep() {
        return duration > 0 || (allowed != null && allowed.getBoolean(NO_TAPS_ALLOWED));
    }

    /**
     * Names the tutorial action for a tap from the activity mode: 7 gives plowIt, 2 openMarket, 3
     * harvestIt, and any other mode tapOnItemId.
     */
    public String convertTap() {
        String result;
        int mode = CallCenter.getGameActivity().mode;
        switch (mode) {
            case 7:
                result = PLOW_ACTION;
                break;
            case 2:
                result = OPEN_MARKET_ACTION;
                break;
            case 3:
                result = HARVEST_ACTION;
                break;
            default:
                result = TAP_ON_ITEM_ACTION;
        }
        return result;
    }

    public void tappedOnEmptyLand(Vertex point) {
        actionPerformed(EMPTY_CLICK_ACTION);
    }

    /**
     * The cell must be non-null once highlights exist, since its coordinates are read.
     */
    public boolean shouldBeHighlighted(Cell cell) {
        boolean result = false;
        if (isUserInTutorial() && highlights != null) {
            for (StormHashMap highlight : highlights) {
                StormHashMap coordinates = highlight.getDictionary("coordinates", StormHashMap.EMPTY_MAP);
                if (coordinates.getInt("x") == cell.x && coordinates.getInt("z") == cell.z) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void forceToEnd() {
        endTutorial();
    }

    public void userAvatarSet() {
        actionPerformed(CHOOSE_AVATAR_ACTION);
    }

    public boolean isTutorialQuestMode() {
        return isUserInTutorial() && allowed != null && allowed.getBoolean(TUTORIAL_QUEST_ALLOWED);
    }

    public boolean questButtonAllowed() {
        return !isUserInTutorial() || (allowed != null && allowed.getBoolean(QUEST_BUTTON_ALLOWED));
    }

    public void tappedOnTutorialQuest() {
        actionPerformed(TAP_ON_TUTORIAL_QUEST_ACTION);
    }

    public void questManagerOpened() {
        actionPerformed(OPEN_QUEST_MANAGER_ACTION);
    }

    public void questOpened(Quest quest) {
        actionPerformed(OPEN_QUEST_ACTION);
    }

    public void questViewed(Quest quest) {
        actionPerformed(VIEW_QUEST_ACTION);
    }

    public static void flashArrow(View v, float times){
        flashArrow(v, times, false);
    }

    /**
     * Tags below 10, or a missing or unparsable tag, fade the view in and out; tags 10 to 45 in
     * steps of 5 slide it from a direction. A times value of 2 gives a repeat count of 4 with
     * reversing, so five 700 ms passes.
     */
    public static void flashArrow(View v, float times, boolean hide){
        float z_delta = 0;
        float x_delta = 0;
        int offset = 10;
        int index = 0;
        float count = times *2;
        Object tag = v.getTag();
        if (tag != null) {
            if (tag instanceof String) {
                try {
                    index = Integer.parseInt((String) tag);
                } catch (Exception e) {
                    //Do nothing
                }
            } else if (tag instanceof Integer) {
                index = (Integer) tag;
            }


        }
        if (index < 10) {
            AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
            anim.setRepeatCount((int) count);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setDuration(700L);

            // When hide is set, the view becomes invisible once the animation finishes.
            if (hide) {
                final View flashingView = v;
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        flashingView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            v.startAnimation(anim);
        } else {
            // Tags of 10 and above select a direction to bounce the arrow from
            ViewGroup.LayoutParams layout = v.getLayoutParams();
            // Only views inside a RelativeLayout are animated here; other parents leave the view
            // still. Straight directions move 10 units and diagonals 7, each scaled by screen
            // density, and a tag outside these cases leaves both deltas at zero.
            if (layout instanceof RelativeLayout.LayoutParams) {
                switch (index) {
                    case 10:
                        offset = 10;
                        x_delta -= offset * ScreenMetrics.density;
                        break;
                    case 15:
                        offset = 7;
                        x_delta -= offset * ScreenMetrics.density;
                        z_delta += offset * ScreenMetrics.density;
                        break;
                    case 20:
                        offset = 10;
                        z_delta += offset * ScreenMetrics.density;
                        break;
                    case 25:
                        offset = 7;
                        x_delta += offset * ScreenMetrics.density;
                        z_delta += offset * ScreenMetrics.density;
                        break;
                    case 30:
                        offset = 10;
                        x_delta += offset * ScreenMetrics.density;
                        break;
                    case 35:
                        offset = 7;
                        x_delta += offset * ScreenMetrics.density;
                        z_delta -= offset * ScreenMetrics.density;
                        break;
                    case 40:
                        offset = 10;
                        z_delta += offset * ScreenMetrics.density;
                        break;
                    case 45:
                        offset = 7;
                        x_delta -= offset * ScreenMetrics.density;
                        z_delta -= offset * ScreenMetrics.density;
                        break;
                }

                TranslateAnimation anim = new TranslateAnimation(x_delta, 0, z_delta, 0);
                anim.setRepeatCount((int) count);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setDuration(700L);
                // Fill-after keeps the view at the animation's final position after it ends.
                anim.setFillAfter(true);

                if (hide) {
                    final View flashingView = v;
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            flashingView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                v.startAnimation(anim);
            }
        }
    }

    /**
     * Advances one step and ends the tutorial when that leaves currentState past the last step,
     * mirroring the end check in actionPerformed.
     */
    public void messageDialogViewButtonClicked() {
        advanceTutorial();
        int tutorialFlowCount = 0;
        if (tutorialFlow != null) {
            tutorialFlowCount = tutorialFlow.size();
        }
        if (currentState >= tutorialFlowCount) {
            endTutorial();
        }
    }
}
