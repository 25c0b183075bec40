/*
 * Runs the main game screen: it lays a HUD of Android views over an OpenGL view, switches between
 * integer interaction modes and display states, animates the header counters, and reacts to quest
 * and game-data notifications. onCreate either shows a title screen while login runs or calls
 * initialize, which starts the GL view, inflates the HUD, restores mode and display state, and
 * registers timers and observers. Most HUD methods use views that initialize finds. State is
 * shared through singletons such as GameContext, GameController and TutorialParser, and
 * TutorialParser gates many controls. While the activity is resumed, a game-loop timer calls
 * refreshHeader every 0.2 seconds, and that drives the counter animations.
 */
package com.belratix.dolphin.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.AnnouncementNotice;
import com.belratix.base.DisplayNotice;
import com.belratix.base.JsonParserYajl;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.promotion.view.PromotionButtonView;
import com.belratix.base.promotion.view.PromotionNewsIconView;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.AnnouncementDialogView;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.GiftSaleNotice;
import com.belratix.dolphin.model.LimitedTimeItemNotice;
import com.belratix.dolphin.model.LoginInfo;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.OptionalNotice;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestCompletionNotice;
import com.belratix.dolphin.model.QuestIntroNotice;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.QuestTask;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.promotion.model.PromotionAdBillboardModel;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.AnimatedLabelView;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.ConfirmSellDialogView;
import com.belratix.dolphin.view.FertilizeBuildingDialogView;
import com.belratix.dolphin.view.GameAppListView;
import com.belratix.dolphin.view.GiftSaleDialogView;
import com.belratix.dolphin.view.LevelUpView;
import com.belratix.dolphin.view.LimitedTimeItemDialogView;
import com.belratix.dolphin.view.MarketTabView;
import com.belratix.dolphin.view.QuestAlertDialogView;
import com.belratix.dolphin.view.QuestCompleteDialogView;
import com.belratix.dolphin.view.ReviveCropsDialogView;
import com.belratix.dolphin.view.SaleDialogView;
import com.belratix.dolphin.view.TitleScreenView;
import com.belratix.dolphin.view.UnsupportedHardwareDialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements three callbacks: game-data updates (gameDataDidUpdate), floating reward labels (the
 * showAnimatedLabel overloads) and quest notifications (questManagerNotification). The mode code,
 * display state and many view references are public or protected fields, so code outside the class
 * can read and set them directly.
 */
