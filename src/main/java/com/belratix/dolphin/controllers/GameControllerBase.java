/*
 * Runs the shared game loop and board lifecycle for the game screen. Each frame, updateGameState
 * fires the timed selectors registered by setupGameLoopTimer and startTutorial, checks for
 * level-ups, and handles login and ad timeouts and a one-time message-center check. Board changes
 * go through switchToNewBoard, which clears avatars, touch, cursor and selection from the
 * displayed board before it prepares, shows and sizes the new one. Server data arrives as
 * preUpdateGameData followed by postUpdateGameData; the latter notifies delegates registered per
 * game-data key and switches boards when Board.currentBoard() no longer matches displayedBoard.
 * Avatar taps are resolved by casting a camera ray through avatar billboards.
 */
package com.belratix.dolphin.controllers;

import android.graphics.Point;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.controllers.RootGameController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.FpsTracker;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.PromoterAvatar;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.particleSys.ParticleSystem;
import com.belratix.dolphin.promotion.model.PromotionAdAvatar;
import com.belratix.dolphin.promotion.model.PromotionAdBillboardModel;
import com.belratix.dolphin.view.NeighborVisitBonusView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameControllerBase extends RootGameController
{
	/**
	 * Board currently added to the world; postUpdateGameData compares it with Board.currentBoard()
	 * to decide whether a switch is needed.
	 */
	public Board displayedBoard;
	public Cell selectedCell;
	/**
	 * Frames counted since the last board switch; switchToNewBoard resets it to 0, and
	 * performTimedOutLogin waits until it reaches 300.
	 */
	public long totalUpdates;
	private static final long REPORT_CYCLE = 60000;	
	private long updates = 0;
	private long reportTime = 0;
	/**
	 * Cleared after a successful timed-out re-login so the message-center check in updateGameState
	 * runs again.
	 */
	private boolean messageCenterShownBefore = false;
	/**
	 * Last level seen by checkIfUserLeveledUp; 0 means no level recorded yet, so the first check
	 * only stores the level and shows nothing.
	 */
	public int level;
	/**
	 * Only spawned, refreshed or torn down when neither FARM_STORY nor CITY_STORY is active.
	 */
	private PromoterAvatar promoterAvatar;
	public boolean hostAvatarAdded;
	public boolean placingWallItems;
	public boolean hasIncompleteExpansion;
	/**
	 * Holds a System.nanoTime value; needsPromotionAd measures the elapsed time from it.
	 */
	private long lastPromotionClickTime;
	public ArrayList<Avatar> knownAvatars;
	/**
	 * Guards QuestManager.start() so processLoginResponse starts it only on the first login.
	 */
	public Boolean questManagerStarted = false;

	/**
	 * Maps a game-data key to its listeners; registerPostGameDataUpdateDelegate fills it and
	 * postUpdateGameData reads it.
	 */
	private Map<String, List<PostGameDataUpdateDelegate>> postGameDataUpdateDelegates;
	public boolean placingGroundTile;

	protected GameControllerBase()
    {
        super();
		// Sizes the scene to the allowed bounding box before any board is shown; switchToNewBoard
		// and updateFarmSize resize it again later.
		DriveEngine.currentScene.resize((int)(BoardManager.instance().allowedBoundingBox().width), (int)(BoardManager.instance().allowedBoundingBox().height));
		DriveEngine.currentScene.setZoomMinByRatio(0.255f);
		DriveEngine.currentScene.setMinBoundsModifier(3);
		this.knownAvatars = new ArrayList<Avatar>();
		postGameDataUpdateDelegates = new HashMap<String, List<PostGameDataUpdateDelegate>>();
    }

    @Override
    public void updateGameState(double secondsPassed)
    {
        super.updateGameState(secondsPassed);
        
        // Collect interactive reward everyframe
        InteractiveReward.instance().interactiveRewardDriveStar().removeCollectedRewards();
        	        
        this.totalUpdates++;

        MusicController.instance().handleFrame(secondsPassed);
        
		// The size is read once, so the firing loop covers only the entries present when it
		// started. Invalid selectors are dropped in a second pass through the iterator, which also
		// removes those invalidated while firing.
		synchronized(this.timedSelectors)
		{
			int len = this.timedSelectors.size();
            
			for(int i = 0; i < len; i++)
			{
				GameLoopTimerSelector selector = this.timedSelectors.get(i);
				
                if (selector!=null && selector.isValid)
                    selector.fireIfReady();
			}			
			for(Iterator<GameLoopTimerSelector> it = this.timedSelectors.iterator(); it.hasNext();){
			    GameLoopTimerSelector timerSelector = it.next();
			    if(!timerSelector.isValid){
			        it.remove();
			    }
			}
		}
		// Runs every frame, so a level gained from any source is noticed on the next frame.
		this.checkIfUserLeveledUp();
		
		GameContext gc = GameContext.instance();
		AppConstants appConstants = gc.appConstants;
		
		int loginTimeout = appConstants.loginTimeout;
		
		// A loginTimeout of 0 disables re-login. For example, with 1800 and 1801 seconds since the
		// last login, a restart is attempted; performTimedOutLogin may still refuse it.
		if(loginTimeout != 0 && gc.secondsSinceLastLogin() > loginTimeout)
		{
			boolean didLogin = this.performTimedOutLogin();
			if(didLogin)
			{
				this.messageCenterShownBefore = false;
			}
		}
		
		// Zero or negative disables ad refresh. The timestamp is reset before the request, so the
		// next request waits a full interval.
		int adsTimeout = appConstants.adRefreshSeconds;
		if((adsTimeout > 0) && gc.secondsSinceLastGetAds() > adsTimeout)
		{
			gc.updateAdsTime();
			this.performTimedOutAdRequest();
		}

		ActionQueue.instance().refreshView();
        
        // Fires once until the flag is cleared. It waits for the app to load and for no processing
        // overlay to show, and sets the flag even when showMessageCenterAtLogin is off.
        if (this.messageCenterShownBefore == false && AppBase.hasLoaded && !ViewUtil.isProcessingShowing())
        {
        	this.messageCenterShownBefore = true;
        	if (appConstants.showMessageCenterAtLogin) {
	        	MessageCenterActivity.fetchAll();
	        	if (MessageCenterActivity.hasNewMessages()) {
	        		AppBase.jumpToPage("MessageCenterViewController", 0, 0, 0);
	        	}
        	}
        }
    }

	@Override
	protected void gameDidResume()
	{
		super.gameDidResume();

		QuestManager.instance().getInstalledBinaryList();
	}

	/**
	 * Repeats the timeout test so the method also works when called directly. It returns true only
	 * when a restart began: pending changes are flushed and the login time stamped, then change
	 * events are saved first, with login following in the response, or login runs at once.
	 */
	protected boolean performTimedOutLogin()
	{		
		GameContext gc = GameContext.instance();
		if(gc.appConstants.loginTimeout != 0 && gc.secondsSinceLastLogin() > gc.appConstants.loginTimeout)
		{		
			// Restart needs a live network, the home board, the game activity in front, no
			// tutorial, and at least 300 frames since the last board switch.
			boolean canRestartGame = AppBase.isNetworkAlive && !gc.isCurrentBoardForeign() && (AppBase.instance().currentActivity() == CallCenter.getGameActivity()) && !TutorialParser.instance().isUserInTutorial() && totalUpdates >= 300;
			
			if(canRestartGame)
			{
				ViewUtil.setProcessing(true);
				this.flushPendingStateChanges();
				GameContext.instance().updateLoginTime();
                
				if(gc.hasChangeEvents())
					StormApi.instance().applyChanges(new StormApiRequestDelegate(){
						public void apiCalledWithResult(StormHashMap result)
						{
							GameControllerBase.this.receiveSaveFarmStateResponse(result);
						}
					});						
				else
					AppBase.instance().login();
			}
			
			return canRestartGame;
		}
		
		return false;
	}
	
	/**
	 * Logs in only when the call succeeded and the result carries success=true. Otherwise AppBase
	 * handles the failure and the overlay set by performTimedOutLogin is cleared.
	 */
	protected void receiveSaveFarmStateResponse(StormHashMap result)
	{
		boolean saveFarmSuccess = StormApi.callSucceeded(result) && result != null && result.getBoolean("success");
		if(saveFarmSuccess)
			AppBase.instance().login();
		else
		{
			AppBase.instance().receiveSaveFarmStateResponse(result);
			ViewUtil.setProcessing(false);
		}
	}

	/**
	 * Example: level 4 stored and 5 reported shows the message for 5; with level 0 stored nothing
	 * shows. RPG_STORY lowers the threshold to level 1. The stored level always takes the new
	 * value, including a lower one, and the return value reports whether the message was shown.
	 */
	public boolean checkIfUserLeveledUp()
	{
		int newLevel = GameContext.instance().userInfo.getLevel();
		int minLevelToShowLevelUpMessage = 2;
        
		if (AppBase.RPG_STORY()) {
			minLevelToShowLevelUpMessage = 1;
		}

		boolean willShow = false;
		if(newLevel > level && newLevel >= minLevelToShowLevelUpMessage && level != 0)
		{
			// Pending experience rewards are collected before the level-up message is shown.
			InteractiveReward.instance().instantlyCollectAll(InteractiveReward.RewardType.Experience);
			level = newLevel;
			OnBoardExpansion.instance().refreshView();
			this.updateFarmSize();
			CallCenter.getGameActivity().showLevelUpMessage(level);
			willShow = true;
		}
		level = newLevel;
		return willShow;
	}
		
	/**
	 * Redraws only the cells whose item reports updatesFrame; all other cells are left untouched.
	 */
	public void checkForUpdatedFrame()
	{
		List<Cell> cells = Board.currentBoard().getCells();

		for(Cell cell : cells){
			if(cell.getItem().updatesFrame())
				cell.refreshView();
		}
	}

    /**
     * Runs once per registered interval. Each reading feeds the FPS tracker and the particle
     * throttle, and appears on screen only when the SHOW_FPS config flag is set.
     */
    public void updateFramePerSec()
    {
        float fps = CallCenter.getGameActivity().glview.getCurrentFrameRate();
        FpsTracker.instance.addSample(fps);
        
        if (ConfigManager.instance().boolValue("SHOW_FPS"))
            CallCenter.getGameActivity().getGLView().setFrameRate(fps);

        ParticleSystem.instance.updateGlobalParticleThrottle(fps);
    }

	/**
	 * Elapsed nanoseconds are divided into whole seconds and must strictly exceed
	 * crossPromoteInterval. With an interval of 300, 300.9 seconds truncates to 300 and gives
	 * false.
	 */
	public boolean needsPromotionAd()
	{
        long now = System.nanoTime();

        GameContext gc = GameContext.instance();
		return (now - lastPromotionClickTime)/1000000000L > gc.appConstants.crossPromoteInterval;
	}
	
	public void sawPromotionAd()
	{
        this.lastPromotionClickTime = System.nanoTime();
	}
	
	/**
	 * Each selector's string name is the key that removeGameLoopTimerSelector matches, as the
	 * startTutorial and endTutorial pair shows.
	 */
	public void setupGameLoopTimer()
	{
		super.setupGameLoopTimer();
        
		addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector("GameInputHandler.processInputQueue()", new Runnable() {
			public void run() {
				GameInputHandler.instance().processInputQueue();
	}}, 0.0, 0.02, true) );

		addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector("GameController.handleActionQueue()", new Runnable() {
			public void run() {
				GameController.instance().handleActionQueue();
	}}, 0.0, 0.2, true) );
		
		addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector("Board.checkForUpdatedFrame()", new Runnable() {
			public void run() {
				if(Board.currentBoard()!=null) {
					Board.currentBoard().checkForUpdatedFrame(); 
				}
	}}, 0.0, 0.95, true)); 
		
		addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector("GameController.updateDetailsView()", new Runnable() {
			public void run() {
				GameController.instance().updateDetailsView();
	}}, 0.0, 1.0, true) );
		
		addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector("App.saveFarmStateToServer()", new Runnable() {
			public void run() {
				AppBase.instance().saveFarmStateToServer();
	}}, 0.0, 3.0, true) );
		
		addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector("GameController.addAvatarToWorld()", new Runnable() {
			public void run() {
				GameController.instance().addAvatarToWorld();
	}}, 1.0, 1.0, true) );

		addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector("GameController.updateFramePerSec()", new Runnable() {
			public void run() {
				GameController.instance().updateFramePerSec();
	}}, 0.0, 1.0, true) );
	}
    
    public void applicationDidBecomeActive()
    {
        QuestManager.instance().getInstalledBinaryList();
    }
    
    /**
     * The tick selector must use the same name that endTutorial removes, or ticking would continue
     * after the tutorial ends.
     */
    public void startTutorial()
    {
		this.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("TutorialParser.tick()", new Runnable() {
			public void run() {
				TutorialParser.instance().tick();
	}}, 0.0, 1.0, true));
    }
    
	public void endTutorial()
	{
		this.removeGameLoopTimerSelector("TutorialParser.tick()");						
	}
    
    public void updatePlayerAvatar() {
		this.resetAvatars();
    }
    
	public void handleActionQueue() {
		ActionQueue.instance().handleFrame();
	}
	
	public void updateDetailsView()
	{
		CallCenter.getGameActivity().updateDetailsView();		
	}

	@Override
	public void flushPendingStateChanges() 
	{
		super.flushPendingStateChanges();
		// Runs after the parent flush, completing every queued action on the UI thread so the
		// queue does not outlive the state it animates.
		AppBase.runOnUiThread(new Runnable() { public void run() { ActionQueue.instance().instantlyCompleteQueue(); } }, true);
	}

	/**
	 * On success, avatars and pending changes of the current board are cleared, market mode is
	 * left, and the board type is set to Foreign. The board passed to switchToNewBoard is whatever
	 * Board.currentBoard() returns once that type is set. On failure, an error dialog is shown and
	 * the tutorial is completed.
	 */
	public void receiveForeignBoardResponse(StormHashMap result)
	{
		boolean foreignBoardCallSuccess = result.getBoolean("success");
		if(foreignBoardCallSuccess)
		{	
			// flush the current farm state
			resetAvatars();
			this.flushPendingStateChanges();
			// if we were in market mode by any chance, make it not
			if(CallCenter.getGameActivity().marketTabMode)
				CallCenter.getGameActivity().hideMarketTabMode();			
			
			GameContext.instance().setBoardType(CurrentBoardType.Foreign);
			Board foreignBoard = Board.currentBoard();
			switchToNewBoard(foreignBoard, false);
				
			CallCenter.getGameActivity().showFriendMenu();
			CallCenter.getGameActivity().setMode(0);

			QuestManager.instance().visitProfile(GameContext.instance().foreignProfileInfo);
			
			// A missing neighborVisitBonus dictionary simply skips the bonus.
			StormHashMap bonus = result.getDictionary("neighborVisitBonus");
			if(bonus != null) {
				applyNeighborVisitBonus(bonus);
			}
			CallCenter.getGameActivity().showInfoMessage(R.string.tap_to_water,0,3);

		}
		else
		{
			MessageDialogView.getView( AppBase.instance().currentActivity(),
																 R.drawable.header_failure,
																 CallCenter.getGameActivity().getResources().getString(R.string.error_board_not_load),
																 null,
																 0,
																 null).show();
			TutorialParser.instance().complete();
		}
	}
	
	/**
	 * The loop timer starts only after the board is displayed and the tutorial UI is updated, so
	 * no selector runs against an empty scene.
	 */
	public void loadGame()
	{
		Board currentBoard = Board.currentBoard();
		GameController.instance().switchToNewBoard(currentBoard, false);

		if(TutorialParser.instance().isUserInTutorial())
		{
			TutorialParser.instance().updateTutorialUI();
		}
		this.timer.start();
	}

	public void switchToNewBoard(Board newBoard)
	{
		switchToNewBoard(newBoard, false);
	}
	
	public void switchToNewBoard(Board newBoard, boolean saveCamera)
	{
        // Restarting the count holds off a timed-out re-login for the first 300 frames on the new
        // board.
        this.totalUpdates = 0;
        
        InteractiveReward.instance().instantlyCollectAll();
        
        CallCenter.getGameActivity().hideInfoMessageInstantly();
        
        // Avatars are reset before the old board leaves the world, while their board is still
        // present.
        resetAvatars();
		
		// remove the current board from the map
        if (this.displayedBoard != null)
            removeBoardFromWorld(this.displayedBoard);
			
		// Default state is restored only after the app has loaded.
		if (AppBase.hasLoaded)
            setToDefaultState();
        
        // Touch, cursor and selection are cleared so that nothing keeps pointing at cells of the
        // old board.
        GameInputHandler.instance().cancelTouch();

        Cursor.instance().setAttachedCell(null);
        this.selectedCell = null;
        
        ConfirmModel.instance().removeSuggestion();
        
        // display the new farm
		newBoard.prepare();
        newBoard.updateRoadCells();
        this.displayedBoard = newBoard;

		Board.currentBoard().getLand().refreshView();
		
		// The board size is converted from server units to a scene vertex. The initializer copies
		// it on the calling thread, so the GL-thread resize reads its own snapshot.
		final Vertex point = Vertex.make();
		point.setWithServerPoint(this.displayedBoard.boundingBox().width, 0, this.displayedBoard.boundingBox().height);
		
		AppBase.runOnGLThread(new Runnable() { 
			Vertex pointCopy;
			{
				this.pointCopy = Vertex.make(point);
			}
			public void run() {
				DriveEngine.currentScene.resize((int)pointCopy.x, (int)pointCopy.z);
				DriveEngine.currentScene.updateZoom(); 
			}});   

		// The board is added to the world after the resize has been queued.
		addBoardToWorld(newBoard);
		
		this.hasIncompleteExpansion = this.displayedBoard.incompleteUserExpansion() != null;
		
		CallCenter.getGameActivity().refreshHeader();
		CallCenter.getGameActivity().immediatelyHidePromotionMenu();
		// close details view if open
		ItemDetailsView.instance().update(null);
		
		TutorialParser.instance().farmVisited();
		
		CallCenter.getGameActivity().updateNoticeButton();
		CallCenter.getGameActivity().updateNeighborGiftingButton();

		// Resizes again to the expansion bounding box when its snapped size differs from the one
		// set above.
		this.updateFarmSize();
        
		PromotionAdBillboardModel.instance().refreshView();
		
		// Expansion state is reset before it is redrawn, so the new board shows none of the old
		// board's expansion.
		OnBoardExpansion.instance().reset();
		OnBoardExpansion.instance().refreshView();
		
		TutorialParser.instance().resumeTutorialIfNeeded();
	}

	/**
	 * When GameContext holds no items, the board is neither added to the world nor drawn.
	 */
	public void addBoardToWorld(Board newBoard)
	{
		if (GameContext.instance().items.size() != 0){
			newBoard.addToWorld();
			newBoard.refreshView();
		}
	}

	public void removeBoardFromWorld(Board board)
	{		
		board.removeFromWorld();
        board.clearAssociatedView();
	}

	public void setToDefaultState()
    {
		ConfirmModel.instance().reset();
	}
    
    // ********************************************************************************************************** STATE CHANGES
    
	public void playTapSoundIfNeeded(Cell cell)
	{}
    
    
    /**
     * Selecting a new cell redraws both the old and the new cell. If the tutorial forbids the
     * cell, the selection becomes null. The details and modify views hide when nothing is
     * selected; otherwise the details view shows, except in modes 10 and 8 and for empty or animal
     * cells on a foreign board.
     */
    public void setSelectedCell(Cell cell)
    {
        GameActivity gameActivity = CallCenter.getGameActivity();
        Cell oldCell = null;
        if (this.selectedCell != cell)
		{
			oldCell = this.selectedCell;
			if(TutorialParser.instance().selectCellAllowed(cell))
			{
	            this.selectedCell = cell;
				if (this.selectedCell != null) {
					this.selectedCell.refreshView();
				}
			}
			else
				this.selectedCell = null;

			if(oldCell != null)
			{
				oldCell.refreshView();
			}
		}
        
        if (this.selectedCell == null)
        {
			ItemDetailsView.instance().hide();
			ItemModifyView.instance().hide();
        }
        else
        {
            // modes 10 and 8 don't show the details view
            if (gameActivity.mode == 10 ||
                gameActivity.mode == 8 ||
                (GameContext.instance().isCurrentBoardForeign() && (this.selectedCell == null || this.selectedCell.getItem() == null ||this.selectedCell.getItem().isAnimal())))
            {
                // Returning here leaves the details view in whatever state it already had.
                return;
            }
			ItemDetailsView.instance().update(this.selectedCell, GameContext.instance().isCurrentBoardForeign());
			ItemDetailsView.instance().show();
        }
    }
    
    // client model update methods
    public void preUpdateGameData(StormHashMap newGameData)
    {
		if(firstPre)
	    {
		    if(TutorialParser.instance().isUserInTutorial())
			    this.startTutorial();
			firstPre = false;
		    return;
	    }
		
		if(newGameData != null) {
			if (newGameData.containsKey("userInfo")) {
				// a user-info change cancels all pending interactive rewards
				InteractiveReward.instance().cancelAll();
			}
		}

		if(newGameData != null && (newGameData.get("board") != null || (AppBase.RPG_STORY() && newGameData.get("currentArea") != null)))
        {
            this.selectedCell = null;
			ConfirmModel.instance().removeSuggestion();
        }
		
    }
    
    /**
     * Runs after the new data has been applied. It re-applies the current experience through its
     * setter, refreshes dependent UI, and notifies delegates for each registered key whose value
     * in newGameData is non-null. Each delegate receives that key. The board switch comes last,
     * after BoardManager is reset, passing AppBase.hasLoaded as saveCamera.
     */
    public void postUpdateGameData(StormHashMap newGameData)
    {
		UserInfo userInfo = GameContext.instance().userInfo;
        userInfo.setExperience(userInfo.experience);
        
        if (newGameData.get("availableGameApps") != null)
            CallCenter.getGameActivity().refreshMisaVikButton();
        
        this.postUpdateGameDataForced(newGameData);
        
		Set<String> gameDataKeys = this.postGameDataUpdateDelegates.keySet();
		Iterator<String> iter = gameDataKeys.iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			if(newGameData.get(key) != null) {
				List<PostGameDataUpdateDelegate> delegates = this.postGameDataUpdateDelegates.get(key);
				for(PostGameDataUpdateDelegate d : delegates) {
					d.gameDataDidUpdate(key);
				}
			}
		}
        
        Board newBoard = Board.currentBoard();
        if (this.displayedBoard != newBoard && newBoard != null) {
            BoardManager.instance().reset();
			this.switchToNewBoard(newBoard, AppBase.hasLoaded);
        }
    }
    
    /**
     * The on-sale flag is recomputed only when new product infos arrived and the stored list is
     * non-empty. It is set to false first, then to true at the first product with a non-zero
     * discount.
     */
    public void postUpdateGameDataForced(StormHashMap newGameData)
    {
	if(GameContext.instance().androidMarketProductInfos !=null && GameContext.instance().androidMarketProductInfos.size()>0 && newGameData.get("androidMarketProductInfos") !=null)
	{
		StoreManager.instance().setHasProductsOnSale(false);
		for(ProductInfo product : GameContext.instance().androidMarketProductInfos)
			if( product.discount!=0 )
			{
				StoreManager.instance().setHasProductsOnSale(true);
				break;
			}
	}
    }
	
	/**
	 * The promoter avatar is included only outside FARM_STORY and CITY_STORY.
	 */
	public void refreshAllAvatars()
	{
		for(Avatar avatar : this.knownAvatars)
			avatar.refreshView();
		
		if(!AppBase.FARM_STORY() && !AppBase.CITY_STORY() && this.promoterAvatar != null) {
			this.promoterAvatar.refreshView();
		}		
	}
	
	public void handleSaveFarmStateResponse(StormHashMap result)
    {  
    }

	/**
	 * Converts the expansion bounding box to scene grid units, snaps it, and resizes the scene
	 * only when the width or depth changes. The promotion billboard is refreshed in either case.
	 */
	protected void updateFarmSize()
    {
		Rect bbox = BoardManager.instance().expansionBoundingBox();
		Vertex point = Vertex.make();
		point.setWithServerPoint(bbox.width, 0, bbox.height);
		
		point.snapToGrid();
		if( DriveEngine.currentScene.getGridWidth() != point.x
			|| DriveEngine.currentScene.getGridHeight() != point.z ){
			DriveEngine.currentScene.resize((int)point.x, (int)point.z);
		}
		
		PromotionAdBillboardModel.instance().refreshView();
	}

	public void expansionUpdated()
	{
        this.updateFarmSize();
	}
	
	/**
	 * On devices where isHighEndDevice() returns 0, the listed activities are added to those that
	 * clear drawables. QuestManager is started once. The first call only sets dialogPending to
	 * true; a later call with the flag still set shows the login dialog.
	 */
	public void processLoginResponse(StormHashMap result)
	{
        ConfirmModel.instance().reset();
        
        this.updateFarmSize();
		
		if(GameContext.instance().isHighEndDevice()==0){
			AppConfig.activitiesThatClearDrawables.add("QuestMenuActivity");
			AppConfig.activitiesThatClearDrawables.add("QuestPartActivity");
			AppConfig.activitiesThatClearDrawables.add("CatalogActivity");
			AppConfig.activitiesThatClearDrawables.add("SubcatalogActivity");
		}
		
		synchronized(questManagerStarted) {
			if (questManagerStarted == false) {
				QuestManager.instance().start();
				questManagerStarted = true;
			}
		}
		
		boolean isFirstLogin = true;
		
		if( isFirstLogin )
			resetCurrentZoomMinRatio();
		
        CallCenter.getGameActivity().showQuestView(true);
        if (AppBase.dialogPending)
            AppBase.instance().showDialogOnLogin();
        else
            AppBase.dialogPending = true;
	}
	
	/**
	 * Cash is added to the field directly, while experience goes through setExperience. The
	 * rewards are applied even when the dialog is not shown, which happens only when either reward
	 * is positive or forceToShowDialog is set.
	 */
	protected void applyNeighborVisitBonus(StormHashMap bonus){
		if(bonus != null){			
			int rewardCash = bonus.getInt("rewardCash");
			int rewardExperience = bonus.getInt("rewardExperience");
			GameContext gc = GameContext.instance();
			UserInfo userInfo = gc.userInfo;
			userInfo.cash += rewardCash;
			userInfo.setExperience(userInfo.experience + rewardExperience);
			
			if(rewardCash > 0 || rewardExperience > 0 || bonus.getBoolean("forceToShowDialog")){
				String avatar = gc.foreignProfileInfo.avatar;
				NeighborVisitBonusView dialog = new NeighborVisitBonusView(AppBase.instance().currentActivity(), gc.foreignProfileInfo.name, rewardCash, rewardExperience,avatar);				
				dialog.show();
			}
		}
	}
	
	/**
	 * Duplicates are checked by identity, so the same delegate object is never listed twice for a
	 * key. The list for a key is created on its first registration.
	 */
	public void registerPostGameDataUpdateDelegate(String gameDataName, PostGameDataUpdateDelegate updateDelegate) {
		List<PostGameDataUpdateDelegate> delegates = this.postGameDataUpdateDelegates.get(gameDataName);
		if(delegates != null) {
			for(PostGameDataUpdateDelegate d : delegates) {
				if(d == updateDelegate)
					return;
			}
		}
		else {
			this.postGameDataUpdateDelegates.put(gameDataName, new ArrayList<PostGameDataUpdateDelegate>());
			delegates = this.postGameDataUpdateDelegates.get(gameDataName);
		}
		
		delegates.add(updateDelegate);		
	}
	
	/**
	 * An unknown key or delegate leaves the map unchanged. An emptied list stays in the map.
	 */
	public void unregisterPostGameDataUpdateDelegate(String gameDataName, PostGameDataUpdateDelegate updateDelegate) {
		List<PostGameDataUpdateDelegate> delegates = this.postGameDataUpdateDelegates.get(gameDataName);
		if(delegates != null)
			delegates.remove(updateDelegate);
	}
	
	/**
	 * Returns early when there are no known avatars and no promoter to remove. Known avatars are
	 * reset but stay in the list. The promoter is sent away, released and nulled, which allows
	 * promotionAvatarsCanSpawn to pass again.
	 */
	public void resetAvatars()
	{		
		if((this.knownAvatars == null || this.knownAvatars.size() == 0)
            && (AppBase.FARM_STORY() || AppBase.CITY_STORY() || this.promoterAvatar == null))
            return;
            
		for(Avatar avatar : this.knownAvatars)
			avatar.reset();
		this.hostAvatarAdded = false;
		if(!AppBase.FARM_STORY() && !AppBase.CITY_STORY() && this.promoterAvatar != null) { 
			this.promoterAvatar.goAway();
			this.promoterAvatar.clearAssociatedView();
			this.promoterAvatar.dealloc();
			this.promoterAvatar = null;
		}
	}
	
	/**
	 * Spawns at most one promoter, from the first avatar ad, and only when the tutorial allows
	 * avatars and neither FARM_STORY nor CITY_STORY is active. Its state is set to Fresh before
	 * enter is called.
	 */
	public void addAvatarToWorld()
	{
		if(!TutorialParser.instance().avatarsAllowed() || AppBase.FARM_STORY() || AppBase.CITY_STORY())
            return;
            
		try
		{
			StormHashMap adsHashMap = GameContext.instance().ads;
			if(adsHashMap != null) {
				StormHashMap avatarHashMap = adsHashMap.getDictionary("avatar");
				if(avatarHashMap != null) {
					List<?> ads = avatarHashMap.getArray("ads");
					if(ads != null && this.promotionAvatarsCanSpawn())
					{
						PromotionAdAvatar ad = (PromotionAdAvatar)ads.get(0);
						
						this.promoterAvatar = new PromoterAvatar(ad);
						this.promoterAvatar.setAssociatedBoard(GameContext.instance().currentBoard());
						
						this.promoterAvatar.state = Avatar.AvatarState.Fresh;
						this.promoterAvatar.enter();
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * The conditions are tested in order and stop at the first false one. Any exception in the
	 * chain, such as a missing ads dictionary, makes the result false.
	 */
	public boolean promotionAvatarsCanSpawn()
	{
		if(!AppBase.FARM_STORY() && !AppBase.CITY_STORY())
		{
			try
			{
				return	this.promoterAvatar == null
							&& GameContext.instance().ads.getDictionary("avatar").getArray("ads").size() > 0
							&& this.promotionAvatarsCanSpawnOnThisBoard()
							&& this.avatarsCanSpawn()
							&& GameContext.instance().currentBoard().pathFinder() != null
							&& this.needsPromotionAd();
			}
			catch(Exception e){}
		}
		
		return false;
	}
	
	public boolean avatarsCanSpawn()
	{
		// Returns false here, so promotionAvatarsCanSpawn is false unless a subclass overrides
		// this.
		return false;
	}
	
	public boolean promotionAvatarsCanSpawnOnThisBoard()
	{
		return GameContext.instance().isCurrentBoardHome();
	}
	
	public AvatarBase avatarAtPoint(CGPoint point)
	{
		// A copy is used so that adding the promoter leaves knownAvatars unchanged.
		ArrayList<Avatar> avatarsToTest = new ArrayList<Avatar>(this.knownAvatars);
		if(!AppBase.FARM_STORY() && !AppBase.CITY_STORY() && this.promoterAvatar != null)
			avatarsToTest.add(this.promoterAvatar);
		return (AvatarBase)this.driveModelAtPoint(point, avatarsToTest);
	}

	/**
	 * A camera ray is cast through the screen point and gathers the billboards of each model's
	 * view that it hits. After sorting, the last billboard's owner model is returned, or null when
	 * nothing is hit.
	 */
	protected DriveModel driveModelAtPoint(CGPoint point, ArrayList<? extends DriveModel> driveModelArray)
	{
		DriveModel driveModel = null;
		Point pnt = new Point();
		// With a factor of 1.0, the point is only truncated to integers.
		float cameraZoom = 1.0f;
		pnt.x = (int)(point.x*cameraZoom);
		pnt.y = (int)(point.y*cameraZoom);

		Line ray = DriveEngine.currentScene.getCamera().getRay(pnt);
		List<BillboardPrimitive> intersectedPlanes = new ArrayList<BillboardPrimitive>();

		for(DriveModel model: driveModelArray)
		{			
			Class<?> driveModelClass = model.getClass();
			try
			{
				// models reporting themselves as not tappable are skipped
				if (driveModelClass.getMethod("isTappable") != null && !(Boolean)driveModelClass.getMethod("isTappable").invoke(model))
					continue;
			}
			catch (Exception e){}
			model.associatedView().intersectsWithRay(ray, intersectedPlanes);
		}		
		int count = intersectedPlanes.size();
		
		if (count != 0)
		{
			// sort by z for tapped object
			Collections.sort(intersectedPlanes, DriveScene.billBoardComparator());
			BillboardPrimitive billboard = intersectedPlanes.get(intersectedPlanes.size()-1);
			driveModel = billboard.owner.getModel();
		}

		return driveModel;
	}

	@Override
	protected void gameDidStop()
	{
		// The tutorial is forced to end before the parent stops the game.
		if(TutorialParser.instance().isUserInTutorial())
			TutorialParser.instance().forceToEnd();
		super.gameDidStop();
	}

	@Override
	public void mainDialogButtonClicked()
	{
		super.mainDialogButtonClicked();
		// After the parent handles the click, the tutorial is told about it, so it can advance on
		// dialog buttons.
		if(TutorialParser.instance().isUserInTutorial())
			TutorialParser.instance().messageDialogViewButtonClicked();
	}
}
