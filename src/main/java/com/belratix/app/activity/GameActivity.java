/*
 * Customizes the main game screen with a market tab, header counters for coins, favor and rating,
 * rules for selling and storing board items, and navigation to stores, production and offers. The
 * constructor registers the instance with CallCenter, and onCreate makes it DialogManager's
 * buy-item delegate. initializeContentView inflates the market layout and looks up the views that
 * most later methods use without null checks, so they need it to have run first. setMarketTabMode
 * and hideMarketTabMode work as a pair. The first shows the header and tabs and adds a named
 * game-loop timer that updates the tab's info view. The second hides them, clears placement flags,
 * refreshes door and path-finding data and removes that timer by the same name.
 */
package com.belratix.app.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.RestaurantSelectionManager;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.DialogManagerDelegateBase;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.WallFeature;
import com.belratix.dolphin.model.WallFeatureManager;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.ConfirmSellDialogView;
import com.belratix.dolphin.view.CounterActionsView;
import com.belratix.dolphin.view.FactoryActionsView;
import com.belratix.dolphin.view.FactoryExpirationView;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.MarketTabView;

public class GameActivity extends GameActivityBase
    implements DialogManager.DialogBuyItemDelegate {
  /**
   * Public and never assigned here; setUpArrowHidden tolerates it being null.
   */
  public ImageView tutorialRatingArrow;

  protected Button ratingButton;
  protected Button coinsAddButton;
  protected Button favorAddButton;
  protected TextView visitorRatingLabel;
  protected ImageView avatarImageView;
  protected ImageView gemSaleOverlayView;

  public GameActivity() {
    super();
    CallCenter.registerGameActivity(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // buyItemDirect below is the callback for this delegate and forwards to marketTabView.
    DialogManager.instance().buyItemDelegate = this;
  }

  @Override
  protected void initializeContentView() {
    super.initializeContentView();

    ratingButton = (Button) contentView.findViewById(R.id.rating_button);
    avatarImageView = (ImageView) contentView.findViewById(R.id.avatar_image_view);
    visitorRatingLabel = (TextView) contentView.findViewById(R.id.visitor_rating_label);

    LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
    // Inflated with no parent and not attached. The views below are looked up inside this detached
    // market layout, not in contentView.
    marketView = (ViewGroup) inflater.inflate(R.layout.game_activity_market, null, false);
    marketTabView = (MarketTabView) marketView.findViewById(R.id.market_tab_view);
    marketHeaderView = marketView.findViewById(R.id.market_header_view);
    favorAddButton = (Button) marketView.findViewById(R.id.favor_add_button);
    favorAddButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { goToFPStore(); }
    });

    coinsAddButton = (Button) marketView.findViewById(R.id.coins_add_button);
    coinsAddButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { goToCashStore(); }
    });

    gemSaleOverlayView = (ImageView) marketView.findViewById(R.id.gem_sale_overlay);
    // The sale overlay is shown only when products are on sale and the user is out of the
    // tutorial. Otherwise it is INVISIBLE, which still keeps its layout space.
    if (StoreManager.instance().hasProductsOnSale()) {
      if (!TutorialParser.instance().isUserInTutorial()) {
        gemSaleOverlayView.setVisibility(View.VISIBLE);
      } else {
        gemSaleOverlayView.setVisibility(View.INVISIBLE);
      }
    } else {
      gemSaleOverlayView.setVisibility(View.INVISIBLE);
    }
    // Header and tabs start hidden and un-minimized. setMarketTabMode and showAllMarketTabs reveal
    // them later.
    marketHeaderView.setVisibility(View.INVISIBLE);
    marketTabView.setVisibility(View.INVISIBLE);
    marketTabMinimized = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Guarded so the market tab is refreshed only after initialization has run.
    if (isInitialized()) {
      refreshMarketTabView();
    }
  }

   @Override
   public void showToolMenu() {
     //NOOP
   }

   @Override
   public void hideToolMenu() {
   }

  @Override
  protected void setUpDelegate() {
    SelectionHelper.instance().managerDelegate = RestaurantSelectionManager.instance();
    DialogManager.instance().setDelegate(DialogManagerDelegateBase.instance());
  }

  public void setUpArrowHidden(boolean arrowHidden) {
    // Visibility is set only when it differs from the current state. A null arrow is ignored.
    int arrowVisibility = arrowHidden ? View.INVISIBLE : View.VISIBLE;

    if (tutorialRatingArrow != null) {
      if (tutorialRatingArrow.getVisibility() != arrowVisibility) {
        tutorialRatingArrow.setVisibility(arrowVisibility);
      }
    }
  }

  /**
   * Holds the last clamped value computed by getRating.
   */
  protected int _rating;

  public void refreshHeader() {
    // update coins/favor
    UserInfo userInfo = (GameContext.instance()).userInfo;
    // Counters are rewritten only while the header is visible. A hidden header keeps stale text
    // until setMarketTabMode sets both amounts again.
    if (marketHeaderView.getVisibility() == View.VISIBLE){
      favorAddButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
      coinsAddButton.setText(StringUtil.stringWithAmount(userInfo.cash));
    }

    refreshRating();
    super.refreshHeader();
  }

  public void coinsAnimation() {
    super.coinsAnimation();
    // After the base animation, the coins button shows oldCashValue, which comes from the base
    // class.
    coinsAddButton.setText(StringUtil.stringWithAmount(oldCashValue));
  }

  public void refreshRating() {
    ratingButton.setText(String.format("%d", getRating()));
  }

  /**
   * Clamps happiness into [baseRating, maxRating] and caches the result in _rating. With base 1
   * and max 5, happiness 0 gives 1, 7 gives 5, and 3 stays 3. If baseRating exceeded maxRating,
   * the first branch would win and return baseRating.
   */
  public int getRating() {
    GameContext gameContext = GameContext.instance();

    _rating = gameContext.userInfo.happiness;
    if (_rating < gameContext.appConstants.baseRating) {
      _rating = gameContext.appConstants.baseRating;
    } else if (_rating > gameContext.appConstants.maxRating) {
      _rating = gameContext.appConstants.maxRating;
    }
    return _rating;
  }

  public void showContractMarket() {
    // Does nothing unless the tutorial allows category 10. During the tutorial, the tutorial is
    // notified before ProductionActivity starts with the slide-up animation and sound.
    if (TutorialParser.instance().categoryAllowed(10)) {
      if (TutorialParser.instance().isUserInTutorial()) {
        TutorialParser.instance().marketOpenedFromPlow();
      }

      Intent intent = CallCenter.getActivityIntent(this, "ProductionActivity");
      startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
    }
  }

    public void setMarketMode() {
        // Mode 6 is set before the base market mode runs. setPlantMode uses the same mode but
        // skips the base call.
        setMode(6);
        super.setMarketMode();
    }

  /**
   * Converts a dp margin to pixels with rounding. At density 2.0, 120dp gives 240.5, which rounds
   * to 240; in market tab mode, 140dp gives 280.
   */
  protected void updateSaleTag() {
    final float density = getResources().getDisplayMetrics().density;
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)favorSaleImageView.getLayoutParams();
    float dp = 120;
    if (marketTabMode) {
      dp = 140;
    }
    lp.leftMargin = (int)(dp * density + 0.5f);
    favorSaleImageView.setLayoutParams(lp);
  }

  public void setMarketTabMode() {
    super.setMarketTabMode();

    float tileSize = (Board.currentBoard().width + Board.currentBoard().height) / 120 / 3.85f;
    UserInfo userInfo = (GameContext.instance()).userInfo;
    marketHeaderView.setVisibility(View.VISIBLE);
    coinsAddButton.setText(StringUtil.stringWithAmount(userInfo.cash));
    favorAddButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
    // Both add-currency buttons are hidden during the tutorial. goToFPStore and goToCashStore also
    // refuse to act then.
    int visibity = TutorialParser.instance().isUserInTutorial() ? View.INVISIBLE : View.VISIBLE;
    coinsAddButton.setVisibility(visibity);
    favorAddButton.setVisibility(visibity);

    final GameController gameController = GameController.instance();
    String timerSelectorName = "MarketTabView.updateInfoView()";
    // The timer is added only if none with this name is registered, so repeated calls don't stack
    // copies. The name must match the one removed in hideMarketTabMode.
    if (!gameController.isInGameLoopTimedSelector(timerSelectorName)) {
      GameLoopTimerSelector gameLoopTimerSelector = GameLoopTimerSelector.timerSelector(
                timerSelectorName,
                new Runnable() {
                  public void run() {
                    marketTabView.updateInfoView();
                  }
                }, 0, 0.25, true);
      gameController.addGameLoopTimerSelector(gameLoopTimerSelector);
    }

    gameController.resetAvatars();
    // showAllMarketTabs switches to mode 10, clears attached cells and placement flags, and makes
    // the tab visible before the refresh and the tutorial notice.
    showAllMarketTabs();
    marketTabView.refresh();
    TutorialParser.instance().marketOpenedFromPlow();
  }

  public void refreshMarketTabMode() {
    super.refreshMarketTabMode();
  }

  public void hideMarketTabMode() {
    marketHeaderView.setVisibility(View.INVISIBLE);

      hideAllMarketTabs();
      // Placement flags are cleared before the door and path-finding data are rebuilt, so the
      // rebuild sees the board after the market session.
      setPlacingGroundTile(false);
      setPlacingWallItems(false);
      WallFeature wallFeature = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
      wallFeature.refreshDoorsInfo();

      Board.currentBoard().refreshPathFindingInfo();

      // Same timer name string as in setMarketTabMode.
      GameController.instance().removeGameLoopTimerSelector("MarketTabView.updateInfoView()");
      super.hideMarketTabMode();
  }

  public boolean marketTabVisible() {
    return (marketTabView.getVisibility() == View.VISIBLE);
  }

  public void rotateChair(Cell cell) {
    // Asks BoardManager for the item id that lines the chair up with its table. The cell is moved
    // only when that id differs and canMoveCell allows it.
    int itemId = BoardManager.instance().alignChairWithTable(cell.getPoint(), cell.itemId);

    if (itemId != cell.itemId) {
      if (BoardManager.instance().canMoveCell(cell, cell.getPoint(), itemId)) {
        BoardManager.instance().moveCell(cell, cell.getPoint(), itemId);
      }
    }
  }

  public void sellCell(Cell cell) {
    // the last host table and the last door can't be sold

    WallFeature wallFeature = (WallFeature) GameContext.instance().board.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
    // Refuses to sell the only remaining host table or door. The door check needs a WallFeature;
    // if there is none, doors fall through to the confirmation dialog.
    if (cell.getItem().isHostTable() &&
        GameContext.instance().board.hostTableCount()==1) {
      MessageDialogView messageDialog = MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_host_table_cannot_be_sold), "",0, "");
      messageDialog.show();

    } else if (cell.getItem().isDoor() && wallFeature != null && wallFeature.doorCount() == 1) {
      MessageDialogView messageDialog = MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_door_cannot_be_sold), "",0, "");
      messageDialog.show();
    } else {
      ConfirmSellDialogView confirmSell = new ConfirmSellDialogView(this, cell);
      confirmSell.show();
    }
  }

  public void confirmedSellCell(Cell cell) {
    super.confirmedSellCell(cell);
    // Base selling runs first; clearing the cursor afterwards applies only to wall decorations.
    if(cell.getItem().isWallDecoration()){ //had to deselect cursor cell for wall items after sell
      Cursor.instance().setAttachedCell(null);
    }
  }

  /**
   * Wall decorations are stored here directly, and other items go to the base storeCell. Both
   * paths refuse the last door or last host table. The early returns also skip the final
   * updateItemViews call.
   */
  public void storeCell(Cell cell) {
    WallFeature wallFeature = (WallFeature) GameContext.instance().board.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);

    if (cell.getItem().isWallDecoration()) {
      if (cell.getItem().isDoor() && wallFeature != null && wallFeature.doorCount() == 1) {
        MessageDialogView messageDialog = MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_door_cannot_be_stored), "",0, "");
        messageDialog.show();
        return;
      }
      GroundAndWallDriveStar driveStar = (GroundAndWallDriveStar)cell.associatedView();
      int itemRotation = driveStar.getItemOrientation();
      int wallType = BoardManager.instance().wallTypeForItemRotation(itemRotation);
      // The wall type comes from the item's rotation. Type 1 indexes the wall by x, and any other
      // type by z, each divided by 120 with integer division. For example, x = 360 gives 3.
      if (wallType == 1) {
        WallFeatureManager.instance().storeWallDecorationAtX(cell.x / 120, 1);
      } else {
        WallFeatureManager.instance().storeWallDecorationAtX(cell.z / 120, 2);
      }
      // Detaches the item from every selection holder: cursor, modify view, suggestion and the
      // controller's selected cell.
      Cursor.instance().setAttachedCell(null);
      ItemModifyView.instance().hide();
      ConfirmModel.instance().removeSuggestion();

      GameController.instance().setSelectedCell(null);
      AppBase.instance().playSound("delete_item");
    } else {

      if (cell.getItem().isHostTable() && GameContext.instance().board.hostTableCount() == 1) {// trying to store last host table
        MessageDialogView messageDialog = MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_host_table_cannot_be_stored), "",0, "");
        messageDialog.show();
        return;
      } else  {
        super.storeCell(cell);
      }
    }
    marketTabView.updateItemViews();
  }

  public void showMarketFromPlowed() {
    final GameController gc = GameController.instance();
    // Expects a selected cell; a null selectedCell would fail on getItem.
    Cell cell = gc.selectedCell;
    Item item = cell.getItem();
    if (item != null && item.isFactory()) {
      // Only factory items proceed. The cell is handed to ProductionActivity through CallCenter
      // under "factoryCell" before the activity is started.
      CallCenter.set("ProductionActivity", "factoryCell", cell);
      showContractMarket();
    }
  }

  public void gotoMyFarm(View button) {
    // Avatars are reset before the base navigation, and the simulation state is checked after it.
    // The button argument is not passed on.
    GameController.instance().resetAvatars();
    super.gotoMyFarm(null);
    GameController.instance().checkSimulationState();
  }

  public void goToFPStore() {
    // Both store entry points require level 3 or higher and no active tutorial. The cash store
    // also needs a cashStoreCategory above zero.
    if ((GameContext.instance().userInfo.getLevel() >= 3) && (!TutorialParser.instance().isUserInTutorial())) {
      MarketActivity.goToFPStore(null);
    }
  }

  public void goToCashStore() {
    if ((GameContext.instance().userInfo.getLevel() >= 3) && (!TutorialParser.instance().isUserInTutorial())) {
      if (GameContext.instance().appConstants.cashStoreCategory > 0) {
        CashStoreView view = new CashStoreView(this);
        view.refresh();
        ViewUtil.showOverlay(view);
      }
    }
  }
  @Override
  public void showCategory(View view) {
    // Any category tap opens the market tab, whatever view was tapped.
    setMarketTabMode();
  }

  public void setPlantMode() {
    setMode(6);
  }

  public void showContractActions(Cell cell) {
    if (!TutorialParser.instance().isUserInTutorial()) {
      // Counters open their actions view once built. A built stove that is in progress (0 <
      // percent < 1), or dead when BAKERY_STORY() is true, opens FactoryActionsView. A stove that
      // is dead otherwise opens the expiration view. A stove at exactly 0 or 1 that is not dead
      // opens nothing.
      if ((cell.isUnderConstruction() == false) && (cell.getItem().isCounter())) {
        CounterActionsView cav = new CounterActionsView(this, cell);
        ViewUtil.showOverlay(cav);
      }
      if ((cell.isUnderConstruction() == false) && (cell.getItem().isStove())) {
        if ( (cell.percentCompleted() > 0 && cell.percentCompleted() < 1) ||
            (cell.isDead() && AppBase.BAKERY_STORY())) {
          FactoryActionsView fav = new FactoryActionsView(this, cell);
          ViewUtil.showOverlay(fav);
        } else if (cell.isDead()) {
          FactoryExpirationView fev = new FactoryExpirationView(this, cell);
          ViewUtil.showOverlay(fev);
        }
      }
    }
  }
  public void marketViewDidClose() {
    // Only in mode 6 does closing the market replay the touch and reopen the market menu.
    if (mode == 6) {
      SelectionHelper.instance().marketReplayTouch();

      showMarketMenu();
    }
  }

  public void handleExitMarketMode(int newBoardMode) {
    //NOOP
  }

  public void hideMarketItemButton() {
    super.hideMarketItemButton();
  }

    @Override
    public void showMarketMenu() {
        super.showMarketMenu();
    }

    public void showFriendMenu() {
        // Fills the visitor avatar and rating from foreignProfileInfo before the base menu shows.
        ProfileInfo profileInfo = GameContext.instance().foreignProfileInfo;
        S8Bitmap.setBackgroundResource(avatarImageView, ImageUtilExtensions.avatarThumbnailImageWithAvatar(profileInfo.avatar));
        visitorRatingLabel.setText(String.format("%d", profileInfo.rating));

        super.showFriendMenu();
    }

    public float getMessageWidth() {
        return 200;
    }

    public float getMessageHeight() {
        return 60;
    }


  /**
   * Set true by minimizeMarketTabs and false by showAllMarketTabs and initializeContentView.
   * dispatchKeyEvent reads it to decide key routing.
   */
  protected boolean marketTabMinimized;
  public MarketTabView marketTabView;
  protected View marketHeaderView;

  public void showAllMarketTabs() {
    setMode(10);
    Cursor.instance().setAttachedCell(null);
    ConfirmModel.instance().setAttachedCell(null);
    ItemModifyView.instance().hide();
    setPlacingWallItems(false);
    setPlacingGroundTile(false);

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)marketTabView.getLayoutParams();
    // Resets the bottom margin that minimizeMarketTabs makes negative.
    params.bottomMargin = 0;
    marketTabView.setLayoutParams(params);
    marketTabView.setVisibility(View.VISIBLE);
    marketTabMinimized = false;
    marketTabView.refresh();
  }


  public void minimizeMarketTabs() {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)marketTabView.getLayoutParams();
    // Slides the tab down by 90dp but leaves it visible. At density 1.5, that is 135px, so
    // bottomMargin becomes -135.
    int barHeight = (int) (90.0f * getResources().getDisplayMetrics().density);
    params.bottomMargin = -barHeight;
    marketTabView.setLayoutParams(params);
    marketTabMinimized = true;
  }

  public void hideAllMarketTabs() {
    marketTabView.setVisibility(View.INVISIBLE);
    marketTabView.hideTutorialArrow();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Keys reach the market tab first only when the screen is initialized, in tab mode and not
    // minimized. Unconsumed keys fall through to the base handler.
    if (initialized && isMarketTabMode() && !marketTabMinimized) {
      if (marketTabView.dispatchKeyEvent(event)) {
        return true;
      }
    }

    return super.dispatchKeyEvent(event);
  }

  @Override
  public Size cashRewardSize() {
    // Cash, experience and karma rewards all use the same 0.75 by 0.75 size.
    return new Size(0.75f, 0.75f);
  }

  @Override
  public Size expRewardSize() {
    return new Size(0.75f, 0.75f);
  }

  @Override
  public Size karmaRewardSize() {
    return new Size(0.75f, 0.75f);
  }

  public void refreshMarketTabView() {
    marketTabView.refresh();
  }

  @Override
  protected String defaultClosePageNameForGiftingPage() {
    return "ProfileActivity";
  }


  @Override
  public void buyItemDirect(int itemId) {
    marketTabView.buyItemDirect(itemId);
  }
  public void showOfferWall(String offerType) {
    // The processing indicator turns on before the request, and the callback turns it off whatever
    // the result. A false "success" shows a failure dialog; otherwise the app jumps to
    // OfferActivity.
    ViewUtil.setProcessing(true);
    StormApi.instance().getOffersWithDelegate(new StormApiRequestDelegate() {
      public void apiCalledWithResult(final StormHashMap result) {
        showOfferWallCallBack(result);
      }
    },offerType);
  }
  public void showOfferWallCallBack(StormHashMap result) {
    ViewUtil.setProcessing(false);
    if (!result.getBoolean("success")) {
      MessageDialogView alert = MessageDialogView.getViewWithFailureMessage(getContext(),"There are no current offers.  Please check back later!");
      alert.show();
    } else {
      AppBase.jumpToPage("OfferActivity", 0, 0, 0);
    }
  }
}