@SuppressWarnings("rawtypes")
public class GameActivityBase extends S8Activity
implements PostGameDataUpdateDelegate, AnimatedLabelInterface, QuestManager.NotificationObserver {
	/**
	 * Milliseconds between header counter ticks. headerAnimation divides this by 1000, which gives
	 * the game-loop timer a 0.25 second period.
	 */
	public static final int HUD_ANIMATION_INTERVAL = 250;
	/**
	 * Milliseconds a counter animation lasts. At one tick per 250 ms, the first tick of a fresh
	 * run splits the change over 1500 / 250 + 1 = 7 steps.
	 */
	public static final int HUD_ANIMATION_LENGTH = 1500;
	
	/**
	 * Delay passed to the one-shot game-loop timer that hides a new-quest arrow when the
	 * questArrowDismiss feature is on.
	 */
	private static final double NEW_QUEST_ARROW_SHOWING_PERIOD = 28;
	
	/**
	 * Groups of HUD controls. setDisplayState hides them all and then shows only the controls for
	 * Home, Foreign or Digging; every other state keeps what displayStateHideAll hid.
	 */
	public enum GameDisplayState
	{
		Home,
		Foreign,
		Digging,
		Design,
		Unstore,
		BuyFromMarket,
		CashFpStore,
		Mission
	}	
	
	// This is only saved/restored once stop/resume cycle.
	protected static Bundle savedStates;
	/**
	 * True between onResume and onPause.
	 */
	protected boolean active;
	
	// Whether quest view is forced hidden.
	private boolean forceQuestViewHidden;
	/**
	 * When true, the next refreshQuestButtons outside the tutorial asks QuestManager to refresh
	 * its current quests. The constructor starts it as true.
	 */
	protected boolean questButtonNeedsRefreshing;
	
	/**
	 * OpenGL surface created in startOpenGL. It stays null until initialize runs, which is why
	 * many methods check it for null.
	 */
	public GLView glview;
	
	/**
	 * Root of the inflated HUD layout. Every view lookup in initializeContentView goes through it.
	 */
	protected ViewGroup contentView;
	/**
	 * Inner content_view group. showHUD and hideHUD toggle its visibility, and setUIEnabled
	 * enables or disables it.
	 */
	private ViewGroup hudView;
	
	public View topHeaderView;
	protected View homeMenuView;
	/**
	 * Full-screen RelativeLayout stacked between the GL view and contentView. It holds the item
	 * detail view, the item modify view and every floating reward label.
	 */
	protected ViewGroup dynamicInfoView;
	protected ItemDetailsView itemDetailsView;
	protected ItemModifyView itemModifyView;
	protected View tutorialView;
	public TextView tutorialLabel;
	/** Shows an arrow between visitor avatar and home button. */
	public ImageView visitorHomeArrowView;
	protected ImageView tutorialQuestArrow;
	protected TextView infoLabel;
	protected Button cashButton;

	protected Button favorButton;
	protected Button experienceButton;
	protected Button levelButton;
	/** The experience bar view whose width indicates level progress. */
	protected View experienceBarView;
	/** Its width is fixed and it serves as a background of the 'experienceBarView' (with rounded corners). */
	protected View experienceBarBackgr;
	protected ImageButton socialButton;
	protected ImageButton cameraButton;
	protected ImageButton hudButton;
	protected View toolMenuView;
	protected Button toolMenuButton;
	protected S8ImageView marketMenuItemImageView;
	protected S8ImageView storageItemImageView;
	protected Button modeActionButton;
	protected View modeActionMenuView;
	public Button mainMenuButton;
	public Button marketButton;
	public MarketTabView marketTabView;
	protected Button exitMarketModeButton;
	protected View visitorHeader;
	protected TextView visitorNameLabel;
	protected TextView visitorLevelLabel;
	public Button visitorHomeButton;
	protected Button visitorSocialButton;
	protected View friendMenuView;
	protected Button commentButton;
	protected TextView wateringLabel;	
	protected ImageButton neighborGiftingButton;	
	protected ImageButton myGiftsButton;
	protected TextView myGiftsLabel;
	protected View myGiftsView;
	protected S8ImageButton noticeButton;
	protected View karmaView;
	/** The karma bar view whose width indicates karma level progress. */
	protected View karmaBarView;
	/** Its width is fixed and it serves as a background of the 'karmaBarView'. */
	protected View karmaBarBackgr;
	/** Shows the karma level to the left of the 'karmaBarView'. */
	protected TextView karmaBarLabel;
	protected View karmaLowLevelView;
	/** Shows only the max level in stead of showing 'karmaLowLevelView' when max level is reached. */
	protected View karmaMaxLevelView;
	protected TextView karmaBarMaxLevelLabel;
	protected View navigationView;
	
	protected View questView;
	protected ImageButton questManagerButton;
	protected ImageView questManagerArrowImageView;
	/**
	 * Quest buttons and their arrows, kept index-aligned by initializeContentView: arrow i belongs
	 * to button i.
	 */
	protected ArrayList<S8ImageButton> externalQuestButtons;
	protected ArrayList<ImageView> externalQuestArrowImageViews;
	
	protected S8ImageButton misaVikButton;
	/** Promotion News Icon View, like New icon. */
	protected PromotionNewsIconView promotionNewsIconView;
	protected PromotionButtonView promotionButtonView;
	protected GameAppListView misaVikView;
	protected ViewGroup misaVikContentView;
	protected ViewGroup marketView;
	
	protected S8ImageView hotTipImageView;
	protected View hotTipView;
	protected View editMenuView;
	public View utilityMenuView;
	protected Button editMoveButton;
	protected Button editSellButton;
	protected Button exitEditModeButton;
	protected Button utilityButton;	
	protected String hotTipImageUrl;
	protected Button toggleSoundButton;
	protected TitleScreenView titleScreenView;
	
	// Tutorial helpers
	protected Button tutorialPopulationOverlayButton;
	protected TextView buildLabel;
	protected TextView toolLabel;
	protected TextView foodLabel;
	protected TextView giftingLabel;	
	protected TextView cropInfoTitle;
	protected TextView framesPerSecLabel;
	protected View fullScreenPopulationOverlay;
	protected View fullScreenHappinessOverlay;
	protected ImageView populationGlow;
	protected ImageView happinessGlow;
	protected Button populationButton;
	protected Button happinessImageView;
	protected String currentHint;
	protected boolean initialized;
	
	/**
	 * Last values painted on the header. Starting at -1 means the first refreshHeader sees a
	 * difference and starts the counting animations.
	 */
	protected long oldCashValue = -1;
	protected int oldFavorValue = -1;
	protected int oldExperienceValue = -1;
	protected int oldPopulationValue = -1;
	protected int oldHappinessValue = -1;

	public boolean fadeAllButDisplays;
	public boolean fadeAllButRacks;
	protected ImageView favorSaleImageView;
	
		
	public Cell selectedCell;
	protected boolean isFightInProgress;
	
	/**
	 * Current interaction mode code, set by setMode. 0 means no special mode; the other codes are
	 * read by the switch in setMode and by inMovingEditingMode and shouldShowCellStatus.
	 */
	public int mode = 0;
	/**
	 * Item used by the market, plow and storage modes. It is read through getCurrentItemId, which
	 * returns 2 instead when this is 0 or plow mode is active.
	 */
	public int currentItemId = 0;
	public boolean marketTabMode = false;
	public boolean toolMenuOpen;
	public float toolsOffset;	
	public boolean movingItem;
	private boolean			   placingGroundTile = false;
	private boolean			   placingWallItems = false;	
	public boolean selectExpansionMode = false;	
	public boolean placingCitizen = false;
	protected ProfileInfo cachedForeignProfileInfo;
	protected ArrayList<StormHashMap> cachedGroupMembers;
	protected boolean cachedCanGiftNeighbor;
	protected boolean oldCachedCanGiftNeighbor;
	protected boolean cachedIsForeignPlayerANeighbor;
	protected int unprocessedGiftCount;
	protected int oldUnprocessedGiftCount;

	protected Toast activeToast = null;
	/**
	 * Pool of four reusable labels, built lazily by getAnimatedLabelLoop.
	 */
	protected Queue<AnimatedLabelView> animatedLabelLoop = null;
	/**
	 * Labels added by addNewAnimatedLabel that wait for showDynamicAnimatedLabels to float them
	 * together.
	 */
	protected List<AnimatedLabelView> dynamicLabelLoop = null;
	/**
	 * Index in GameContext.optionalNotices of the notice behind noticeButton, or -1 when
	 * updateNoticeButton chose none. showNoticeDialog reads it.
	 */
	protected int currentOptionalNoticeIndex;
	/**
	 * Milliseconds left in the cash counter animation. showAnimatedLabel resets it to
	 * HUD_ANIMATION_LENGTH, and coinsAnimation counts it down by 250 per tick.
	 */
	public int timeForCashAnimation;
	public int timeForExpAnimation;
	/**
	 * Game-loop timer that calls refreshHeader. It is non-null while registered, so initialize and
	 * onResume add it only once and onPause removes it.
	 */
	private GameLoopTimerSelector refreshHeaderTimer;
	private Timer lowMemoryTimer = null;

	private long gameLaunchTime = 0;
	
	/**
	 * Screen points where reward animations fly to. initRewardPositions computes them once from
	 * HUD views.
	 */
	private CGPoint cashRewardPosition;
	private CGPoint expRewardPosition;
	private CGPoint foodRewardPosition;
	private CGPoint karmaRewardPosition;
	private CGPoint itemRewardPosition;
	/**
	 * GL events queued while glview is still null. initialize hands them to the GL view after
	 * rendering starts and then clears the list.
	 */
	private List<Runnable> queuedGLEvents = new ArrayList<Runnable>();
	
	/**
	 * Repeating timer that tries to show queued quest alerts; null while it is not running.
	 */
	private Timer questTimer;
	
	/**
	 * Last value passed to showMisaVikButton; refreshMisaVikButton applies it again.
	 */
	private boolean wasMisaVikButtonShown;
	
	// Queue for notifying the user when a new quest is unlocked
	private ConcurrentLinkedQueue<Quest> questsToAlertQueue = 
	              new ConcurrentLinkedQueue<Quest>();

	/**
	 * Runs a low-memory check during the first 30 seconds after construction. The timer fires
	 * after 1 ms and then every 5 seconds, moves to the UI thread and calls onLowMemory on the
	 * current game activity. The first tick that finds 30 seconds passed cancels the timer, so
	 * onLowMemory runs about six times.
	 */
	public GameActivityBase() {
		TimerTask lowMemoryTask = new TimerTask() {
			@Override
			public void run() {
				Runnable checkLowMemory = new Runnable() {
					@Override
					public void run() {
						if (System.currentTimeMillis() - gameLaunchTime < 30000) {
							CallCenter.getGameActivity().onLowMemory();
						} else {
							lowMemoryTimer.cancel();
						}
					}
				};

				runOnUiThread(checkLowMemory);
			}
		};

		// The launch time is set before the timer is scheduled, so even the first tick compares
		// against it.
		gameLaunchTime = System.currentTimeMillis();
		lowMemoryTimer = new Timer();
		lowMemoryTimer.scheduleAtFixedRate(lowMemoryTask, 1, 5000);
		
		questButtonNeedsRefreshing = true;
	}

	public void handleExitMarketMode(int mode) {
	}
	
	/**
	 * Switches the interaction mode. It first drops any confirmation suggestion, the selected cell
	 * and the cursor's attached cell, so nothing picked in the old mode carries over. It then
	 * shows the controls for the new code. Codes that the switch does not list, 0 among them, get
	 * only this reset and the two view refreshes at the end.
	 */
	public void setMode(int mode_) {
		ConfirmModel.instance().removeSuggestion();
		GameController.instance().setSelectedCell(null);
		Cursor.instance().setAttachedCell(null);
		// Kept so that mode 9 can tell whether it is being entered from another mode.
		int oldMode = mode;
		mode = mode_;

		switch (mode) {
		// Modes 2 and 6 share the market item menu.
		case 2:
		case 6:
			{
				showMarketMenu();
			} break;

		case 3:
			{
				showHarvestMode();
			} break;

		case 7:
		{
			// Plow mode forces the current item to 2, the same id that getCurrentItemId falls back
			// to.
			currentItemId = 2;
			showPlowMode();
		} break;
		
		case 8:
		{
			showSellMode();
		} break;

		case 9:
		{
			// The Unstore display state is set only when entering mode 9 from another mode, and
			// never in market-tab mode, which keeps the HUD that setMarketTabMode arranged.
			if (oldMode != 9 && !isMarketTabMode())
				setDisplayState(GameDisplayState.Unstore);
			showMoveMode();
			OnBoardExpansion.instance().refreshView();
		} break;

		case 10:
		{
			if (oldMode != 9 && !isMarketTabMode())
				setDisplayState(GameDisplayState.Design);
			showMoveMode();
			OnBoardExpansion.instance().refreshView();
		} break;
		
		// Fertilizer mode takes the fertilizer item from the app constants and reuses the market
		// menu to show it. Under one app-variant flag this case does nothing beyond the mode
		// change.
		case 11:
			if (!AppBase.ZOO_STORY() ) {
				setCurrentItemId(GameContext.instance().appConstants.fertilizerItemId);
				showMarketMenu();
			}
			break;
		}

		// Both refreshes run for every mode after the switch, so expansion markers and billboards
		// match the new mode.
		OnBoardExpansion.instance().refreshView();
		PromotionAdBillboardModel.instance().refreshView();
	}

	public void hideHint() {
	}
	
	/**
	 * Delays the board switch by 0.6 seconds through a one-shot game-loop timer, with the profile
	 * id copied into the runnable. When the timer fires, it calls gotoBoard on whichever game
	 * activity CallCenter returns at that time.
	 */
	public void gotoFriendsBoard(final String profileId) {
		System.gc();
		GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameActivity.gotoBoard(String)", new Runnable() {
			String pid = profileId;		
			public void run() {
				CallCenter.getGameActivity().gotoBoard(pid);
			}
		}, 0.6, 0, true));
	}

	public void exitExpandMode() {		
	}	
	
	/**
	 * The id "me" goes home through gotoMyFarm. Any other id loads a foreign board from the
	 * server: the processing indicator turns on before the request, and setMode(0) runs right away
	 * while the response is still pending.
	 */
	public void gotoBoard(String profileId) {
		if (profileId.equals("me")) {
			gotoMyFarm(null);
		} else {
			hideInfoMessage();
			ViewUtil.hideAllOverlays();
			ViewUtil.setProcessing(true);
			exitExpandMode();
			StormApi.instance().getBoardForProfileId(profileId, new StormApiRequestDelegate() {
				public void apiCalledWithResult(StormHashMap callResult) {
					GameController.instance().receiveForeignBoardResponse(callResult);
					
					// After the board arrives, a repeating 0.5 second timer keeps the processing
					// indicator up until rendering reaches 8 frames per second or ten ticks have
					// passed (about 5 seconds). It then removes itself by name.
					GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("ForeignBoardProcessing", new Runnable() {
						int count = 0;
						public void run() {
							count++;				
							if (count >= 10 || CallCenter.getGameActivity().glview.getCurrentFrameRate() >= 8.0f) {
								ViewUtil.setProcessing(false);
								GameController.instance().removeGameLoopTimerSelector("ForeignBoardProcessing");
							}
						}
					}, 0.5, 0.5, true));						
				}
			});
			setMode(0);
		}		
	}

	public void sendDevicePerfDataToServer() {
	}
	
	/**
	 * Returns to the home board. Pending state changes are flushed before the board type switches
	 * to Home, the mode is reset, the controller switches to the player's board, and the Home HUD
	 * is shown.
	 */
	public void gotoMyFarm(View button) {
		sendDevicePerfDataToServer();
		hideInfoMessage();
		GameController.instance().flushPendingStateChanges();
		GameContext.instance().setBoardType(CurrentBoardType.Home);
		Board myBoard = Board.currentBoard();
		setMode(0);
		GameController.instance().switchToNewBoard(myBoard);
		showMyFarm();

		// Recorded as a change event stamped with GameContext time, like other player actions.
		ChangeEvent.PerformAction event = new ChangeEvent.PerformAction();
		event.time = GameContext.instance().now();
		event.action = "gohome";
		GameContext.instance().addChangeEvent(event);
	}
	
	public void showMarketFromPlowed() {
	}

	/**
	 * Opens MarketActivity with a slide up. The three CallCenter values make its back navigation
	 * return to GameActivity, with no enter animation and a slide-down exit.
	 */
	public void showMarket() { 
		CallCenter.set("MarketActivity", "onBackPageName", "GameActivity");
		CallCenter.set("MarketActivity", "onBackEnterAnimation", 0);
		CallCenter.set("MarketActivity", "onBackExitAnimation", R.anim.slide_down);

		Intent intent = CallCenter.getActivityIntent(this, "MarketActivity");
		startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
	}

	public void setMarketMode() {
		hideMarketItemButton();
	}

	/**
	 * Enters edit mode 10 with a hint message. setSellMode does the same with mode 8.
	 */
	public void setMoveMode(View button) {
		setMode(10);
		showInfoMessage("Drag items to move them", 0, 3);
	}

	public void setSellMode(View button) {
		setMode(8);
		showInfoMessage("Tap on items to sell them", 0, 3);
	}

	public void setNoneMode() {
		setMode(0);
	}

	/**
	 * Enters mode 3. The hint is left out during the tutorial; setPlowMode follows the same rule.
	 */
	public void setHarvestMode(View view) {
		setMode(3);
		if (!TutorialParser.instance().isUserInTutorial())
			showInfoMessage("Tap on items to collect them", 0, 3);
	}

	public void setPlowMode(View view) {
		setMode(7);
		if (!TutorialParser.instance().isUserInTutorial())
			showInfoMessage(getResources().getString(R.string.setup_tile), 0, 3);
	}

	public void setFertilizeMode( ) {
		setMode(11);
	}	
	
	/**
	 * Called when the market closes. In mode 2 the selection helper replays the touch that opened
	 * the market and the item button comes back. In mode 6 the market menu is shown again. Other
	 * modes are left as they are.
	 */
	public void marketViewDidClose() {
		if (mode == 2) {
			SelectionHelper.instance().marketReplayTouch();
			
			showMarketItemButton();
		} else if (mode == 6) {
			showMarketMenu();
		}
	}

	public void updateKarmaBar() {
		updateKarmaBar(GameContext.instance().userInfo.karmaAmount);
	}

	public void updateWateringLabel() {
		updateWateringLabel(GameContext.instance().foreignProfileInfo.water);
	}

	/**
	 * Builds the level-up view first, lets the tutorial (only while the user is in it) and the
	 * quest manager react, then shows the view.
	 */
	public void showLevelUpMessage(int newLevel) {
		LevelUpView view = new LevelUpView(this);

		if (TutorialParser.instance().isUserInTutorial())
			TutorialParser.instance().leveledUpTo(newLevel);

		QuestManager.instance().levelUp();

		view.show();
	}

	/**
	 * Leaves market-tab mode first, so the HUD that mode hid is restored before the menu slides
	 * in.
	 */
	public void showMainMenu(View view) {
		if (isMarketTabMode()) {
			hideMarketTabMode();
		}
		
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
		startActivity(intent, R.anim.slide_right, AppBase.menuSlideOutSound);
	}

	public void showMainMenuButton() {
		if (mainMenuButton != null) mainMenuButton.setVisibility(View.VISIBLE);
		if (modeActionButton != null) modeActionButton.setVisibility(View.VISIBLE);
	}
	
	public void hideMainMenuButton() {
		if (mainMenuButton != null) mainMenuButton.setVisibility(View.INVISIBLE);
		if (modeActionButton != null) modeActionButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Acts only when the requested state differs from the glow's current visibility, so repeated
	 * calls don't restart the flash. Showing the glow also shows the full-screen overlay, copies
	 * the current population into the overlay button and flashes the glow.
	 */
	public void setPopulationGlowHidden(boolean hidden) {
		if (populationGlow != null) {
			boolean isHidden = populationGlow.getVisibility() != View.VISIBLE;
			
			if (isHidden != hidden) {
				populationGlow.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
				fullScreenPopulationOverlay.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
				tutorialPopulationOverlayButton.setText(String.valueOf(GameContext.instance().userInfo.population));
				if (!hidden) {
					TutorialParser.flashArrow(populationGlow, 5.5f);
				}
			}
		}
	}

	/**
	 * Same rule as the population glow: acts only on a real change, shows or hides the overlay
	 * along with the glow, and flashes only when shown.
	 */
	public void setHappinessGlowHidden(boolean hidden) {
		if (happinessGlow != null) {
			boolean isHidden = happinessGlow.getVisibility() != View.VISIBLE;
			
			if (isHidden != hidden) {
				happinessGlow.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
				fullScreenHappinessOverlay.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
				
				if (!hidden) {
					TutorialParser.flashArrow(happinessGlow, 5.5f);
				}
			}
		}
	}

	/**
	 * Reloads the app list from GameContext before showing it. Hiding uses GONE, so the view takes
	 * no layout space.
	 */
	public void showMisaVikView(boolean show) {
		if (misaVikView != null) {
			if (show) {
				misaVikView.setup(GameContext.instance().availableGameApps);
			}
			misaVikView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Remembers the request even when promotionButtonView is missing, so refreshMisaVikButton can
	 * apply it later.
	 */
	public void showMisaVikButton(boolean show) {
		wasMisaVikButtonShown = show;
		if (promotionButtonView != null) {
			promotionButtonView.showPromotionButton(show);
		}
	}

	public void immediatelyHidePromotionMenu() {
		promotionButtonView.showPromotionMenu(false, false);
	}

	public void refreshMisaVikButton() {
		showMisaVikButton(wasMisaVikButtonShown);
	}

	public void toggleToolMenu(View view) {
		if (toolMenuOpen)
			hideToolMenu();
		else
			showToolMenu();
	}
	
	/**
	 * Hides the mode action menu, its button, the market thumbnail and the exit button, and
	 * disables the action button.
	 */
	public void hideActionModeMenu() {
		if (modeActionMenuView != null) modeActionMenuView.setVisibility(View.INVISIBLE);
		if (modeActionButton != null) modeActionButton.setVisibility(View.INVISIBLE);
		if (marketMenuItemImageView != null) marketMenuItemImageView.setVisibility(View.INVISIBLE);
		if (exitMarketModeButton != null) exitMarketModeButton.setVisibility(View.INVISIBLE);
		if (modeActionButton != null) modeActionButton.setEnabled(false);
	}

	/**
	 * Shows the mode action menu with the given background on the action button. The button stays
	 * disabled, and the market thumbnail and exit button stay hidden; the market paths pass 0 as
	 * the background and then enable and show them.
	 */
	public void showActionModeMenu(int iconBackgroundId) {
		if (modeActionMenuView != null) modeActionMenuView.setVisibility(View.VISIBLE);
		if (modeActionButton != null) modeActionButton.setVisibility(View.VISIBLE);
		if (marketMenuItemImageView != null) marketMenuItemImageView.setVisibility(View.INVISIBLE);
		if (exitMarketModeButton != null) exitMarketModeButton.setVisibility(View.INVISIBLE);
		if (modeActionButton != null) {
			modeActionButton.setEnabled(false);
			S8Bitmap.setBackgroundResource(modeActionButton, iconBackgroundId);
		}
	}
	
	/**
	 * Slides the tool menu open by placing it at x = 0 and 60 dp down (60 × density, so 90 px at
	 * density 1.5). It also swaps the toggle arrow and leaves any active mode through setNoneMode.
	 */
	public void showToolMenu() {
		hideInfoMessage();
		toolMenuOpen = true;
		float scale;
		ViewGroup toolsView = (ViewGroup)contentView.findViewById(ResourceHelper.getId("tool_menu_view"));
		Button toolsButton = (Button)contentView.findViewById(ResourceHelper.getId("tools_button"));
		scale = getResources().getDisplayMetrics().density;
		toolsView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, (int)(60 * scale)));
		S8Bitmap.setBackgroundResource(toolsButton, R.drawable.left_arrow);
		hideActionModeMenu();
		setNoneMode();
	
		AppBase.instance().playSound(AppBase.toolsSlideSound);
	}
	
	/**
	 * Moves the menu 280 dp to the right and keeps it 60 dp down, so at density 2 it sits at x =
	 * 560 px, y = 120 px. Unlike showToolMenu it checks both views for null, so callers such as
	 * showMarketMenu work even when the layout lacks them. The slide sound plays on every call.
	 */
	public void hideToolMenu() {
		float scale;
		float delta;

		toolMenuOpen = false;
		ViewGroup toolsView = (ViewGroup)contentView.findViewById(ResourceHelper.getId("tool_menu_view"));
		Button toolsButton = (Button)contentView.findViewById(ResourceHelper.getId("tools_button"));
		if (toolsView != null) {
			scale = getResources().getDisplayMetrics().density;
			delta = 280 * scale;
			toolsView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int)delta, (int)(60 * scale)));
		}
		if (toolsButton != null) {
			S8Bitmap.setBackgroundResource(toolsButton, R.drawable.right_arrow);
		}
		
		AppBase.instance().playSound(AppBase.toolsSlideSound);
	}
	
	/**
	 * Shows the market action menu with the thumbnail of getCurrentItemId(). In plow mode, or with
	 * no item chosen, that is item 2's thumbnail.
	 */
	public void showMarketItemButton() {
		showActionModeMenu(0);
		if (marketMenuItemImageView != null) {
			marketMenuItemImageView.setVisibility(View.VISIBLE);
		}
		if (exitMarketModeButton != null) {
			exitMarketModeButton.setVisibility(View.VISIBLE);
		}
		if (modeActionButton != null) {
			modeActionButton.setEnabled(true);
		}
		Item item = Item.loadById(getCurrentItemId());
		if (marketMenuItemImageView != null) {
			marketMenuItemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
	}

	public void hideMarketItemButton() {
		if (marketMenuItemImageView != null) {
			marketMenuItemImageView.setVisibility(View.INVISIBLE);
		}
		if (exitMarketModeButton != null) {
			exitMarketModeButton.setVisibility(View.INVISIBLE);
		}
		hideActionModeMenu();
	}
	
	/**
	 * Works like showMarketItemButton, but also hides the tool menu and reads currentItemId
	 * directly. If no item loads for that id, the thumbnail keeps its previous image.
	 */
	public void showMarketMenu() {
		showActionModeMenu(0);
		hideToolMenu();
		
		if (marketMenuItemImageView != null) {
			marketMenuItemImageView.setVisibility(View.VISIBLE);
		}
		if (exitMarketModeButton != null) {
			exitMarketModeButton.setVisibility(View.VISIBLE);
		}
		if (modeActionButton != null) {
			modeActionButton.setEnabled(true);
		}
		
		Item item = Item.loadById(currentItemId);

		if (item != null && marketMenuItemImageView != null) { 
			marketMenuItemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
	}

	
	/**
	 * Enters mode 10 through the current game activity, then sets the Design display state and
	 * shows the edit menu.
	 */
	public void editButtonTapped(final View button) {
		CallCenter.getGameActivity().setMode(10);
		setDisplayState(GameDisplayState.Design);
		showEditMenu();
	}

	void showEditMenuButton() {
		if (toolMenuView != null) {
			toolMenuView.setVisibility(View.INVISIBLE);
		}
		
		if (exitEditModeButton != null) {
			exitEditModeButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTools() {
		if (toolMenuView != null) {
			toolMenuView.setVisibility(View.INVISIBLE);
		}
		if (marketButton!=null) {
			marketButton.setVisibility(View.INVISIBLE);
		}
	}

	public void showTools() {
		if (toolMenuView != null) {
			toolMenuView.setVisibility(View.VISIBLE);
		}
		if (marketButton!=null) {
			marketButton.setVisibility(View.VISIBLE);
		}		
	}	
	
	/**
	 * Replaces the mode action menu with the edit menu, shows the move hint and closes the tool
	 * menu. hideEditMenu reverses the swap and clears the hint.
	 */
	protected void showEditMenu() {
		if (editMenuView != null) {
			editMenuView.setVisibility(View.VISIBLE);
		}
		if (modeActionMenuView != null) {
			modeActionMenuView.setVisibility(View.INVISIBLE);
		}
		showInfoMessage("Drag items to move them", 0, 3);
		hideToolMenu();
	}

	protected void hideEditMenu() {
		hideInfoMessage();
		if (editMenuView != null) {
			editMenuView.setVisibility(View.INVISIBLE);
		}
		if (modeActionMenuView != null) {
			modeActionMenuView.setVisibility(View.VISIBLE);
		}
	}
	
	public void showProfileComments(View button) {
		Intent intent = CallCenter.getActivityIntent(this, "VisitingActivity");
		startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
	}
	
	public void showFriendMenu() {
		setDisplayState(GameDisplayState.Foreign);
	}
	
	/**
	 * Changes visibility only on a real change. Unlike setArrowHidden, it never flashes the arrow.
	 */
	public void setVisitorHomeArrowHidden(boolean hidden) {
		if (visitorHomeArrowView != null) {
			boolean isHidden = visitorHomeArrowView.getVisibility() != View.VISIBLE;
			
			if (isHidden != hidden) {
				visitorHomeArrowView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}	

	public void setMeterArrowHidden(boolean hidden) {
	}		
	
	/**
	 * Shows the home header, tool menu, social button and main menu button. displayStateShowHome
	 * does the same, except that it keeps the main menu button hidden during the tutorial.
	 */
	public void showHome() {
		topHeaderView.setVisibility(View.VISIBLE);
		
		if (toolMenuView != null) {
			toolMenuView.setVisibility(View.VISIBLE);
		}

		showSocialButton();
		if (mainMenuButton != null) mainMenuButton.setVisibility(View.VISIBLE);
	}

	
	/**
	 * At the maximum karma level only the level number is shown. Below it, the bar fills to the
	 * share of progress toward the next level. Three app-variant flags scale that share against
	 * the background's layout width; the others scale it against a fixed 88, so 40% progress gives
	 * 88 × 0.4 = 35.2, truncated to 35.
	 */
	public void updateKarmaBar(int karmaPoints) {
		int karmaLevel = KarmaHelper.getKarmaLevel(karmaPoints);
		
		if (KarmaHelper.isKarmaLevelAtMax(karmaLevel)) {
			karmaBarMaxLevelLabel.setText(String.valueOf(karmaLevel));
			
			karmaMaxLevelView.setVisibility(View.VISIBLE);
			karmaLowLevelView.setVisibility(View.INVISIBLE);
		} else {
			karmaMaxLevelView.setVisibility(View.INVISIBLE);
			karmaLowLevelView.setVisibility(View.VISIBLE);
			
			if (karmaBarLabel != null) {
				karmaBarLabel.setText(String.valueOf(karmaLevel));
			}

			if (karmaBarView != null && karmaBarBackgr != null) {
				RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) karmaBarBackgr.getLayoutParams();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) karmaBarView.getLayoutParams();
				if (AppBase.RESTAURANT_STORY() || AppBase.NIGHTCLUB_STORY() || AppBase.FASHION_STORY()) {
					layoutParams.width = (int)(backgroundParams.width * KarmaHelper.getKarmaPercentToNextLevel(karmaPoints));
				} else {
				    layoutParams.width = (int) (88.0f * KarmaHelper.getKarmaPercentToNextLevel(karmaPoints));
				}
				karmaBarView.setLayoutParams(layoutParams);
			}
		}
	}
	
	/**
	 * Cancels any pending market touch replay before leaving for the category screen.
	 */
	public void showCategory(View view) {
		SelectionHelper.instance().cancelMarketReplay();		
		Intent intent = CallCenter.getActivityIntent(this, "CategoryActivity");
		startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
	}	

	/**
	 * Shows the action menu with the plow icon and closes the tool menu. showHarvestMode does the
	 * same with the harvest icon.
	 */
	public void showPlowMode() {
		showActionModeMenu(R.drawable.plow_button);
		hideToolMenu();
	}
	
	public void showHarvestMode() {
		showActionModeMenu(R.drawable.harvest_button);
		hideToolMenu();
	}	

	/**
	 * Marks sell as the selected edit tool and move as unselected, setting both the selected flag
	 * and the matching background image. showMoveMode does the reverse.
	 */
	void showSellMode() {
		if (editSellButton != null) {
			editSellButton.setSelected(true);
			S8Bitmap.setBackgroundResource(editSellButton, R.drawable.delete_button_selected);
		}

		if (editMoveButton != null) {
			editMoveButton.setSelected(false);
			S8Bitmap.setBackgroundResource(editMoveButton, R.drawable.move_button);
		}
	}
	
	public void showStorageMode() {
		setDisplayState(GameDisplayState.Unstore);
		showInfoMessage("Tap on empty land to place", 0, 3);
	}

	void showMoveMode() {
		if (editSellButton != null) {
			editSellButton.setSelected(false);
			S8Bitmap.setBackgroundResource(editSellButton, R.drawable.delete_button);
		}

		if (editMoveButton != null) {
			editMoveButton.setSelected(true);
			S8Bitmap.setBackgroundResource(editMoveButton, R.drawable.move_button_selected);
		}
	}
	
	/**
	 * Slides StorageActivity in from the right, and sets its back navigation to return here with
	 * the matching slide.
	 */
	public void showStorage(View button) {
		CallCenter.set("StorageActivity", "onBackEnterAnimation", 0);
		CallCenter.set("StorageActivity", "onBackExitAnimation", R.anim.slide_in_to_right);
		CallCenter.set("StorageActivity", "onBackPageName", "GameActivity");

		Intent intent = CallCenter.getActivityIntent(this, "StorageActivity");
		startActivity(intent, R.anim.slide_out_from_right, AppBase.menuSlideOutSound);
	}
	
	public void socialButtonTapped(View button) {
		Intent intent = CallCenter.getActivityIntent(this, "SocialActivity");
		startActivity(intent, R.anim.slide_right, AppBase.menuSlideOutSound);
	}

	public void hudButtonTapped(View button) {
		CallCenter.getGameActivity().showOfferWall("icon");
	}

	/**
	 * Switches the HUD to the Home state and makes the interactive reward star visible again.
	 */
	public void showMyFarm() {
		setDisplayState(GameDisplayState.Home);
		InteractiveReward.instance().interactiveRewardDriveStar().setVisible(true);
		showInfoMessage("Welcome Home!", 0, 2);
	}
	
	public void updateWateringLabel(int waterPoints) {
		if (wateringLabel != null) {
			wateringLabel.setText(StringUtil.stringWithAmount(waterPoints));
		}
	}

	/**
	 * Reads the visited profile's water, so it expects a foreign board. It shows a "tap to water"
	 * hint when any water is left, and an out-of-water message otherwise.
	 */
	public void wateringButtonTapped() {
		if (GameContext.instance().foreignProfileInfo.water > 0) {
			showInfoMessage(getResources().getString(R.string.tap_to_water), 1, 2);
		}
		else {
			showInfoMessage(getResources().getString(R.string.error_out_of_water), 1, 2);			
		}
	}
	
	/**
	 * Shows the navigation strip and the buttons around it. During the tutorial the camera button,
	 * promotion button and app content view stay invisible, and showQuestView applies its own
	 * tutorial rule.
	 */
	public void showNavigationView(){
		if (navigationView != null) navigationView.setVisibility(View.VISIBLE);
		showSocialButton();
		showHudButton();
		boolean inTutorial = TutorialParser.instance().isUserInTutorial();
		int visibility = inTutorial ? View.INVISIBLE : View.VISIBLE;
		if (cameraButton != null) {
			cameraButton.setVisibility(visibility);
		}
		
		// hide team lava button in tutorial.
		showMisaVikButton(!inTutorial);
		
		if (misaVikContentView != null) {
			misaVikContentView.setVisibility(visibility);
		}
		
		// Don't show quest button view in tutorial.
		showQuestView(!inTutorial);		
	}
	
	/**
	 * Hides the same controls as showNavigationView, whatever the tutorial state.
	 */
	public void hideNavigationView(){
		if (navigationView != null) navigationView.setVisibility(View.INVISIBLE);
		hideSocialButton();
		hideHudButton();
		if (cameraButton != null) {
			cameraButton.setVisibility(View.INVISIBLE);
		}
		showMisaVikButton(false);
		
		if (misaVikContentView != null) {
			misaVikContentView.setVisibility(View.INVISIBLE);
		}
		
		showQuestView(false);
	}
	
	/**
	 * Copies HUD bookkeeping back from the static savedStates bundle. This method and
	 * saveGameStates both do nothing while the bundle is null, and their keys must match. A key
	 * missing from the bundle reads as Bundle's default: 0, false or null.
	 */
	protected void restoreGameStates() {
		if (savedStates != null) {
			hotTipImageUrl = savedStates.getString("hotTipImageUrl");
			oldCashValue = savedStates.getLong("oldCashValue");
			oldFavorValue = savedStates.getInt("oldFavorValue");
			oldExperienceValue = savedStates.getInt("oldExperienceValue");
			oldPopulationValue = savedStates.getInt("oldPopulationValue");
			oldHappinessValue = savedStates.getInt("oldHappinessValue");
			cachedCanGiftNeighbor = savedStates.getBoolean("cachedCanGiftNeighbor");
			oldCachedCanGiftNeighbor = savedStates.getBoolean("oldCachedCanGiftNeighbor");
			cachedIsForeignPlayerANeighbor = savedStates.getBoolean("cachedIsForeignPlayerANeighbor");
			unprocessedGiftCount = savedStates.getInt("unprocessedGiftCount");
			oldUnprocessedGiftCount = savedStates.getInt("oldUnprocessedGiftCount");
			currentOptionalNoticeIndex = savedStates.getInt("currentOptionalNoticeIndex");
			timeForCashAnimation = savedStates.getInt("timeForCashAnimation");
			timeForExpAnimation = savedStates.getInt("timeForExpAnimation");
			toolsOffset = savedStates.getFloat("toolsOffset");
			toolMenuOpen = savedStates.getBoolean("toolMenuOpen");
			// initialize applies the restored mode later by calling setMode(mode).
			mode = savedStates.getInt("mode");
			currentItemId = savedStates.getInt("currentItemId");
			movingItem = savedStates.getBoolean("movingItem");
		}
	}

	protected void saveGameStates() {
		if (savedStates != null) {
			savedStates.putString("hotTipImageUrl", hotTipImageUrl);
			savedStates.putLong("oldCashValue", oldCashValue);		
			savedStates.putInt("oldFavorValue", oldFavorValue);
			savedStates.putInt("oldExperienceValue", oldExperienceValue);
			savedStates.putInt("oldPopulationValue", oldPopulationValue);
			savedStates.putInt("oldHappinessValue", oldHappinessValue);
			savedStates.putBoolean("cachedCanGiftNeighbor", cachedCanGiftNeighbor);
			savedStates.putBoolean("oldCachedCanGiftNeighbor", oldCachedCanGiftNeighbor);
			savedStates.putBoolean("cachedIsForeignPlayerANeighbor", cachedIsForeignPlayerANeighbor);
			savedStates.putInt("unprocessedGiftCount", unprocessedGiftCount);
			savedStates.putInt("oldUnprocessedGiftCount", oldUnprocessedGiftCount);
			savedStates.putInt("currentOptionalNoticeIndex", currentOptionalNoticeIndex);
			savedStates.putInt("timeForCashAnimation", timeForCashAnimation);
			savedStates.putInt("timeForExpAnimation", timeForExpAnimation);
			savedStates.putFloat("toolsOffset", toolsOffset);
			savedStates.putBoolean("toolMenuOpen", toolMenuOpen);
			savedStates.putInt("mode", mode);
			savedStates.putInt("currentItemId", currentItemId);
			savedStates.putBoolean("movingItem", movingItem);
		}
	}
	
	/**
	 * On a cold start it shows the title screen, starts login and creates the JSON parser early;
	 * initialize is not called here in that case. When the app has already loaded, it initializes
	 * at once.
	 */
	@Override
	protected void onCreate() {
		super.onCreate();

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Reset so that initialize builds the screen for this activity instance.
		initialized = false;
		GameController.initiateMusic();
		StoreManager.instance().setContext(this);
		if (!AppBase.hasLoaded) {
			// Showing a loading / title screen
			showTitleScreen();
			AppBase.instance().login();

			JsonParserYajl.instance();
		} else {
			initialize();
		}		
	}

	/**
	 * Offers the revive-crops dialog when login asked for it and the app constants name a
	 * fertilize-all item (an id of 0 means there is none). The dialog receives that item's favor
	 * cost.
	 */
	public void suggestFertilizeAll() {
		LoginInfo loginInfo = GameContext.instance().loginInfo;
		
		if (loginInfo.suggestsFertilizeAll  && GameContext.instance().appConstants.fertilizeAllItemId != 0) {			
			Item fertilizeAllItem = Item.loadById(GameContext.instance().appConstants.fertilizeAllItemId);
			ReviveCropsDialogView confirmDialogView = new ReviveCropsDialogView(this, fertilizeAllItem.favorCost);
			confirmDialogView.show();
		}
	}
	
	protected void showTitleScreen() {
		titleScreenView = new TitleScreenView(this);
		setContentView(titleScreenView);
	}

	/**
	 * Replaces the title screen with the GL view and stacks the overlays on top of it. Each
	 * addContentView draws above the views added before it, so the drawing order is: GL view,
	 * dynamic info view, HUD, market, app list. The title screen's drawables are then released,
	 * the reference is dropped and a GC is requested.
	 */
	public void hideTitleScreen() {
		if (glview != null) setContentView(glview);
		if (dynamicInfoView != null) addContentView(dynamicInfoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		if (contentView != null) addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		if (marketView != null) addContentView(marketView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		if (misaVikContentView != null) addContentView(misaVikContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		S8ActivityBase.unbindDrawables(titleScreenView);
		titleScreenView = null;
		System.gc();
	}

	/**
	 * Rejects screens smaller than 480 × 320 pixels, measured in the current orientation. For
	 * example, 800 × 480 passes, while 320 × 480 fails on width. On rejection a dialog is shown
	 * that finishes the activity when closed, and the method returns false.
	 */
	protected boolean checkSystemRequirements() {
		boolean result = false;
		DisplayMetrics metrics = new DisplayMetrics();
		String errorMessage = null;

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (metrics.widthPixels < 480 || metrics.heightPixels < 320)
			errorMessage = String.format(getString(R.string.unsupported_screen_resolution), getString(R.string.app_name));

		if (errorMessage != null) {
			UnsupportedHardwareDialogView.getView(this, errorMessage).show(new DialogView.Delegate() {
				public void dialogDidClose(View sender) {
					finish();
				}
			});

		} else
			result = true;

		return result;
	}

	protected void setUpDelegate() {
	}

	/**
	 * Returns true before the GL view exists, so until then callers treat any thread as the GL
	 * thread.
	 */
	public boolean isCurrentGLThread() {
		return glview == null || glview.isCurrentGLThread();
	}
	
	/**
	 * Creates the GL view with the raw input handler and sizes it from the window's content view.
	 * The two sides are swapped when the view is taller than wide, so the longer side always
	 * becomes the width: 480 × 800 becomes 800 × 480. The same size is passed to ScreenMetrics.
	 */
	protected void startOpenGL() {
		glview = new GLView(this, RawInputHandler.instance());
		glview.orientation = 3;
		View view = getWindow().findViewById(android.R.id.content);
		int w = view.getWidth();
		int h = view.getHeight();
		if (w < h) {
		    // this is portrait mode.
		    int t = w;
		    w = h;
		    h = t;
		}		
		glview.setViewSize(w, h);
	    ScreenMetrics.setNativeDimensions(w, h);
	}

	public GLView getGLView() {
		return glview;
	}
	
	/**
	 * Builds the dynamic info overlay with the item detail and modify views hidden, then lets
	 * addOtherViews add more. Animated labels are added to the same group later.
	 */
	protected void initializeDynamicInfoView() {
		dynamicInfoView = new RelativeLayout(this);

		itemDetailsView = new ItemDetailsView(getContext());
		dynamicInfoView.addView(itemDetailsView);
		itemDetailsView.setVisibility(View.GONE);
		
		itemModifyView = new ItemModifyView(this);
		dynamicInfoView.addView(itemModifyView);
		itemModifyView.setVisibility(View.GONE);
		
		addOtherViews(dynamicInfoView);
	}
	
	/**
	 * Called at the end of initializeDynamicInfoView with the new group. It is empty here.
	 */
	public void addOtherViews(ViewGroup dynamicInfoView) {
		
	}

	/**
	 * Inflates the HUD layout and finds its views. Views found by name through
	 * ResourceHelper.getId are usually null-checked before use, since findViewById returns null
	 * when the layout lacks a view. The method finishes by registering for data updates and
	 * starting UI-enabled monitoring.
	 */
	protected void initializeContentView() {
		contentView = (ViewGroup)S8LayoutInflater.getInflater(this).inflate(R.layout.main_activity, null, false);
		navigationView = (ViewGroup)contentView.findViewById(R.id.navigation_view);
		hudView = (ViewGroup)contentView.findViewById(R.id.content_view);
		infoMessageView = contentView.findViewById(R.id.info_message_view);
		infoMessageLabel = (TextView)contentView.findViewById(R.id.info_message_label);
		infoMessageView.setVisibility(View.GONE);		
		
		topHeaderView = contentView.findViewById(R.id.top_header_view);
		
		infoLabel = (TextView)contentView.findViewById(R.id.info_label);
		infoLabel.setVisibility(View.INVISIBLE);
		
		cashButton = (Button)contentView.findViewById(R.id.cash_button);
			
		favorButton = (Button)contentView.findViewById(R.id.favor_button);
		experienceButton = (Button)contentView.findViewById(R.id.experience_button);
		levelButton = (Button)contentView.findViewById(ResourceHelper.getId("level_button"));
		
		experienceBarBackgr = contentView.findViewById(R.id.experience_bar_backgr);
		experienceBarView = contentView.findViewById(R.id.experience_bar_view);
		
		socialButton = (ImageButton)contentView.findViewById(ResourceHelper.getId("social_button"));
		hudButton = (ImageButton)contentView.findViewById(ResourceHelper.getId("hud_button"));
				
		// The HUD button appears only when the offers flag in the app constants is on.
		if (hudButton != null && GameContext.instance().appConstants.isAarkiOffersEnabled) {
			showHudButton();
		} else {
			hideHudButton();
		}
		
		cameraButton = (ImageButton)contentView.findViewById(R.id.camera_button);
		if (cameraButton != null) {
			cameraButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					cameraButtonPressed();
				}
			});
		}
		toolMenuView = contentView.findViewById(ResourceHelper.getId("tool_menu_view"));
		if (toolMenuButton != null) {
		    toolMenuButton = (Button)contentView.findViewById(ResourceHelper.getId("tools_button"));
		}

		marketMenuItemImageView = (S8ImageView)contentView.findViewById(ResourceHelper.getId("market_menu_item_image_view"));
		if (marketMenuItemImageView != null) {
			marketMenuItemImageView.setUsePrivateDrawable(true);
			marketMenuItemImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Tapping the thumbnail opens the market for two app variants. Variants that
					// have a category screen open it instead, but only outside the tutorial.
					if (AppBase.FARM_STORY() || AppBase.ZOO_STORY()) {
					showMarket();
				} else if (AppBase.HAS_CATEGORY_ACTIVTIY() && !TutorialParser.instance().isUserInTutorial()) {
					showCategory(null);
				}
			}				
			});
		}

		storageItemImageView = (S8ImageView)contentView.findViewById(ResourceHelper.getId("storage_item_image_view"));
		if (storageItemImageView != null) {
			storageItemImageView.setUsePrivateDrawable(true);			
		}
		
		modeActionButton = (Button)contentView.findViewById(ResourceHelper.getId("mode_action_button"));
		if (modeActionButton != null) {
			modeActionButton.setEnabled(false);
			modeActionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The action button does nothing during the tutorial.
					if (TutorialParser.instance().isUserInTutorial())
						return;

					showMarket();
				}
			});
		}
		modeActionMenuView = contentView.findViewById(ResourceHelper.getId("mode_action_menu_view"));
		mainMenuButton = (Button)contentView.findViewById(R.id.main_menu_button);
		
		exitMarketModeButton = (Button)contentView.findViewById(ResourceHelper.getId("exit_market_mode_button"));
		
		visitorHeader = contentView.findViewById(R.id.visitor_header);
		visitorLevelLabel = (TextView)contentView.findViewById(R.id.visitor_level_label);
		visitorNameLabel = (TextView)contentView.findViewById(R.id.visitor_name_label);
		
		visitorHomeButton = (Button)contentView.findViewById(ResourceHelper.getId("visitor_home_button"));
		friendMenuView = contentView.findViewById(R.id.friend_menu_view);
		commentButton = (Button)contentView.findViewById(R.id.comments_button);
		
		wateringLabel = (TextView)contentView.findViewById(ResourceHelper.getId("watering_label"));
		neighborGiftingButton = (ImageButton)contentView.findViewById(ResourceHelper.getId("neighbor_gifting_button"));
		if (neighborGiftingButton != null) {
			neighborGiftingButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View sender)
				{
					giftingButtonTapped();
				}
			});
		}

		View wateringButton = contentView.findViewById(ResourceHelper.getId("watering_button"));
		if (wateringButton != null) {
			wateringButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View sender)
				{
					wateringButtonTapped();
				}
			});
		}
		
		cashButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToCashStore();
			}
		});
		
		favorButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				goToFPStore();				
			}
		});
		
		karmaView = contentView.findViewById(R.id.karma_view);
		karmaLowLevelView = contentView.findViewById(R.id.karma_low_level_view);
		karmaMaxLevelView = contentView.findViewById(R.id.karma_max_level_view);
		karmaBarView = contentView.findViewById(ResourceHelper.getId("karma_bar_view"));
		karmaBarBackgr = contentView.findViewById(ResourceHelper.getId("karma_bar_backgr"));
		karmaBarLabel = (TextView)contentView.findViewById(ResourceHelper.getId("karma_bar_label"));
		karmaBarMaxLevelLabel = (TextView)contentView.findViewById(R.id.karma_bar_max_level_label);

		myGiftsView = contentView.findViewById(R.id.my_gifts_view);
		myGiftsButton = (ImageButton)contentView.findViewById(R.id.my_gifts_button);
		myGiftsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View sender)
			{
				myGiftsButtonPressed();
			}
		});
		myGiftsLabel = (TextView)contentView.findViewById(R.id.my_gifts_label);
		
		noticeButton = (S8ImageButton)contentView.findViewById(R.id.notice_button);
		noticeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showNoticeDialog();
			}
		});
		
		marketButton = (Button)contentView.findViewById(ResourceHelper.getId("market_button"));
		
		editMenuView = contentView.findViewById(ResourceHelper.getId("edit_menu_view"));
		exitEditModeButton = (Button)contentView.findViewById(ResourceHelper.getId("exit_edit_mode_button"));
		editMoveButton = (Button)contentView.findViewById(ResourceHelper.getId("edit_move_button"));
		editSellButton = (Button)contentView.findViewById(ResourceHelper.getId("edit_sell_button"));

		visitorHeader.setVisibility(View.INVISIBLE);
		friendMenuView.setVisibility(View.INVISIBLE);
		if (commentButton != null) {
			commentButton.setVisibility(View.INVISIBLE);
		}
		if (karmaView!=null) {
			karmaView.setVisibility(View.INVISIBLE);
		}
		
		if (editMenuView != null) {
			editMenuView.setVisibility(View.INVISIBLE);
		}

		tutorialView = contentView.findViewById(R.id.tutorial_view);
		tutorialLabel = (TextView)contentView.findViewById(R.id.tutorial_label);
		visitorHomeArrowView = (ImageView)contentView.findViewById(R.id.tutorial_home_arrow);
	
		tutorialView.setVisibility(View.INVISIBLE);
		if (visitorHomeArrowView != null) {
			visitorHomeArrowView.setVisibility(View.INVISIBLE);
		}
		
		boolean inTutorial = TutorialParser.instance().isUserInTutorial();
		
		if (!inTutorial && tutorialView != null) {
			tutorialView.setVisibility(View.GONE);
		}
		
		favorSaleImageView = (ImageView)contentView.findViewById(R.id.sale_tag);		
		// The sale tag shows when the store has products on sale and the user is not in the
		// tutorial. refreshHeader keeps applying the same rule.
		if (StoreManager.instance().hasProductsOnSale() && !inTutorial) {
			favorSaleImageView.setVisibility(View.VISIBLE);
		} else {
			favorSaleImageView.setVisibility(View.INVISIBLE);
		}

		questView = contentView.findViewById(ResourceHelper.getId("all_quest_button_view"));
		
		questManagerButton = (ImageButton)contentView.findViewById(ResourceHelper.getId("quest_manager_button"));
		if (questManagerButton != null) {
			questManagerButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View sender) {
					questManagerButtonTapped();
				}
			});
		}
		questManagerArrowImageView = (ImageView)contentView.findViewById(ResourceHelper.getId("quest_manager_arrow_image_view"));
		
		externalQuestButtons = new ArrayList<S8ImageButton>();
		externalQuestArrowImageViews = new ArrayList<ImageView>();
		
		// Collects up to four quest button and arrow pairs, named with the suffixes 1 to 4. A pair
		// is skipped unless both views exist, which keeps the two lists index-aligned;
		// externalQuestButtonTapped and questManagerNotification rely on that alignment.
		for (int i = 1; i <= 4; i++) {
			View button = contentView.findViewById(ResourceHelper.getId("quest_button" + i));
			View arrow = contentView.findViewById(ResourceHelper.getId("new_quest_arrow_image_view" + i));
			if (button == null || arrow == null) {
				continue;
			}
			
			externalQuestButtons.add((S8ImageButton)button);
			button.setVisibility(View.INVISIBLE);
			arrow.setVisibility(View.INVISIBLE);
			
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					externalQuestButtonTapped(v);
				}
			});
			
			externalQuestArrowImageViews.add((ImageView)arrow);
		}

		promotionButtonView = (PromotionButtonView)contentView.findViewById(ResourceHelper.getId("promotion_button_view"));
		promotionNewsIconView = (PromotionNewsIconView)contentView.findViewById(ResourceHelper.getId("promotion_news_icon_view"));
		tutorialQuestArrow = (ImageView)contentView.findViewById(ResourceHelper.getId("tutorial_quest_arrow"));

		// Registers for userInfo and availableGameApps updates; gameDataDidUpdate acts only on the
		// second.
		GameController gc = GameController.instance();
		gc.registerPostGameDataUpdateDelegate("userInfo", this);
		gc.registerPostGameDataUpdateDelegate("availableGameApps", this);
		
		S8Activity.startUIEnabledMonitoring();
	}
	
	/**
	 * Opens the favor-point store only from level 3, outside the tutorial, and when AppConfig
	 * enables in-app purchases. A MarketActivity instance is acquired around the static call and
	 * released right after it.
	 */
	public void goToFPStore() {
		if (	GameContext.instance().userInfo.getLevel() >= 3 && 
			 	!TutorialParser.instance().isUserInTutorial() && AppConfig.ENABLE_IAP) {
			
			MarketActivity mActivity = S8ActivityBase.instance(MarketActivity.class);
			MarketActivity.goToFPStore(null);
			S8ActivityBase.releaseInstance(mActivity);
		}
	}
	
	/**
	 * Shows the cash store overlay when the app is in unlocked mode or the player is at least
	 * level 3, outside the tutorial, and only if a cash store category greater than 0 is
	 * configured.
	 */
	public void goToCashStore() {
		GameContext gc = GameContext.instance();
		if ((gc.appConstants.unlockedMode || gc.userInfo.getLevel() >= 3) && 
			 	!TutorialParser.instance().isUserInTutorial() &&
			 	GameContext.instance().appConstants.cashStoreCategory > 0)
		{
			ViewUtil.dontShowDialogsUntil = 0;
			CashStoreView view = new CashStoreView(this);	    
		    view.refresh();
			ViewUtil.showOverlay(view);
		}		
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Builds the game screen once; later calls return at once because of initialized. The order
	 * matters: the GL view must exist before hideTitleScreen makes it the content view, the
	 * dynamic info view is built before contentView so it lies beneath the HUD, and queued GL
	 * events are handed over only after rendering starts. initialized becomes true only near the
	 * end, so key events and onResume ignore the screen until it is built.
	 */
	public void initialize() {
		if (!initialized) {
			// Density is stored in ScreenMetrics before any view is sized.
			ScreenMetrics.density = getResources().getDisplayMetrics().density;
			setUpDelegate();
			startOpenGL();
			//add dolphin views before 'contentView'
			initializeDynamicInfoView();
			initializeContentView();
			GameContext gameContext = GameContext.instance();

			// Add the receive gift notice if it was not present.
			boolean hasReceiveGiftNotice = false;			
			for (DisplayNotice notice : gameContext.optionalNotices) {
				if (notice.action != null) {
					if (notice.action.startsWith("receiveGift:")) {
						hasReceiveGiftNotice = true;
					}
				}
			}
			if (!hasReceiveGiftNotice) {
				OptionalNotice notice = new OptionalNotice();
				notice.action = "receiveGift:";
				gameContext.optionalNotices.add(notice);
			}
			refreshHeader();			
			updateLevelBar(0.5f);
			
			// Picks the display state from the board type. Rival boards share the Foreign state,
			// and RPG areas use Mission.
			if (gameContext.isCurrentBoardForeign() || gameContext.isCurrentBoardRival()) {
				setDisplayState(GameDisplayState.Foreign);
			} else if (gameContext.isCurrentBoardHome()) {
				setDisplayState(GameDisplayState.Home);
			} else if (gameContext.isCurrentBoardRpgArea()) {
				setDisplayState(GameDisplayState.Mission);
			}
			
			// Applies the current mode again, which may have come from savedStates, so its
			// controls appear.
			setMode(mode);
			hideTitleScreen();
			suggestFertilizeAll();			

			// Start the quest manager only once.
			LoginInfo loginInfo = GameContext.instance().loginInfo;
			// Starts the quest manager at most once per GameController, even if this activity is
			// recreated and initializes again.
			synchronized (GameController.instance().questManagerStarted) {
				if (!GameController.instance().questManagerStarted) {
					QuestManager.instance().start();
	
					GameController.instance().questManagerStarted = true;
				}
			}
			StormHashMap suggestion = loginInfo.dailyGiftSuggestion;

			// A daily gift suggestion from login opens its own page over the game.
			if (suggestion != null && !suggestion.isEmpty()) {					
				AppBase.jumpToPage("DailyGiftSuggestionActivity", 0, 0, 0);				
			} 
			
			glview.startRendering();
			glview.requestRender();

			for (Runnable runnable : queuedGLEvents) {
				glview.queueEvent(runnable);
			}
			queuedGLEvents.clear();
			initialized = true;
			
			showHUD();
			
			// Refreshes the header every 0.2 seconds through the game loop. The null check keeps a
			// second copy of the timer from being added.
			if (refreshHeaderTimer == null) {
				refreshHeaderTimer = GameLoopTimerSelector.timerSelector("GameActivity.refreshHeader()", new Runnable() {
					public void run() {
						refreshHeader();
					}
				}, 0.0, 0.2, true);
				GameController.instance().addGameLoopTimerSelector(refreshHeaderTimer);
			}
			StoreManager.instance().ping(this);
			QuestManager.instance().addObserver(this);
			QuestManager.instance().setBlockNotifications(false);
																					
			// Sounds load on a separate thread, so initialize does not wait for them.
			new Thread() {
				public void run() {
					AppBase.instance().loadSound();
				}
			}.start();
			
			AppBase.markTime("Game loaded!!!");
		}
	}
	
	public void releaseOpenGLResource() {
		if (glview != null) {
			glview.releaseResource();
		}
	}
	
	/**
	 * Runs the runnable on the GL thread, or buffers it until initialize creates the view and
	 * flushes the buffer.
	 */
	public void queueGLEvent(Runnable runnable) {
		if (glview != null) {
			glview.queueEvent(runnable);
		} else {
			queuedGLEvents.add(runnable);
		}
	}
	
	public void renderGLFrame() {
		if (glview != null) {
			glview.requestRender();
		}
	}
	

	public boolean isActive() {
		return active;
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Restarts the rendering that onStop stopped, and reloads the app list from GameContext.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (glview != null) {
			glview.startRendering();
		}
		
		if (misaVikView != null) {
			misaVikView.setup(GameContext.instance().availableGameApps);
		}
	}
	
	/**
	 * Enables the overlays again, sets the game-loop update rate to 30 and adds back the header
	 * timer that onPause removed. Before initialize has run, only the active flag changes.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		active = true;
		if (initialized) {
			if (contentView != null) {
				contentView.setEnabled(true);
			}
			if (dynamicInfoView != null) {
				dynamicInfoView.setEnabled(true);
			}
			GameController.instance().setUpdateRate(30.0f);
			showHUD();
			
			if (refreshHeaderTimer == null) {
				refreshHeaderTimer = GameLoopTimerSelector.timerSelector("GameActivity.refreshHeader()", new Runnable() {
					public void run() {
						refreshHeader();
					}
				}, 0.0, 0.2, true);
				GameController.instance().addGameLoopTimerSelector(refreshHeaderTimer);
			}
			
			System.gc();
		}
	}

	/**
	 * Removes the header timer before the base class pauses, then disables the overlays and hides
	 * the HUD.
	 */
	@Override
	protected void onPause() {
		if (refreshHeaderTimer != null) {
			refreshHeaderTimer = null;
			GameController.instance().removeGameLoopTimerSelector("GameActivity.refreshHeader()");
		}
		
		super.onPause();
		
		active = false;
		if (initialized) {
			if (contentView != null) {
				contentView.setEnabled(false);
			}
			if (dynamicInfoView != null) {
				dynamicInfoView.setEnabled(false);
			}
			hideHUD();
		}
	}	
	
	/**
	 * Tells the game controller that the game stopped, but only once the app has finished loading,
	 * then stops GL rendering. onRestart starts it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (AppBase.hasLoaded) {
			GameController.instance().gameStopped();
		}
		
		if (glview != null) {
			glview.stopRendering();
		}
	}	

	/**
	 * Stops rendering unless an internal activity transition is in progress; during such a
	 * transition the GL view keeps drawing.
	 */
	public void stopGlView() {
		if (glview != null) {
			if (!isInternalActivityTransition()) {
				glview.stopRendering();
			}
		}
	}
	
	public void startGlView() {
		if (glview != null) {
			glview.startRendering();
			glview.postInvalidate();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The menu key opens the game's own main menu, after leaving edit mode. It does so only when
	 * the network is up, the screen is initialized, the tutorial is over and no overlay is
	 * showing. Returning false keeps the system options menu from appearing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (AppBase.isNetworkAlive && isInitialized() && !TutorialParser.instance().isUserInTutorial() && !ViewUtil.showingOverlay()) {
			exitEditMode(null);
			showMainMenu(null);
		}
		return false;
	}
	
	/**
	 * Back closes the innermost state first: an overlay that handles back, then market-tab mode,
	 * then any non-zero mode, then a visible app list, then a foreign board by going home. Modes 9
	 * and 10 consume the press and stay in place. The exit dialog appears only with nothing open
	 * on a board that is not foreign, or during the tutorial, or before initialize.
	 */
	@Override
	public void onBackPressed() {		
		if (initialized && !TutorialParser.instance().isUserInTutorial()) {
			if (ViewUtil.handleBackPressed())
				return;
			
			if (isMarketTabMode()) {
				hideMarketTabMode();
				return;
			}
			
			if ((mode == 10) || (mode == 9)) {
				return;
			} else if (mode != 0) {
				setMode(0);
				return;
			} else {
				if (misaVikView != null && misaVikView.getVisibility() == View.VISIBLE) {
					misaVikView.setVisibility(View.GONE);
					return;
				}
			}
			
			if (GameContext.instance().isCurrentBoardForeign()) {
				gotoMyFarm(null);
				return;
			}			
		}
		
		exit();
	}
	

	/**
	 * Shows a yes/no exit dialog that cannot be cancelled. On yes, if the app has loaded and
	 * change events are pending, they are sent with applyChanges and the process exits when the
	 * reply arrives. A one-shot 10 second game-loop timer exits anyway if no reply comes. Both
	 * paths save the music playlist and release the music controller first. With no pending
	 * events, or before loading finished, it exits at once.
	 */
	public void exit()
	{
		try {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(CallCenter.getGameActivity());
	    	builder.setMessage("Are you sure you want to exit?")
	    		   .setCancelable(false)
	    		   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
	    				 if (AppBase.hasLoaded) {
	    					GameController.instance().flushPendingStateChanges();
	    					GameContext gameContext = GameContext.instance();
	    					
	    					if (gameContext.hasChangeEvents()) {
	    						
								StormApi.instance().applyChanges(new StormApiRequestDelegate() {
									public void apiCalledWithResult(StormHashMap callResult) {
										ViewUtil.setProcessing(false);
										MusicController mc = MusicController.instance();
										mc.savePlaylistToDisk();
										mc.releaseResource();
										System.exit(0);
									}
								});
								ViewUtil.setProcessing(true);
								GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameActivityBase.exit", new Runnable() {
									public void run() {
										ViewUtil.setProcessing(false);
										MusicController mc = MusicController.instance();
										mc.savePlaylistToDisk();
										mc.releaseResource();
										System.exit(0);
									}
								}, 10.0, 0.0, true));
							}			    					
	    					else {
	    						System.exit(0);
	    					}
	    				 }
	    				 else {
	    					 System.exit(0);
	    				 }
	    			   }
	    		   })
	    		   .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
	    				   dialog.cancel();
	    			   }
	    		   });
	    	AlertDialog alert = builder.create();
	    	alert.show();
		}
		catch (Exception e) {
			
		}
	}	
	
	/**
	 * Runs every 0.2 seconds from the header timer. It checks for a level-up, then compares each
	 * HUD value with the value last painted. Cash and experience start counting animations, favor
	 * is written directly, and population and happiness update their text and icon. The sale tag,
	 * notice button and neighbor gifting button are refreshed on every call.
	 */
	public void refreshHeader() {
		GameController.instance().checkIfUserLeveledUp();

		UserInfo userInfo = GameContext.instance().userInfo;

		if (userInfo != null) {
			infoLabel.setText("");
			infoLabel.setVisibility(View.VISIBLE);

			if (oldCashValue != userInfo.cash) {
				headerAnimation(new Runnable() {
					public void run() {
						coinsAnimation();
					}
					@Override
					public String toString() {
						return "coinsAnimation";
					}
				});
			}
			
			if (oldFavorValue != userInfo.favorAmount) {
				oldFavorValue = userInfo.favorAmount;
				favorButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
			}
			
			// The happiness icon depends on happiness per head: 30 happiness over 60 population
			// gives 0.5. With no population, the neutral ratio from the app constants is used and
			// no division happens.
			if (populationButton != null && happinessImageView != null &&
			    (userInfo.population != oldPopulationValue || userInfo.happiness != oldHappinessValue)) {
				oldPopulationValue = userInfo.population;
				populationButton.setText(StringUtil.stringWithAmount(oldPopulationValue));
				oldHappinessValue = userInfo.happiness;
				float happinessFactor = GameContext.instance().appConstants.happinessNeutral;
				
				if (oldPopulationValue > 0) {
					happinessFactor = ((float)oldHappinessValue / (float)oldPopulationValue);
				}
				
				String hIcon = UserInfo.happinessIconForRatio(happinessFactor);
				S8Bitmap.setBackgroundResource(happinessImageView, ImageUtil.getResourceIdByName(hIcon));
			} 
			
			// Experience drives both the counter animation and the level bar. The bar is
			// recomputed on every call until the animation brings the painted value level with
			// displayExperience.
			if (oldExperienceValue != userInfo.displayExperience) {
				
				headerAnimation(new Runnable() {
					public void run() {
						experienceAnimation();
					}
					@Override
					public String toString() {
						return "experienceAnimation";
					}
				});
				
				// Progress is the share of the current level's span. At level 5, with
				// levelSchedule[3] = 400 and levelSchedule[4] = 700, 550 experience gives (550 −
				// 400) / 300 = 0.5. displayExperience below the previous threshold is raised to
				// it, so the share never goes below 0.
				if (userInfo.getLevel() >= 2) {
					int prevLevelExp = (Integer)GameContext.instance().levelSchedule.get(userInfo.getLevel() - 2);
					int nextLevelExp = (Integer)GameContext.instance().levelSchedule.get(userInfo.getLevel() - 1);
					if (userInfo.displayExperience < prevLevelExp) {
						userInfo.displayExperience = prevLevelExp;
					}
					updateLevelBar((userInfo.displayExperience - prevLevelExp) / (float)(nextLevelExp - prevLevelExp));
				} else {
					// Level 1 has no previous threshold, so progress is measured from 0: 30 of a
					// 120 threshold gives 0.25.
					int nextLevelExp = (Integer)GameContext.instance().levelSchedule.get(userInfo.getLevel() - 1);
					updateLevelBar(userInfo.displayExperience / (float)nextLevelExp);
				}
				
				if (levelButton != null) {
					levelButton.setText(String.valueOf(userInfo.getLevel()));
				}				
			}
		}


		if (StoreManager.instance().hasProductsOnSale() && !TutorialParser.instance().isUserInTutorial()) {
			favorSaleImageView.setVisibility(View.VISIBLE);
		} else {
			favorSaleImageView.setVisibility(View.INVISIBLE);
		}
		
		// Update the gifts tab view to show how many unread notices exist
		updateNoticeButton();		
		
		updateNeighborGiftingButton();
	}

	/**
	 * Starts a repeating 0.25 second game-loop timer named by the runnable's toString, unless one
	 * with that name is already running. coinsAnimation and experienceAnimation also use that name
	 * to remove their own timer when they finish.
	 */
	protected void headerAnimation(Runnable animation) {
		if (!GameController.instance().isInGameLoopTimedSelector(animation.toString())) {
			GameLoopTimerSelector animationTimer = new GameLoopTimerSelector(animation.toString(), animation, 0, HUD_ANIMATION_INTERVAL / 1000.0f, true);
			GameController.instance().addGameLoopTimerSelector(animationTimer, false);
		}
	}

	public void setEditMode(View view) {
		hideToolMenu();
	}
	
	/**
	 * Sets the fill width to a share of the background's layout width, capped at 1. With a 200 px
	 * background, 0.5 gives 100 px and 1.3 gives 200 px.
	 */
	public void updateLevelBar(float percent) {
		if (percent > 1.0f)
			percent = 1.0f;

		ViewGroup.LayoutParams backgr = experienceBarBackgr.getLayoutParams();
		ViewGroup.LayoutParams fill = experienceBarView.getLayoutParams();
		fill.width = (int)(backgr.width * percent);
		experienceBarView.setLayoutParams(fill);
	}
	
	/**
	 * Also applies the last promotion button state again; hideHUD does the same.
	 */
	public void showHUD() {
		if (hudView != null) {
			hudView.setVisibility(View.VISIBLE);
		}
		refreshMisaVikButton();
	}
	
	public void hideHUD() {
		if (hudView != null) {
			hudView.setVisibility(View.INVISIBLE);
		}
		refreshMisaVikButton();
	}
	
	/**
	 * Creates a pool of four labels on first use and adds them to dynamicInfoView, so that view
	 * must already exist. Callers rotate the pool with poll and offer, so the fifth label shown
	 * reuses the first one.
	 */
	public Queue<AnimatedLabelView> getAnimatedLabelLoop() {
		if (animatedLabelLoop == null) {
			animatedLabelLoop = new LinkedList<AnimatedLabelView>();

			animatedLabelLoop.add(new AnimatedLabelView(this));
			animatedLabelLoop.add(new AnimatedLabelView(this));
			animatedLabelLoop.add(new AnimatedLabelView(this));
			animatedLabelLoop.add(new AnimatedLabelView(this));

			for (AnimatedLabelView label : animatedLabelLoop) {
				dynamicInfoView.addView(label);
			}
		}

		return animatedLabelLoop;
	}
	
	
	/**
	 * Creates a one-off label outside the pool and holds it until showDynamicAnimatedLabels floats
	 * the whole batch.
	 */
	public void addNewAnimatedLabel(List<Long> labels, Vertex position) {
		AnimatedLabelView label = new AnimatedLabelView(this);
		label.setupAnimatedLabel(labels, position);
		dynamicInfoView.addView(label);

		if (dynamicLabelLoop == null)
			dynamicLabelLoop = new LinkedList<AnimatedLabelView>();

		dynamicLabelLoop.add(label);
	}
	
	/**
	 * Floats every batched label and drops the list, so the next addNewAnimatedLabel starts a new
	 * batch.
	 */
	public void showDynamicAnimatedLabels() {
		for (AnimatedLabelView label : dynamicLabelLoop) {
			label.floatUp();
		}
		dynamicLabelLoop = null;
	}
	
	/**
	 * Takes the oldest pooled label, puts it back at the tail and then reuses it.
	 */
	@Override
	public void showAnimatedLabel(List<Long> labels, Vertex position) {
		AnimatedLabelView view = getAnimatedLabelLoop().poll();
		getAnimatedLabelLoop().offer(view); // submit to queue end.

		view.setupAnimatedLabel(labels, position);
		view.floatUp();
	}
	
	@Override
	public void showAnimatedLabel(long cash, long gems, long experience, long karma, Vertex position) {
		showAnimatedLabel(cash, gems, experience, karma, 0, position);
	}

	@Override
	public void showAnimatedLabel(long cash, long gems, long experience, long karma, long water, Vertex position) {
		showAnimatedLabel(cash, gems, experience, karma, water, 0, position);
	}

	/**
	 * Fills a pooled label with only the non-zero amounts, each formatted with a sign and digit
	 * grouping: in an English locale 1500 becomes "+1,500" and -20 becomes "-20". Cash and
	 * experience amounts also reset their header animation clocks to 1500 ms, so each counter runs
	 * a full animation.
	 */
	@Override
	public void showAnimatedLabel(long cash, long gems, long experience, long karma, long water, int energy, Vertex position) {
		AnimatedLabelView view = getAnimatedLabelLoop().poll();
		getAnimatedLabelLoop().offer(view); // submit to queue end.

		view.initialize();
		if (cash != 0) {
			view.setCoins(String.format("%+,d", cash));
			timeForCashAnimation = HUD_ANIMATION_LENGTH;
		}
		
		if (gems != 0) {
			view.setGems(String.format("%+,d", gems));
		}

		if (experience != 0) {
			view.setExperience(String.format("%+,d", experience));
			timeForExpAnimation = HUD_ANIMATION_LENGTH;
		}

		if (karma != 0) {
		    view.setKarma(String.format("%+,d", karma));
		}

		if (water != 0) {
		    view.setWater(String.format("%+,d", water));
		}
	
		if (energy != 0) {
		    view.setEnergy(String.format("%+,d", energy));
		}
		
		// The caller's vertex is changed in place: it is snapped to the grid and moved back 0.25
		// on x and z, then projected to screen coordinates for the label's center.
		position.snapToGrid();
		position.x -= 0.25f;
		position.z -= 0.25f;
		
		CGPoint screenCoords = DriveEngine.currentScene.screenCoordinatesForVertex(position);
		view.setCenter((int)screenCoords.x, (int)screenCoords.y);
		view.floatUp();
	}
	
	public void setCurrentItemId(int itemId) {
		currentItemId = itemId;
	}
	
	/**
	 * Returns item 2 when no item is set, or when plow mode is active either as the current mode
	 * or as the confirmation model's suggested mode. setMode(7) sets the same id.
	 */
	public int getCurrentItemId() {
		if (currentItemId == 0 || ConfirmModel.instance().getSuggestedMode() == 7 || mode == 7) {
			return 2;
		} else {
			return currentItemId;
		}
	}
	
	public void setPlantMode() {
	}

	/**
	 * Cancels any touch in progress first, then removes the edit, market and market-tab controls
	 * and returns to mode 0. The Home display state is restored only on the home board.
	 */
	public void exitEditMode(View button) {
		GameInputHandler.instance().cancelTouch();
		TutorialParser.instance().marketModeExited();
		hideEditMenu();
		hideMarketItemButton();
		if (isMarketTabMode()) {
			hideMarketTabMode();
		}
		
		setMode(0);
		if (GameContext.instance().isCurrentBoardHome()) {
			setDisplayState(GameDisplayState.Home);
		}
	}

	public void showAllMarketTabs() {
	}
	
	/**
	 * Refreshes the details view only while it is visible and timeSinceLastUpdate() is at least 1.
	 */
	public void updateDetailsView() {
		if (ItemDetailsView.instance().getVisibility() == View.VISIBLE && ItemDetailsView.instance().timeSinceLastUpdate() >= 1) {
			ItemDetailsView.instance().refresh();
		}
	}
	
	/**
	 * movingItem can be true only while the cursor has a cell attached; otherwise the argument is
	 * ignored and the flag is set to false.
	 */
	public void setMovingItem(boolean movingItem_) { 
		if (Cursor.instance().getAttachedCell() == null)
			movingItem = false;
		else
			movingItem = movingItem_; 
	}
	
	/**
	 * Asks for confirmation before selling when the item costs favor points, costs at least the
	 * configured confirmation threshold, or is a constructable item that is not under
	 * construction. Any other item is sold at once through confirmedSellCell.
	 */
	public void sellCell(Cell cell) {
		Item item = Item.loadById(cell.itemId);
		
		if (item.favorCost > 0 || item.cost >= GameContext.instance().appConstants.sellItemCostConfirmThreshold || 
			(item.isConstructable() && !cell.isUnderConstruction())) {
			ConfirmSellDialogView view = new ConfirmSellDialogView(this, cell);	
			ViewUtil.showOverlay(view);			
		} else {
			confirmedSellCell(cell);
		}
	}

	
	/**
	 * Sells the cell and shows the cash change as a floating label, computed as cash after the
	 * sale minus cash before. The selection and the details view are cleared afterwards.
	 */
	public void confirmedSellCell(Cell cell) {		
		long oldCash = GameContext.instance().userInfo.cash;
		BoardManager.instance().sellCell(cell);
		showAnimatedLabel(GameContext.instance().userInfo.cash - oldCash, 0, 0, 0, cell.getPoint());
		ConfirmModel.instance().removeSuggestion();
		GameController.instance().setSelectedCell(null);
		ItemDetailsView.instance().update(null);
		
		AppBase.instance().playSound("delete_item");
	}	

	public void rotateCell(Cell cell) {
		rotateCell(cell, true);
	}
	
	/**
	 * Rotation replaces the cell's item with the item's rotated variant at the same point, after
	 * checking that the variant fits there. Items without a rotated variant are ignored. With
	 * sendNotice, the cursor's originalCellItemId follows the new item id.
	 */
	public void rotateCell(Cell cell, boolean sendNotice) {
		Item item = cell.getItem();
		
		if (item == null || item.getRotatedItem() == null)
			return;
			
		boolean canRotate = BoardManager.instance().canMoveCell(cell, cell.getPoint(), item.getRotatedItem().id);
		if (!canRotate)
		{
			showInfoMessage("This item can't be rotated here.  Try moving it first.", 1, 2);
		} else {
			BoardManager.instance().moveCell(cell, cell.getPoint(), item.getRotatedItem().id, sendNotice);
			Cursor.instance().setAttachedCell(cell);
			Cursor.instance().refreshView();
			ItemModifyView.instance().update(cell);
			if (sendNotice) {
				Cursor.instance().originalCellItemId = cell.itemId;
			}
						
			AppBase.instance().playSound("plant_decoration");					
		}
	}
	
	/**
	 * The cursor and the modify view are cleared only when storing succeeds; the sound plays
	 * either way.
	 */
	public void storeCell(Cell cell) {		
		if (BoardManager.instance().storeCell(cell)) {
			Cursor.instance().setAttachedCell(null);
			ItemModifyView.instance().hide();
		}
		AppBase.instance().playSound("delete_item");
	}

	/**
	 * Shows the unread news count, with the gift icon when gifts make up more than half of it and
	 * the message icon otherwise. With 5 unread, 3 gifts (3 > 2.5) give the gift icon and 2 gifts
	 * give the message icon. With nothing unread, the gifts view is hidden.
	 */
	protected void updateMyGiftsButton()
	{
		if (myGiftsLabel != null)
		{
			int numMessages = MessageCenterActivity.unreadNewsCount();
			myGiftsLabel.setText(String.valueOf(numMessages));
			
			if (numMessages > 0)
			{
				int numGifts = MessageCenterActivity.unreadGiftNewsCount();
				if (numGifts > (numMessages / 2.0f))
				{
					S8Bitmap.setImageResource(myGiftsButton, R.drawable.gifting_my_gifts_button);
				}
				else
				{
					S8Bitmap.setImageResource(myGiftsButton, R.drawable.notice_message_button);
				}
				myGiftsView.setVisibility(View.VISIBLE);
			}
			else
			{
				myGiftsView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Hides every notice control, then shows at most one, and only in the Home display state,
	 * outside the tutorial and while the main menu button is visible. The promotion news icon wins
	 * if it has something to show. Otherwise notices are scanned in order: the "receiveGift:"
	 * entry shows the gifts view when there is unread news and is skipped when there is none, and
	 * the first other notice shows noticeButton.
	 */
	public void updateNoticeButton() {
		noticeButton.setVisibility(View.INVISIBLE);
		myGiftsView.setVisibility(View.INVISIBLE);
		if (promotionNewsIconView != null) {
			promotionNewsIconView.setVisibility(View.INVISIBLE);
		}

		if ((displayState != GameDisplayState.Home) || TutorialParser.instance().isUserInTutorial() || mainMenuButton == null || mainMenuButton.getVisibility() != View.VISIBLE) {
			return;
		}
		
		if (promotionNewsIconView != null) promotionNewsIconView.refresh();
		if (promotionNewsIconView != null && promotionNewsIconView.isIconShown()) {
			promotionNewsIconView.setVisibility(View.VISIBLE);
			return;
		}

		// Stays -1 unless a notice is chosen below, so showNoticeDialog does not open an outdated
		// notice.
		currentOptionalNoticeIndex = -1;

		ArrayList<DisplayNotice> notices = GameContext.instance().optionalNotices;

		for (int i = 0; notices != null && i < notices.size(); i++) {
			DisplayNotice notice = notices.get(i);
			String iconName = null;
			
			if (notice.action != null && notice.action.startsWith("receiveGift:")) {
				updateMyGiftsButton();
				if (myGiftsView.getVisibility() == View.VISIBLE) {
					return;
				} else {
					continue;
				}
			} else {
				iconName = notice.icon;
				noticeButton.setImageResource(R.drawable.notice_news_button);
			}

			noticeButton.setVisibility(View.VISIBLE);
			currentOptionalNoticeIndex = i;
			return;
		}
	}
	
	/**
	 * Opens the dialog for the notice that updateNoticeButton picked, choosing the branch by the
	 * notice's exact class, so a subclass of one of these types matches no branch. The notice is
	 * removed afterwards even when no dialog opened, as with a quest intro that is no longer new,
	 * and the button moves on to the next notice.
	 */
	protected void showNoticeDialog() {
		if (AppBase.hasLoaded && currentOptionalNoticeIndex >= 0) {
			ArrayList<DisplayNotice> notices = GameContext.instance().optionalNotices;
			DisplayNotice notice = notices.get(currentOptionalNoticeIndex);
			
			if (notice.getClass().equals(OptionalNotice.class)) {
				OptionalNotice optionalNotice = (OptionalNotice)notice;
				String headerImage;
				String buttonImage;
				String afterAction;
				
				// A missing header image falls back to a success header, a missing button image to
				// an empty string, and a missing action to an empty string.
				if (optionalNotice.headerImage != null && optionalNotice.headerImage.length() > 0) 
					headerImage = optionalNotice.headerImage;
				else 
					headerImage = "header_success.png";
					
				if (optionalNotice.buttonImage != null && optionalNotice.buttonImage.length() > 0)
					buttonImage = optionalNotice.buttonImage;
				else
					buttonImage = "";
				
				if (optionalNotice.action != null && optionalNotice.action.length() > 0)
					afterAction = optionalNotice.action;
				else
					afterAction = "";
					
				MessageDialogView view;
		
				view = MessageDialogView.getView(this, headerImage, optionalNotice.text, (String)null, buttonImage, afterAction);
				view.show();
			} else if (notice.getClass().equals(SaleNotice.class)) {
				SaleNotice saleNotice = (SaleNotice)notice;
				SaleDialogView view = new SaleDialogView(this, saleNotice); 
				view.show();
			} else if (notice.getClass().equals(GiftSaleNotice.class)) {
				GiftSaleNotice giftSaleNotice = (GiftSaleNotice)notice;
				GiftSaleDialogView view = new GiftSaleDialogView(this,giftSaleNotice);
				view.show();
			} else if (notice.getClass().equals(LimitedTimeItemNotice.class)) {
				LimitedTimeItemNotice limitedTimeItemNotice = (LimitedTimeItemNotice)notice;
				LimitedTimeItemDialogView view = new LimitedTimeItemDialogView(this,limitedTimeItemNotice);
				view.show();				
			} else if (notice.getClass().equals(AnnouncementNotice.class)) {
				AnnouncementNotice announcementNotice = (AnnouncementNotice)notice;
				AnnouncementDialogView view = new AnnouncementDialogView(this, announcementNotice);
				view.show();
			} else if (notice.getClass().equals(QuestIntroNotice.class)) {				
				QuestIntroNotice questIntroNotice = (QuestIntroNotice)notice;				
				if (questIntroNotice.quest.isNew() && !TutorialParser.instance().isUserInTutorial()) {
					new QuestAlertDialogView(this, questIntroNotice.quest).show();	 					
				}							
			} else if (notice.getClass().equals(QuestCompletionNotice.class)) {				
				QuestCompletionNotice questCompletionNotice = (QuestCompletionNotice)notice;
				new QuestCompleteDialogView(this, questCompletionNotice.quest).show();
			}
			
			notices.remove(currentOptionalNoticeIndex);
			updateNoticeButton();
		}
	}
	
	public void showSocialButton() {
		if (socialButton != null) {
			socialButton.setVisibility(TutorialParser.instance().isUserInTutorial() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public void hideSocialButton() {
		if (socialButton != null) {
			socialButton.setVisibility(View.INVISIBLE);
		}
	}

	public void showHudButton() {
		if (hudButton != null && GameContext.instance().appConstants.isAarkiOffersEnabled) {
			hudButton.setVisibility(TutorialParser.instance().isUserInTutorial() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public void hideHudButton() {
		if (hudButton != null) {
			hudButton.setVisibility(View.INVISIBLE);
		}
	}

	protected void cameraButtonPressed() {
		if (AppBase.hasLoaded) {
			AppBase.jumpToPage("ScreenShotActivity", 0, 0, 0);
		}
	}
	
	protected void myGiftsButtonPressed() {		
		if (AppBase.hasLoaded) {		
			CallCenter.set("MessageCenterActivity", "onBackEnterAnimation", 0);
			CallCenter.set("MessageCenterActivity", "onBackExitAnimation", 0);				
			
			Intent intent = CallCenter.getActivityIntent(this, "MessageCenterActivity" );
			startActivity(intent, R.anim.slide_right, AppBase.menuSlideOutSound );
		}		
	}	
	
	/**
	 * Shows the send-gift button only on a foreign board whose owner is in the group member list.
	 * The membership search is cached by the identity of the foreignProfileInfo and groupMembers
	 * objects, so it runs again only when GameContext holds a different profile or list, not when
	 * either is changed in place. A matching member's canSendGift flag picks the enabled or the
	 * disabled icon.
	 */
	public void updateNeighborGiftingButton() {
		boolean hideIcon = true;
		
		if (GameContext.instance().isCurrentBoardForeign()) {
			// Check to see if the foreign profile is a neighbour (or group member)		
			
			int imageResource = 0;
			
			if (cachedForeignProfileInfo != GameContext.instance().foreignProfileInfo || cachedGroupMembers != GameContext.instance().groupMembers) {
				cachedCanGiftNeighbor = false;
				cachedIsForeignPlayerANeighbor = false;
				cachedForeignProfileInfo = GameContext.instance().foreignProfileInfo;
				cachedGroupMembers = GameContext.instance().groupMembers;
				
				if (cachedForeignProfileInfo != null && cachedGroupMembers != null) {
					for (Object member : cachedGroupMembers) {
						StormHashMap memberInfo = (StormHashMap)member;
						if (cachedForeignProfileInfo.accountId == memberInfo.getInt("accountId")) {
							cachedIsForeignPlayerANeighbor = true;
							cachedCanGiftNeighbor = memberInfo.getBoolean("canSendGift");
							if (cachedCanGiftNeighbor) {
								imageResource = R.drawable.gifting_send_gift_button;
							} else {
								imageResource = R.drawable.gifting_send_gift_button_disabled;
							}
							neighborGiftingButton.setVisibility(View.VISIBLE);
							S8Bitmap.setImageResource(neighborGiftingButton, imageResource);							
							break;
						}
					}
				}
			}
			if (cachedIsForeignPlayerANeighbor) {
				hideIcon = false;
				if (cachedCanGiftNeighbor != oldCachedCanGiftNeighbor) {
					if (cachedCanGiftNeighbor) {
						imageResource = R.drawable.gifting_send_gift_button;
					} else {
						imageResource = R.drawable.gifting_send_gift_button_disabled;
					}
					neighborGiftingButton.setImageResource(imageResource);
				}				
			}
		}
		// The button's visibility is set on every call, so leaving a foreign board hides it.
		neighborGiftingButton.setVisibility(hideIcon ? View.INVISIBLE : View.VISIBLE);		
	}			
	
	/**
	 * Runs the same cached membership check as updateNeighborGiftingButton without touching the
	 * button. Both methods share the cache fields.
	 */
	protected boolean isForeignProfileNeighbor() {
		GameContext gameContext = GameContext.instance();

		if (gameContext.isCurrentBoardForeign()) {
			// Check to see if the foreign profile is a neighbour (or group member)
			if (cachedForeignProfileInfo != gameContext.foreignProfileInfo
					|| cachedGroupMembers != gameContext.groupMembers) {
				cachedCanGiftNeighbor = false;
				cachedIsForeignPlayerANeighbor = false;

				cachedForeignProfileInfo = gameContext.foreignProfileInfo;
				cachedGroupMembers = gameContext.groupMembers;

				if (cachedForeignProfileInfo != null && cachedGroupMembers != null) {
					for (Object member : cachedGroupMembers) {
						StormHashMap memberInfo = (StormHashMap) member;

						if (cachedForeignProfileInfo.accountId == memberInfo.getInt("accountId")) {
							cachedIsForeignPlayerANeighbor = true;
							cachedCanGiftNeighbor = memberInfo.getBoolean("canSendGift");
							break;
						}
					}
				}
			}

			if (cachedIsForeignPlayerANeighbor) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Relies on the cached membership from the checks above. A neighbor who can receive a gift
	 * opens GiftActivity for their account; otherwise a dialog explains that only one gift a day
	 * can be sent.
	 */
	protected void giftingButtonTapped() {
		if (AppBase.hasLoaded) {
			if (cachedIsForeignPlayerANeighbor) {
				if (cachedCanGiftNeighbor) {
					CallCenter.set("GiftActivity", "recipientAccountId", cachedForeignProfileInfo.accountId);
					CallCenter.set("GiftActivity", "onClosePageName", "");
					CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);

					Intent intent = CallCenter.getActivityIntent(this, "GiftActivity" );
					startActivity(intent, R.anim.slide_out_from_right, AppBase.menuSlideInSound);
				} else {
					String message = String.format("You have already sent a gift to %s today. You can send them another gift tomorrow.", cachedForeignProfileInfo.name);
					MessageDialogView.getView(this, "header_failure.png", message, "", "", "").show();
				}
			} else {
				Log.e("Storm8", "How can this be triggered for non-neighbor??");
			}
		}
	}
	
	public ViewGroup getContentView() {
		return contentView;
	}
	
	public ViewGroup getDynamicInfoView() {
		return dynamicInfoView;
	}
	
	// Tutorial Helpers
	public void showTutorial()
	{
		if (!TutorialParser.instance().isUserInTutorial()) 
		{
			hideTutorial();
		}
		else
		{
			if (tutorialView.getVisibility() != View.VISIBLE) {
				tutorialView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void hideTutorial()
	{
		tutorialView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Flashes the home arrow when it becomes visible. Nothing happens if it already has the
	 * requested visibility.
	 */
	public void setArrowHidden(boolean hidden) {
		int nextVisibility = hidden ? View.INVISIBLE : View.VISIBLE;
		
		if (visitorHomeArrowView.getVisibility() != nextVisibility) {
			visitorHomeArrowView.setVisibility(nextVisibility);
			
			if (!hidden) {
				TutorialParser.flashArrow(visitorHomeArrowView, 1.0f);
			}
		}
	}	
		
	public ItemDetailsView getItemDetailsView() {
		return itemDetailsView;
	}
	
	public ItemModifyView getItemModifyView() {
		return itemModifyView;
	}
	

	/**
	 * One tick of the header cash counter, run every 0.25 s by headerAnimation. Each tick splits
	 * the remaining gap over the ticks left: with 1500 ms left that is 1500 / 250 + 1 = 7 steps,
	 * so a gain of 700 moves 100 now and the clock drops to 1250. A gap smaller than the step
	 * count moves by 1 per tick, the tick that brings the clock to 0 jumps straight to the target,
	 * and any overshoot is clamped. The timer removes itself once the painted value equals the
	 * real cash.
	 */
	public void coinsAnimation() {
		UserInfo userInfo = GameContext.instance().userInfo;
		
		if (userInfo.cash == oldCashValue) {
			timeForCashAnimation = 0;
			GameController.instance().removeGameLoopTimerSelector("coinsAnimation");
		} else {
			if (timeForCashAnimation <= 0) {
				timeForCashAnimation = HUD_ANIMATION_LENGTH;
			}
			
			long steps = (long)Math.floor(timeForCashAnimation / HUD_ANIMATION_INTERVAL) + 1;
			timeForCashAnimation = Math.max(0, timeForCashAnimation - HUD_ANIMATION_INTERVAL);
			
			long deltaPerStep = 0;
			
			if (Math.abs(userInfo.cash - oldCashValue) < steps) {
				if (userInfo.cash > oldCashValue) {
					deltaPerStep = 1;
				} else {
					deltaPerStep = -1;
				}
			} else {
				// Long division truncates toward zero, so a loss of 701 over 7 steps moves -100,
				// not -101; the final tick picks up the remainder.
				deltaPerStep = (long) Math.floor((userInfo.cash - oldCashValue) / steps);	
			}
			
			if (timeForCashAnimation == 0) {
				deltaPerStep = userInfo.cash - oldCashValue;
			}
			
			oldCashValue += deltaPerStep;
			
			if ((deltaPerStep > 0 && oldCashValue > userInfo.cash) || 
					(deltaPerStep < 0 && oldCashValue < userInfo.cash)) {
				oldCashValue = userInfo.cash;
			}
			
			cashButton.setText(StringUtil.stringWithAmount(oldCashValue));
		}
	}
	
	/**
	 * Uses the same stepping as coinsAnimation, applied to displayExperience and the experience
	 * button.
	 */
	public void experienceAnimation() {
		UserInfo userInfo = GameContext.instance().userInfo;
		
		if (userInfo.displayExperience == oldExperienceValue) {
			timeForExpAnimation = 0;
			GameController.instance().removeGameLoopTimerSelector("experienceAnimation");
		} else {
			if (timeForExpAnimation <= 0) {
				timeForExpAnimation = HUD_ANIMATION_LENGTH;
			}
			
			long steps = (long)Math.floor(timeForExpAnimation / HUD_ANIMATION_INTERVAL) + 1;
			timeForExpAnimation = Math.max(0, timeForExpAnimation - HUD_ANIMATION_INTERVAL);
			
			long deltaPerStep = 0;
			
			if (Math.abs(userInfo.displayExperience - oldExperienceValue) < steps) {
				if (userInfo.displayExperience > oldExperienceValue) {
					deltaPerStep = 1;
				} else {
					deltaPerStep = -1;
				}
			} else {
				deltaPerStep = (long) Math.floor((userInfo.displayExperience - oldExperienceValue) / steps);	
			}
			
			if (timeForExpAnimation == 0) {
				deltaPerStep = userInfo.displayExperience - oldExperienceValue;
			}
			
			oldExperienceValue += deltaPerStep;
			
			if ((deltaPerStep > 0 && oldExperienceValue > userInfo.displayExperience) || 
					(deltaPerStep < 0 && oldExperienceValue < userInfo.displayExperience)) {
				oldExperienceValue = userInfo.displayExperience;
			}
			
			experienceButton.setText(StringUtil.stringWithAmount(oldExperienceValue));
		}
	}
	
	public boolean getMarketTabMode() {
		return marketTabMode;
	}

	/**
	 * Enters edit mode 10 with the market tabs in place. The header and side controls are hidden,
	 * the flag is set, and all cells are refreshed so the board redraws for market-tab mode.
	 */
	public void setMarketTabMode() {
		setMode(10);
		topHeaderView.setVisibility(View.INVISIBLE);
		hideSocialButton();
		hideHudButton();
		
		if (cameraButton != null) {
			cameraButton.setVisibility(View.INVISIBLE);
		}
		
		showMisaVikButton(false);
		
		if (misaVikContentView != null) {
			misaVikContentView.setVisibility(View.INVISIBLE);
		}
		
		showQuestView(false);
		if (navigationView != null) navigationView.setVisibility(View.INVISIBLE);
		marketTabMode = true;
		BoardManager.instance().refreshAllCells();
		InteractiveReward.instance().interactiveRewardDriveStar().updateCollectionTarget();		
		OnBoardExpansion.instance().refreshView();		
	}

	/**
	 * Hides the same HUD controls again and sets the flag, without changing the mode or refreshing
	 * cells.
	 */
	public void refreshMarketTabMode() {
		topHeaderView.setVisibility(View.INVISIBLE);
		hideSocialButton();
		hideHudButton();
		
		if (cameraButton != null) {
			cameraButton.setVisibility(View.INVISIBLE);
		}

		showMisaVikButton(false);
		
		if (navigationView != null) navigationView.setVisibility(View.INVISIBLE);				

		showQuestView(false);
		marketTabMode = true;		
	}
	
	public boolean isMarketTabMode() {
		return marketTabMode;
	}
	
	/**
	 * Reverses setMarketTabMode: mode 0, the header and side controls back, and the flag cleared
	 * before the refreshes so cells redraw in normal mode. It then restores the Home display state
	 * and releases cached images.
	 */
	public void hideMarketTabMode() {
		setNoneMode();
		topHeaderView.setVisibility(View.VISIBLE);
		showSocialButton();
		showHudButton();
		displayStateShowCamera();
		showMisaVikButton(true);
		showQuestView(true);
		if (navigationView != null) navigationView.setVisibility(View.VISIBLE);
		marketTabMode = false;
		refresh();
		BoardManager.instance().refreshAllCells();
		TutorialParser.instance().marketClosedNoSelection();
		setDisplayState(GameDisplayState.Home);
		InteractiveReward.instance().interactiveRewardDriveStar().updateCollectionTarget();
		OnBoardExpansion.instance().refreshView();
		// Release cached images.
		ImageUtil.instance().releaseImages();
	}
	
	public void minimizeMarketTabs() {
	}

	public boolean marketTabVisible() {
		return false;
	}	
	
	/**
	 * The scene is marked dirty only on a change, so it redraws once when ground tile placement
	 * starts or stops. setPlacingWallItems follows the same rule.
	 */
	public void setPlacingGroundTile(boolean value_) {
		if (placingGroundTile != value_) {
			placingGroundTile = value_;
			DriveEngine.currentScene.dirtyScene();
		}
	}
	
	public boolean isPlacingGroundTile()
	{
		return placingGroundTile;
	}
	
	public void setPlacingWallItems(boolean value_) {
		if (placingWallItems != value_) {
			placingWallItems = value_;
			DriveEngine.currentScene.dirtyScene();
		}
	}
	
	public boolean isPlacingWallItems() {
		return placingWallItems;
	}

	public void misaVikButtonTapped(View view) {
		misaVikView.setVisibility(View.VISIBLE);
	}    

    /**
     * Launches another app through an intent from CallCenter. A missing activity is ignored, and
     * the app list is closed in both cases.
     */
    public void startGameApp(String packageId) {
        try {
            Intent intent = CallCenter.getGameAppIntent(this, packageId);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        if (misaVikView != null) {
            misaVikView.setVisibility(View.GONE);        
        }
    }
    
    /**
     * Once initialize has run, key events that the game input handler accepts are queued for the
     * game loop and consumed. Every other event, and every key before initialize, takes the
     * default path.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (initialized && GameInputHandler.instance().canConsume(event)) {
			GameInputHandler.instance().enqueueInput(event);
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
    
    
	/**
	 * Hides the state-dependent controls as the first step of setDisplayState, including the home
	 * controls through displayStateHideHome, the notice button, the promotion button and the quest
	 * view.
	 */
	protected void displayStateHideAll() {
		if (mainMenuButton != null) {
			mainMenuButton.setVisibility(View.INVISIBLE);
		}

		friendMenuView.setVisibility(View.INVISIBLE);
		
		if (karmaView!=null) {
			karmaView.setVisibility(View.INVISIBLE);
		}
		
		if (commentButton != null) {
			commentButton.setVisibility(View.INVISIBLE);
		}

		visitorHeader.setVisibility(View.INVISIBLE);
		
		if (visitorHomeButton != null) {
			visitorHomeButton.setVisibility(View.INVISIBLE);
		}
		
		displayStateHideHome();
		
		noticeButton.setVisibility(View.INVISIBLE);		

		if (cameraButton != null) {
			cameraButton.setVisibility(View.INVISIBLE);
		}
		
		if (storageItemImageView != null) {
			storageItemImageView.setVisibility(View.INVISIBLE);
		}
		
		showMisaVikButton(false);
		showQuestView(false);		
	}
		
	/**
	 * Shows the visiting controls with the visited profile's name, level and water, plus the
	 * player's own karma bar. The comment and home buttons follow the tutorial's rules.
	 */
	protected void displayStateShowFriendMenu() {
		if (mainMenuButton != null) {
			mainMenuButton.setVisibility(View.VISIBLE);
		}
		
		showSocialButton();
	
		friendMenuView.setVisibility(View.VISIBLE);
		
		if (karmaView!=null) {
			karmaView.setVisibility(View.VISIBLE);
		}
		
		if (commentButton != null) {
			if (TutorialParser.instance().isUserInTutorial()) {
				commentButton.setVisibility(View.INVISIBLE);
			} else {
				commentButton.setVisibility(View.VISIBLE);
			}
		}

		visitorHeader.setVisibility(View.VISIBLE);

		if (visitorHomeButton != null) {
			if (TutorialParser.instance().homeButtonAllowed()) {
				visitorHomeButton.setVisibility(View.VISIBLE);
			} else {
				visitorHomeButton.setVisibility(View.INVISIBLE);
			}
		}

		GameContext gameContext = GameContext.instance();
		ProfileInfo profileInfo = gameContext.foreignProfileInfo;

		if (profileInfo != null) {
			visitorNameLabel.setText(profileInfo.name);
			visitorLevelLabel.setText(String.valueOf(profileInfo.level));
			updateWateringLabel(profileInfo.water);			
		}

		updateKarmaBar(gameContext.userInfo.karmaAmount);
	}
		
	/**
	 * Works like showMarketItemButton: action menu, thumbnail of getCurrentItemId(), exit button,
	 * and the action button enabled.
	 */
	protected void displayStateShowMarketItemButton() {
		showActionModeMenu(0);
		if (marketMenuItemImageView != null) {
			marketMenuItemImageView.setVisibility(View.VISIBLE);
		}
		exitMarketModeButton.setVisibility(View.VISIBLE);
		if (modeActionButton != null) {
			modeActionButton.setEnabled(true);
		}
		Item item = Item.loadById(getCurrentItemId());
		if (marketMenuItemImageView != null) {
			marketMenuItemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
	}
		
	protected void displayStateShowHome() {
		topHeaderView.setVisibility(View.VISIBLE);
		
		if (toolMenuView != null) {
			toolMenuView.setVisibility(View.VISIBLE);
		}

		showSocialButton();
		if (!TutorialParser.instance().isUserInTutorial() && mainMenuButton != null) mainMenuButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * During the tutorial the main menu button keeps whatever visibility it has.
	 */
	protected void displayStateHideHome() {
		topHeaderView.setVisibility(View.INVISIBLE);
		
		if (toolMenuView != null) {
			toolMenuView.setVisibility(View.INVISIBLE);
		}

		hideSocialButton();
		
		if (!TutorialParser.instance().isUserInTutorial() && mainMenuButton != null) {
			mainMenuButton.setVisibility(View.INVISIBLE);
		}
	}

	protected void displayStateShowCamera() {
		if (cameraButton != null) {
			cameraButton.setVisibility(TutorialParser.instance().isUserInTutorial() ? View.INVISIBLE : View.VISIBLE);
		}
	}
		
	/**
	 * Shows the thumbnail of the current item, or hides the button if that id loads no item.
	 */
	protected void displayStateShowStorageItemButton() {
		if (storageItemImageView != null) {
			Item storageItem = Item.loadById(getCurrentItemId());

			if (storageItem != null) {
				storageItemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(storageItem.imagePath));
				storageItemImageView.setVisibility(View.VISIBLE);				
			} else {
				storageItemImageView.setVisibility(View.INVISIBLE);								
			}
		}
	}
	
	
	public void displayStateHideStorageItemButton() {
		if (storageItemImageView != null) {
			storageItemImageView.setVisibility(View.INVISIBLE);								
		}	
	}
	
	/**
	 * Current display state, set through setDisplayState. updateNoticeButton shows notices only
	 * when it is Home.
	 */
	protected GameDisplayState displayState;
	public GameDisplayState displayState() {
		return displayState;
	}

	/**
	 * Every call hides the state-dependent controls first, then shows those of the new state.
	 * Design, Unstore, BuyFromMarket, CashFpStore and Mission add nothing back, so only controls
	 * that displayStateHideAll does not touch stay visible.
	 */
	public void setDisplayState(GameDisplayState state) {
		displayState = state;
		displayStateHideAll();

		switch (displayState) {
		case Home:
			displayStateShowHome();
			displayStateShowCamera();			
			updateNoticeButton();
			showMisaVikButton(!TutorialParser.instance().isUserInTutorial());
			showQuestView(true);
			break;
		case Foreign:
			displayStateShowFriendMenu();
			displayStateShowCamera();			
			hideToolMenu();
			hideEditMenu();
			hideActionModeMenu();
			showQuestView(false);
			showMisaVikButton(true);
			break;
		case Digging:
			showMisaVikButton(true);
			showQuestView(true);
			break;
		default:
			break;
		}
	}
			
	/**
	 * For a cell under construction, opens ConstructableActivity for that cell, with return
	 * navigation to GameActivity and matching slides, resets the mode and returns true. For a null
	 * cell or any other cell it returns false and does nothing.
	 */
	public boolean showConstructableActionsIfNeeded(Cell cell) {
		boolean result = false;
		
		if (cell != null && cell.isUnderConstruction()) {
			CallCenter.set("ConstructableActivity", "cell", cell);
			CallCenter.set("ConstructableActivity", "onClosePageName", "GameActivity");
			CallCenter.set("ConstructableActivity", "onCloseEnterAnimation", R.anim.slide_out_from_right);
			CallCenter.set("ConstructableActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
			AppBase.jumpToPage("ConstructableActivity", R.anim.slide_out_from_right, R.anim.slide_in_to_right, AppBase.menuSlideOutSound);
			setMode(0);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * For a cell being built, shows the fertilize-building dialog, resets the mode and returns
	 * true. Otherwise it returns false.
	 */
	public boolean showBuildActionsIfNeeded(Cell cell) {
		boolean result = false;
		
		if (cell != null && cell.isBeingBuilt()) {
			FertilizeBuildingDialogView.getViewWithCell(this, cell).show();
			setMode(0);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Enables or disables the inner HUD group before handing over to the base activity.
	 */
	@Override
	public void setUIEnabled(boolean enabled) {
		if (hudView != null) {
			hudView.setEnabled(enabled);
		}
		
		super.setUIEnabled(enabled);
	}
	
	public void updateMarketTabView() {
		
	}

	@Override
	public void gameDataDidUpdate(String name) {
		if (name.equals("availableGameApps")) {
			refreshMisaVikButton();	
		}
	}
	
	/**
	 * Stored items are keyed by the item id as a string. A gift is usable only if an entry exists
	 * and its count is above 0.
	 */
	public boolean canUseGift(int itemId) {
		boolean result = false;
		HashMap<String, UserItem> items = GameContext.instance().storedItems();
		UserItem userItem = items.get(String.valueOf(itemId));
		
		if (userItem != null && userItem.count > 0) {
			result = true;
		}

		return result;
	}
	
	/**
	 * Opens the gift page, StorageActivity by default, with both close and back navigation
	 * returning to onClosePageName. When that is null they return to
	 * defaultClosePageNameForGiftingPage, which is GameActivity here.
	 */
	public void useGift(int itemId, String onClosePageName) {
		String pageName = defaultGiftPageName();

		if (onClosePageName != null) {
			CallCenter.set(pageName, "onClosePageName", onClosePageName);
			CallCenter.set(pageName, "onBackPageName", onClosePageName);
			
		} else {
			CallCenter.set(pageName, "onClosePageName", defaultClosePageNameForGiftingPage());
			CallCenter.set(pageName, "onBackPageName", defaultClosePageNameForGiftingPage());
		}
		CallCenter.set(pageName, "onCloseEnterAnimation", R.anim.slide_right);
		CallCenter.set(pageName, "onCloseExitAnimation", R.anim.slide_in_to_right);
		CallCenter.set(pageName, "onBackEnterAnimation", R.anim.slide_right);
		CallCenter.set(pageName, "onBackExitAnimation", R.anim.slide_in_to_right);
		
		AppBase.jumpToPage(pageName, R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
	}
	
	public String defaultGiftPageName() {
		return "StorageActivity";
	}
	
	protected String defaultClosePageNameForGiftingPage() {
		return "GameActivity";
	}
	
	/**
	 * Returns the window-space center of a square at the view's left edge whose side is the view's
	 * height. A view at (10, 20) measuring 120 × 40 gives (30, 40). A null view gives a
	 * default-constructed point.
	 */
	protected CGPoint calculateRewardPosition(View view) {
		CGPoint result = null;
		
		if (view == null) {
			result = new CGPoint();
		} else {
			int[] loc = new int[2];
			
			view.getLocationInWindow(loc);
			
			Rect rect = new Rect(loc[0], loc[1], view.getMeasuredWidth(), view.getMeasuredHeight());
			
			rect.width = rect.height;
			
			result = new CGPoint(rect.x + rect.width / 2.0f, rect.y + rect.height / 2.0f);
		}
		
		return result;
	}
	
	/**
	 * Positions are computed once, on the first call, and then kept. The first call must therefore
	 * come after the HUD has been laid out, because before layout the window locations and
	 * measured sizes read 0.
	 */
	protected void initRewardPositions() {
		if (cashRewardPosition == null) {
			cashRewardPosition = calculateRewardPosition(cashButton);
			expRewardPosition = calculateRewardPosition(experienceButton);
			karmaRewardPosition = calculateRewardPosition(karmaView);
			foodRewardPosition = calculateRewardPosition(foodLabel);
			itemRewardPosition = calculateRewardPosition(mainMenuButton);
		}
	}
	
	/**
	 * On a foreign board, cash, experience, food and collection rewards all fly to the karma view
	 * instead.
	 */
	public CGPoint cashRewardPosition() {
		initRewardPositions();
		return GameContext.instance().isCurrentBoardForeign() ? karmaRewardPosition : cashRewardPosition;
	}
	
	public Size cashRewardSize() {
		return new Size(.45f, .45f);
	}

	public CGPoint expRewardPosition() {
		initRewardPositions();
		return GameContext.instance().isCurrentBoardForeign() ? karmaRewardPosition : expRewardPosition;		
	}
	
	public Size expRewardSize() {
		return new Size(.45f, .45f);
	}

	public CGPoint foodRewardPosition() {
		initRewardPositions();
		return GameContext.instance().isCurrentBoardForeign() ? karmaRewardPosition : foodRewardPosition;		
	}
	
	public Size foodRewardSize() {
		return new Size(.45f, .45f);
	}

	public CGPoint collectionRewardPosition() {
		initRewardPositions();
		return GameContext.instance().isCurrentBoardForeign() ? karmaRewardPosition : cashRewardPosition();
	}
	
	public Size collectionRewardSize() {
		return cashRewardSize();
	}


	public CGPoint karmaRewardPosition() {
		initRewardPositions();
		return karmaRewardPosition;
	}
	
	public Size karmaRewardSize() {
		return new Size(.45f, .45f);
	}
	
	public CGPoint itemRewardPosition() {
		initRewardPositions();
		return itemRewardPosition;
	}
	
	public Size itemRewardSize() {
		return new Size(1.0f, .5f);
	}

	public void refreshMarketTabView() {
		
	}
	
	public void setCurrentHint(String hint) {
		currentHint = hint;
	}
	
	public String currentHint() {
		return currentHint;
	}	
	
	/**
	 * True in the editing and moving modes 6, 8, 9, 10 and 23, or in market-tab mode.
	 */
	public boolean inMovingEditingMode() {
		return mode == 10 || mode == 8 ||
				mode == 6 || mode == 23 || 
				mode == 9 || isMarketTabMode();
	}
	
	public boolean isFightInProgress() {
		return isFightInProgress;
	}
	
	public void setUserAvatar(String notificationText)
	{
		setUserAvatar(notificationText, false);
	}
	
	// Callback from setUserAvatar request
	public void receivedSetUserAvatar(StormHashMap callResult)
	{
		ViewUtil.setProcessing(false);
		GameController.instance().updatePlayerAvatar();        

		TutorialParser.instance().userAvatarSet();
	}	
	
	/**
	 * With applyNow, the avatar is sent to the server at once under the processing indicator, and
	 * receivedSetUserAvatar finishes the update. Otherwise a SetAvatar change event is queued and
	 * the local user info and avatar view update immediately. In both paths the tutorial is told
	 * that the avatar was set.
	 */
	public void setUserAvatar(String notificationText, boolean applyNow)
	{
		if (applyNow) {
			// Send event as needs to be set immediately
			ViewUtil.setProcessing(true);
			
			StormApi.instance().setUserAvatar(notificationText, new StormApiRequestDelegate() {
				@Override
				public void apiCalledWithResult(StormHashMap callResult) {
					receivedSetUserAvatar(callResult);
				}
			});

		} else {
			//Add change event that update avatar.
			GameContext gc = GameContext.instance();
			ChangeEvent.SetAvatar event = new ChangeEvent.SetAvatar();
			event.time = gc.now();
			event.avatar = notificationText;
			gc.addChangeEvent(event);
			
			//Update to the user last avatar.
			UserInfo userInfo = gc.userInfo;
			userInfo.avatar = notificationText;
			
			// Ensure that the user avatar view updates correctly.
			GameController.instance().updatePlayerAvatar();
			TutorialParser.instance().userAvatarSet();
		}				

	}
	
	/**
	 * Stops and removes the tutorial quest arrow and hides the quest manager's arrow before
	 * opening the quest menu.
	 */
	protected void questManagerButtonTapped() {
		if (tutorialQuestArrow != null) {
			tutorialQuestArrow.clearAnimation();
			tutorialQuestArrow.setVisibility(View.GONE);
		}
		
		if (questManagerArrowImageView != null) {
			questManagerArrowImageView.setVisibility(View.INVISIBLE);
		}
		Intent intent = CallCenter.getActivityIntent(this, "QuestMenuActivity");
		startActivity(intent, R.anim.slide_right, AppBase.menuSlideOutSound);
	}
	
	/**
	 * The button's tag holds the quest id, and an id that loads no quest does nothing. The arrow
	 * at the same list index is hidden, then the quest's part page opens unless the quest is new
	 * and has an intro view.
	 */
	protected void externalQuestButtonTapped(View view) {
		int questId = (Integer)view.getTag();
		Quest quest = Quest.loadById(questId);
		if (quest == null) {
			return;
		}
		
		ArrayList<S8ImageButton> questButtons = externalQuestButtons;
		ArrayList<ImageView> questArrows = externalQuestArrowImageViews;
		for (int i = 0; i < questButtons.size() && i < questArrows.size(); i++) {
			if (questButtons.get(i) == view) {
				questArrows.get(i).setVisibility(View.INVISIBLE);
			}
		}		
		
		if (!quest.isNew() || quest.introView == null) {
			CallCenter.set("QuestPartActivity", "quest", quest);
	    	AppBase.jumpToPage("QuestPartActivity", R.anim.slide_right, 0, 0);
		}		
	}

	/**
	 * Runs on the UI thread from the quest timer. It does nothing unless the game activity is
	 * current and in mode 0, with no dialog timer, overlay or internal transition in progress, so
	 * queued alerts wait for a quiet moment. It then shows at most one queued quest per call, and
	 * when the queue is empty it stops the timer.
	 */
	private void showQuestIntroNotice() {
		if (AppBase.instance().dialogTimer == null && !ViewUtil.showingOverlay() &&
			AppBase.instance().currentActivity() == CallCenter.getGameActivity() && !S8ActivityBase.isInternalActivityTransition() &&
			CallCenter.getGameActivity().mode == 0) {
			Quest quest = questsToAlertQueue.poll();
			if (quest != null) {
				// Create quest alert view 
				if (quest.isNew() && !TutorialParser.instance().isUserInTutorial()) {
					QuestAlertDialogView questAlertView = new QuestAlertDialogView(this, quest);  
					// Add animation
					Animation flipAnim = AnimationUtils.loadAnimation(this, ResourceHelper.getAnim("flip_show"));
					questAlertView.startAnimation(flipAnim);    
					// Display the view
					questAlertView.display();
				}
			} else {
				cancelQuestTimer();
			}
		} 
	}

	/**
	 * Polls every 2 seconds, starting after 2 seconds. Only one timer runs at a time, and
	 * cancelQuestTimer clears the field so a later call can start a new one.
	 */
	private void startQuestTimer() {
		if (questTimer == null) {
			questTimer = new Timer();
			questTimer.schedule(new TimerTask() {		
				@Override
				public void run() {
					RootAppBase.runOnUiThread(new Runnable() {				
						public void run() {
							showQuestIntroNotice();
						}					
					});
				}
			}, 2000, 2000);
		}
	}
	
	private void cancelQuestTimer() {
		if (questTimer != null) {
			questTimer.cancel();
			questTimer = null;
		}		
	}
	
	/**
	 * Refreshes the quest buttons on every notification, then handles three kinds by name.
	 * Progressed tasks flash progress arrows, unstarted quests queue mandatory alerts and show
	 * new-quest arrows, and completed quests show a completion dialog. Quests with a custom type
	 * are also passed to customQuestProgressUpdate or customQuestCompleteUpdate.
	 */
	@Override
	public void questManagerNotification(QuestManager.Notification notification) {		
		refreshQuestButtons();
		
		if (notification.name().equals("progressedQuestTasks")) {
			boolean stateChangeOccured = false;
			ArrayList<QuestTask> tasks = (ArrayList<QuestTask>)notification.info().getArray("progressedQuestTasks");
			for (QuestTask task : tasks) {
				if (task.quest().customType != Quest.CustomType.None) {
					customQuestProgressUpdate(task);
				}
				
				// The manager's arrow flashes only if at least one progressed quest is listed in
				// the quest menu.
				if (!stateChangeOccured && QuestMenuActivity.isShownQuest(task.quest())) {
					stateChangeOccured = true;
				}
				
				ArrayList<S8ImageButton> questButtons = externalQuestButtons;
				ArrayList<ImageView> questArrows = externalQuestArrowImageViews;
				for (int i = 0; i < questButtons.size() && i < questArrows.size(); i++) {
					if (Integer.valueOf(task.questId).equals(questButtons.get(i).getTag())) {
						questArrows.get(i).setVisibility(View.INVISIBLE);
						showProgressQuestArrow(questArrows.get(i));
					}
				}
			}
			if (stateChangeOccured) { 
				showProgressQuestArrow(questManagerArrowImageView);
			}
		} else if (notification.name().equals("unstartedQuests")) {
			boolean stateChangeOccured = false;
			ArrayList<Quest> quests = (ArrayList<Quest>)notification.info().getArray("unstartedQuests");
			for (Quest quest : quests) {
				// Only quests that the quest menu lists are acted on. A mandatory intro for a new,
				// visible quest is queued for an alert.
				if (QuestMenuActivity.isShownQuest(quest)) {
					// Check if we need to show the quest alert view
					if (quest.introView != null && quest.introView.getBoolean("mandatory") &&
						quest.isNew() && !quest.isHidden()) {
						// If a quest part page is in front, the app first steps back one activity.
						S8ActivityBase currentActivity = RootAppBase.instance().currentActivity();
						if (currentActivity instanceof QuestPartActivity) {
							RootAppBase.instance().previousActivity();
						}
						
						// Queue entries are compared by questId, so repeated notifications for the
						// same quest queue it only once.
						boolean questQueued = false;
						for (Quest questInQueue : questsToAlertQueue) {
							if (questInQueue.questId == quest.questId) {
								questQueued = true;
								break;
							}
						}
						
						if (!questQueued) {
							questsToAlertQueue.add(quest);
							startQuestTimer();
						}
					}
					if (!stateChangeOccured) {
						stateChangeOccured = quest.isNew();
					}
					ArrayList<S8ImageButton> questButtons = externalQuestButtons;
					ArrayList<ImageView> questArrows = externalQuestArrowImageViews;
					for (int i = 0; i < questButtons.size() && i < questArrows.size(); i++) {
						if (Integer.valueOf(quest.questId).equals(questButtons.get(i).getTag())) {
							showNewQuestArrow(questArrows.get(i));
						}
					}
				}
			}
			if (stateChangeOccured) { 
				showNewQuestArrow(questManagerArrowImageView);
			}
		} else if (notification.name().equals("completedQuests")) {
			ArrayList<Quest> quests = (ArrayList<Quest>)notification.info().getArray("completedQuests");			
			for (Quest quest : quests) {
				
				if (quest.customType != Quest.CustomType.None) {
					customQuestCompleteUpdate(quest);
				}
				
				// The completion dialog opens over the current activity, or over the one behind a
				// quest part page.
				if (QuestMenuActivity.isShownQuest(quest)) {					
					ArrayList<Object> mandatoryNotices = GameContext.instance().mandatoryNotices;			
					
					if (mandatoryNotices == null) {
						mandatoryNotices = new ArrayList<Object>();
					}

					S8ActivityBase currentActivity = RootAppBase.instance().currentActivity();
					if (currentActivity instanceof QuestPartActivity) {
						currentActivity = RootAppBase.instance().previousActivity();
					}
	
		    		QuestCompleteDialogView questCompleteView = new QuestCompleteDialogView(currentActivity, quest);
		    		// Add animation
		    		Animation flipAnim = AnimationUtils.loadAnimation(this, ResourceHelper.getAnim("flip_show"));
		    		questCompleteView.startAnimation(flipAnim);   
		    		// Display the view
		    		questCompleteView.display();
				}
				
			}
		}
	}	

	protected void customQuestProgressUpdate(QuestTask task) {
		
	}	
	
	protected void customQuestCompleteUpdate(Quest quest) {

	}
	
	
	protected void hideQuestArrow(View imageView) {
		if (imageView != null) {
			imageView.clearAnimation();
			imageView.setVisibility(View.INVISIBLE);
		}
	}
		
	public void animateQuestArrow(View imageView, int interval)
	{
		TutorialParser.flashArrow(imageView, interval, true);
	}
	
	/**
	 * With the questArrowDismiss feature, the arrow flashes with interval 20 and a one-shot timer
	 * hides it after NEW_QUEST_ARROW_SHOWING_PERIOD. Without the feature, it flashes with interval
	 * 100 and stays.
	 */
	public void showNewQuestArrow(final ImageView imageView) {
		S8Bitmap.setImageResource(imageView, ResourceHelper.getDrawable("new_quest_arrow"));
		imageView.setVisibility(View.VISIBLE);
		
		if (GameController.instance().checkFeature("questArrowDismiss")) {
			animateQuestArrow(imageView, 20);
			
			GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameActivityBase.hideQuestArrow()", new Runnable() {
	    		public void run() {					
	    			hideQuestArrow(imageView);
				}
			}, NEW_QUEST_ARROW_SHOWING_PERIOD, 0, false));
		} else {
			animateQuestArrow(imageView, 100);
		}
	}
	
	/**
	 * Sets and flashes the progress arrow only if the view is not already shown, so a running
	 * flash is not restarted.
	 */
	public void showProgressQuestArrow(ImageView imageView) {
		if (!imageView.isShown()) {
			S8Bitmap.setImageResource(imageView, ResourceHelper.getDrawable("progress_quest_arrow"));
			imageView.setVisibility(View.VISIBLE);	
			animateQuestArrow(imageView, 10);
		}
	}
	
	/**
	 * Shows or hides the quest button area; during the tutorial it is forced hidden unless the
	 * tutorial allows quest buttons. The outcome is stored in forceQuestViewHidden, which
	 * refreshQuestButtons obeys, and the buttons are refreshed only when the view goes from hidden
	 * to shown.
	 */
	public void showQuestView(boolean showMe) {
		if (questView == null) {
			return;
		}
		
		if (TutorialParser.instance().isUserInTutorial() && !TutorialParser.instance().questButtonAllowed()) {
			showMe = false;
		}
		boolean questViewShown = questView.getVisibility() == View.VISIBLE;
		
		if (showMe) {
			questView.setVisibility(View.VISIBLE);
		} else {
			questView.setVisibility(View.INVISIBLE);
		}
		
		forceQuestViewHidden = !showMe;
		
		if (!questViewShown && showMe) {
			refreshQuestButtons();
		}
	}
	
	public void showTutorialQuestArrow() {
		if (tutorialQuestArrow != null) {
			tutorialQuestArrow.setVisibility(View.VISIBLE);
			TutorialParser.flashArrow(tutorialQuestArrow, 11.0f);
		}
	}
	
	public void hideTutorialQuestArrow() {
		if (tutorialQuestArrow != null) {
			tutorialQuestArrow.setVisibility(View.GONE);
		}
	}
	
	private static void refreshQuestButton(S8ImageButton questButton, Quest quest) {
		questButton.setVisibility(View.INVISIBLE);
		questButton.setTag(null);
	}
	
	/** For subclasses. */
	protected boolean hideQuestInCurrentMode() {
		return false;
	}
	
	/**
	 * Decides whether the quest area is visible. It is hidden when the tutorial disallows quest
	 * buttons or showQuestView hid it, and in the tutorial it follows questButtonAllowed. Outside
	 * the tutorial it shows only if some current quest is listed in the quest menu and not hidden,
	 * and hideQuestInCurrentMode returns false. When the area shows, quests with an external
	 * priority other than -1 that are not expired or hidden are sorted and matched to the buttons
	 * in order, and the buttons left over are cleared.
	 */
	public void refreshQuestButtons() {
		if (questView == null) {
			return;
		}
		
		if (!TutorialParser.instance().questButtonAllowed() || forceQuestViewHidden) {
			questView.setVisibility(View.INVISIBLE);
			return;
		}
		
		boolean shouldHideButton = true;
		
		HashSet<Quest> quests = null;
		
		if (TutorialParser.instance().isUserInTutorial()) {
			shouldHideButton = !TutorialParser.instance().questButtonAllowed();
		} else {
			// The flag is cleared before the refresh request and set again at the end, so a
			// refreshQuestButtons call made while the request runs does not ask again.
			if (questButtonNeedsRefreshing) {
				questButtonNeedsRefreshing = false;
				QuestManager.instance().requestRefreshingCurrentQuests();
			}
			
			quests = QuestManager.instance().currentQuests();
			if (!hideQuestInCurrentMode() && quests != null) {
				// Check if we only had hidden quests.
				for (Quest quest : quests) {
					if (QuestMenuActivity.isShownQuest(quest) && !quest.isHidden()) {
						shouldHideButton = false;
						break;
					}
				}
			}
		}
		
		if (shouldHideButton) {
			questView.setVisibility(View.INVISIBLE);
		} else {
			questView.setVisibility(View.VISIBLE);
			
		}
		
		if (!shouldHideButton) {
			ArrayList<Quest> headerQuests = new ArrayList<Quest>();
			if (quests != null) {
				for (Quest quest : quests) {
					if (quest.externalPriority != -1 && !quest.isExpired() && !quest.isHidden()) {
						headerQuests.add(quest);
					}
				}
			}
			Collections.sort(headerQuests, Quest.ExternalPriorityComparator.instance);
			ArrayList<S8ImageButton> questButtons = externalQuestButtons;
			int i = 0;			
			for (; i < headerQuests.size() && i < questButtons.size(); i++) {
				refreshQuestButton(questButtons.get(i), headerQuests.get(i));
			}
			for (i = headerQuests.size(); i < questButtons.size(); i++) {
				refreshQuestButton(questButtons.get(i), null);
			}
		}
		
		questButtonNeedsRefreshing = true;
	}

	public void cancelMove() {}
	public void confirmMove(Cell targetCell) {}
	
	public boolean shouldStopInputAfterRewards() {
		return false;
	}
	
	/**
	 * Cell status is hidden in modes 6, 8, 9 and 10 and while a screenshot activity is current.
	 * Unlike inMovingEditingMode, mode 23 and market-tab mode do not hide it.
	 */
	public boolean shouldShowCellStatus() {
		return mode != 10 && 
				mode != 8 && 
				mode != 6 && 
				mode != 9 && 
				!(RootAppBase.instance().currentActivity() instanceof ScreenShotActivity);
	}

	private int evaluatePoint(Vertex recommendedPoint, Vertex oppositePoint, Item currentItem) {
		int score = 0;
		if (Board.currentBoard().isOnBoard(recommendedPoint, currentItem)) {
			score++;
			if (BoardManager.instance().canAddCell(recommendedPoint, currentItem.id)) {
				score++;
				Cell oppositeCell = Board.currentBoard().getCell(oppositePoint);
				if (oppositeCell != null && oppositeCell.itemId == currentItem.id) {
					score++;
				}
				
			}
		}
		return score;
	}
	
	private Vertex recommendedNearPoint(Vertex oldPoint) {
		Item item = Item.loadById(getCurrentItemId());
		
		float w = ((float)item.width / 120.0f);
		float d = ((float)item.height / 120.0f);
		
		Vertex right = Vertex.make(oldPoint.x + w, oldPoint.y, oldPoint.z);
		Vertex bottom = Vertex.make(oldPoint.x, oldPoint.y, oldPoint.z + d);
		Vertex left = Vertex.make(oldPoint.x - w, oldPoint.y, oldPoint.z);
		Vertex top = Vertex.make(oldPoint.x, oldPoint.y, oldPoint.z - d);
		
		int leftScore = evaluatePoint(left, right, item);
		int rightScore = evaluatePoint(right, left, item);
		int bottomScore = evaluatePoint(bottom, top, item);
		int topScore = evaluatePoint(top, bottom, item);
				
		if (leftScore < rightScore || leftScore < bottomScore || leftScore < topScore) {
			if (rightScore >= leftScore && rightScore >= bottomScore && rightScore >= topScore) {
				left = right;
			}
			else if (bottomScore >= leftScore && bottomScore >= rightScore && bottomScore >= topScore) {
				left = bottom;
			}
			else { //top
				left = top;
			}
		}
		
		return left;
	}

	public void placeItemInWorldWithGameMode(int targetGameMode) {
		
	}
	
	public void showOfferWall() {
		
	}
}
