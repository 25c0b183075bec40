/*
 * Runs a paged market screen. It filters the game's item catalog down to one category and
 * subcategory, sorts the result, and serves it to a paged scroll view, acting as that view's
 * adapter and choosing a view class for each item. Refresh runs on resume and after a successful
 * server purchase, and each time it rebuilds the item list, the subcategory buttons, the title
 * image and the tutorial overlay from shared singletons. Server purchases go through static buy
 * methods that all report to one response handler; items with no width are instead applied locally
 * as a change event, with the balances updated at once. The page, category and subcategory fields
 * are shared state: refresh reads them and onPause resets them.
 */
package com.belratix.dolphin.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.S8PageControl;
import com.belratix.base.view.S8ScrollView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.BuyGemsView;
import com.belratix.dolphin.view.CrateItemView;
import com.belratix.dolphin.view.ItemSelectedProtocol;
import com.belratix.dolphin.view.ItemUnlockedProtocol;
import com.belratix.dolphin.view.MarketItemView;
import com.belratix.dolphin.view.MarketItemViewAnimated;
import com.belratix.dolphin.view.MarketLockedItemView;
import com.belratix.dolphin.view.MarketMasteryItemView;
import com.belratix.dolphin.view.MarketOfferItemView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own scroll view adapter and page listener. Subclasses adjust the grid through the
 * overridable size, padding and per-page methods, and can supply a different default item view.
 */
public class MarketActivityBase extends S8Activity implements S8ScrollView.Adapter, S8ScrollView.PageChangeListener, Refreshable, ItemSelectedProtocol, ItemUnlockedProtocol
{
    /**
     * Set by changePage whenever a page arrow is used.
     */
    boolean pageControlUsed;
    protected ImageButton backButton;
    /**
     * Holds only buttons 1 to 4, not the All button. setupCategories assigns subcategories to them
     * in array order.
     */
    protected S8ImageButton[] subcategoryButtons;
    protected TextView tutorialLabel;
    protected View tutorialOverlay;
    protected View tutorialView;
    /**
     * Equals the array length, so at most this many subcategories get a button.
     */
    protected int numberOfSubcategoryButtons;

    protected View limitExceededOverlay;
    protected ImageView leftScrollArrow;
    protected ImageView rightScrollArrow;
    protected TextView pageLabel;
    protected TextView limitExceededLabel;
    protected Button cashButton;
    protected Button cashLabel;
    protected Button favorCashLabel;
    protected View gemSaleOverlay;

    protected S8ScrollView scrollView;
    protected S8PageControl pageControl;
    protected S8ImageButton subcategoryAllButton;
    protected S8ImageButton subcategory1Button;
    protected S8ImageButton subcategory2Button;
    protected S8ImageButton subcategory3Button;

    protected S8ImageButton subcategory4Button;
    protected S8ImageView titleImageView;

    protected BuyGemsView buyGemsView;

    /**
     * The page passed to the scroll view on the next setAdapter. It is reset to 0 on pause, after
     * a successful purchase and on a subcategory change.
     */
    public int currentPage = 0;
    public String currentSection;
    public int currentCategory = 0;
    /**
     * Starts at -1. refresh clamps any negative value to 0, and 0 means every subcategory in
     * populateCurrentItemList.
     */
    public int currentSubcategory = -1;
    public boolean fromActionMenu = false;
    public ImageView tutorialArrow;

    protected ArrayList<Object> currentItemViewList;
    /**
     * goBack resolves this name through CallCenter, while forceClose hands onClosePageName to
     * AppBase.jumpToPage together with its animations.
     */
    public String onBackPageName = "CategoryActivity";
    public int onBackEnterAnimation = R.anim.flip_show;
    public int onBackExitAnimation = R.anim.flip_hide;
    public String onClosePageName = "GameActivity";
    public int onCloseEnterAnimation = R.anim.slide_up;
    public int onCloseExitAnimation = R.anim.slide_down;

    /**
     * A one-shot flag that refreshForCategoryHelper consumes and then clears.
     */
    public boolean requestScrollToCashItems;

    /**
     * The page opened by goToPageForItemId, with -1 meaning none. A human page change to any other
     * page hides the tutorial arrow.
     */
    private int entryPage = -1;
    /**
     * Becomes true only at the end of onCreate, so refresh calls made before the views are looked
     * up do nothing.
     */
    protected boolean viewIsReady;
    protected ImageView tutorialSlot1Unlocked;
    protected ImageView tutorialSlot3Unlocked;
    protected ImageView tutorialSlotContractUnlocked;
    protected View tutorialTopLevelView;
    /**
     * The adapter data. Positions requested by the scroll view index into this list, which is
     * cleared and refilled by refreshForCategoryHelper and goToPageForItemId.
     */
    protected List<Object> currentItemList = new ArrayList<Object>();

    /**
     * A fixed cell size reported to the scroll view. Subclasses override these getters to change
     * the grid.
     */
    public float getItemWidth()
    {
        return 150;
    }

    public float getItemHeight()
    {
        return 170;
    }

    public float getHorizontalSpacing()
    {
        return 0;
    }

    public float getVerticalSpacing()
    {
        return 0;
    }

    public float getContentPaddingLeft()
    {
        return 0;
    }

    /**
     * The only non-zero padding in the base layout.
     */
    public float getContentPaddingRight()
    {
        return 20;
    }

    public float getContentPaddingTop()
    {
        return 0;
    }

    public float getContentPaddingBottom()
    {
        return 0;
    }

    public int getNumberOfItems()
    {
        return currentItemList.size();
    }

    /**
     * Delegates to the page control. The scroll view sets that count through
     * onNumberOfPageChanged, so this returns the last count it reported.
     */
    public int getNumberOfPages()
    {
        return pageControl.getNumberOfPages();
    }

    /**
     * Looks the item up by adapter position, so the position must be within currentItemList.
     */
    public Class<? extends View> getItemViewClass(int position)
    {
        Object itemObj = currentItemList.get(position);
        return getItemViewClass(itemObj);
    }

    /**
     * Takes the first rule that matches, in this order: category 98 gives the offer view; an item
     * above the user's level that is not unlocked gives the locked view; rewardType 5 gives the
     * crate view; mastery gives the mastery view once the user reaches the app's mastery level;
     * non-empty animation timings give the animated view; anything else gets the default view.
     * Example: a level 4 user and a locked item with minLevel 6 and rewardType 5 get the locked
     * view, because the lock test runs before the crate test.
     */
    public Class<? extends View> getItemViewClass(Object itemObj)
    {
        Item item = (Item)itemObj;
        UserInfo userInfo = GameContext.instance().userInfo;

        return item.category == 98 ? MarketOfferItemView.class :
            (item.minLevel > userInfo.getLevel() && !item.isUnlocked() ? MarketLockedItemView.class :
                (item.rewardType == 5 ? CrateItemView.class :
                    (userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForItemMastery && item.hasItemMastery() ? MarketMasteryItemView.class :
                        (item.animationTimings != null && ((ArrayList) item.animationTimings).size() > 0) ? MarketItemViewAnimated.class : getDefaultItemViewClass())));
    }

    /**
     * Views that do not implement Setupable are left exactly as the scroll view created them.
     */
    public void setupView(int position, View view)
    {
        if (view instanceof Setupable)
             ((Setupable) view).setup(currentItemList.get(position));
    }

    public void onNumberOfPageChanged(int newNumberOfPages)
    {
        pageControl.setNumberOfPages(newNumberOfPages);
    }

    public void onCurrentPageChanged(int newCurrentPage)
    {
        onCurrentPageChanged(newCurrentPage, false);
    }

    /**
     * Keeps the page control, the label and both arrows in step with the page. Example: with 3
     * pages and page 2, the label reads "Page 3 / 3" and the right arrow is hidden. With a single
     * page, page 0 is both first and last, so both arrows hide. The tutorial arrow is hidden only
     * when a human lands on a page other than entryPage.
     */
    public void onCurrentPageChanged(int newCurrentPage, boolean human)
    {
        currentPage = newCurrentPage;
        pageControl.setCurrentPage(newCurrentPage);

        if (pageLabel != null)
        {
            pageLabel.setText(("Page " + (currentPage + 1)) + " / " + pageControl.getNumberOfPages());
        }

        if (leftScrollArrow != null)
        {
            if (pageControl.getCurrentPage() == 0)
                leftScrollArrow.setVisibility(View.INVISIBLE);
            else
                leftScrollArrow.setVisibility(View.VISIBLE);
        }

        if (rightScrollArrow != null)
        {
            if (pageControl.getCurrentPage() == pageControl.getNumberOfPages() - 1)
                rightScrollArrow.setVisibility(View.INVISIBLE);
            else
                rightScrollArrow.setVisibility(View.VISIBLE);
        }

        if (newCurrentPage != entryPage && human)
        {
            hideTutorialArrow();
        }
    }

    public int getLayout()
    {
        return R.layout.market_activity;
    }

    /**
     * Looks up every view by id. Any view missing from the layout stays null, and the null checks
     * that follow let a layout leave out those views.
     */
    public void onCreate()
    {
        super.onCreate();

        setContentView(getLayout());

        titleImageView = (S8ImageView)findViewById(R.id.title_image_view);
        scrollView = (S8ScrollView)findViewById(R.id.items_scrollview);
        if (scrollView != null)
        {
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setPageChangeListener(this);
        }

        leftScrollArrow = (ImageView)findViewById(R.id.left_scroll_button);
        if (leftScrollArrow != null)
        {
            // Both arrows stay hidden until the first onCurrentPageChanged sets their visibility.
            leftScrollArrow.setVisibility(View.INVISIBLE);
        }
        rightScrollArrow = (ImageView)findViewById(R.id.right_scroll_button);
        if (rightScrollArrow != null)
        {
            rightScrollArrow.setVisibility(View.INVISIBLE);
        }
        pageControl = (S8PageControl)findViewById(R.id.items_pagecontrol);
        pageLabel = (TextView)findViewById(ResourceHelper.getId("page_label"));
        cashLabel = (Button)findViewById(R.id.cash_button);
        favorCashLabel = (Button)findViewById(R.id.favor_cash_button);

        if (favorCashLabel != null)
        {
            favorCashLabel.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    goToFPStore(view);
                }
            });
        }

        gemSaleOverlay = findViewById(R.id.gem_sale_overlay);
        if (gemSaleOverlay != null)
        {
            // Shows the sale overlay only while the store reports products on sale. refresh
            // repeats this test.
            gemSaleOverlay.setVisibility(StoreManager.instance().hasProductsOnSale() ? View.VISIBLE : View.INVISIBLE);
        }
        subcategoryAllButton = (S8ImageButton)findViewById(R.id.subcategory_all_button);
        subcategory1Button = (S8ImageButton)findViewById(R.id.subcategory_1_button);
        subcategory2Button = (S8ImageButton)findViewById(R.id.subcategory_2_button);
        subcategory3Button = (S8ImageButton)findViewById(R.id.subcategory_3_button);
        subcategory4Button = (S8ImageButton)findViewById(R.id.subcategory_4_button);
        // The All button is not in this array, so setupCategories never gives it a subcategory
        // tag.
        subcategoryButtons = new S8ImageButton[]
                                               {
            subcategory1Button,
            subcategory2Button,
            subcategory3Button,
            subcategory4Button
                                               };
        numberOfSubcategoryButtons = subcategoryButtons.length;

        limitExceededOverlay = findViewById(R.id.limit_exceeded_overlay);

        tutorialOverlay = findViewById(R.id.tutorial_overlay);
        tutorialView = findViewById(R.id.tutorial_view);
        tutorialLabel = (TextView)findViewById(R.id.tutorial_overlay_label);
        tutorialArrow = (ImageView)findViewById(R.id.tutorial_market_arrow);
        // Keeps the tutorial arrow hidden until refresh or goToPageForItemId shows it.
        hideTutorialArrow();

        backButton = (ImageButton)findViewById(R.id.back_button);

        // Set last, so refresh can only take effect once every lookup above has run.
        viewIsReady = true;
    }

    protected void onPostResume()
    {
        super.onPostResume();
        // Rebuilds the screen each time it returns to the foreground, which picks up purchases and
        // balance changes made elsewhere.
        refresh();
    }

    protected void onPause()
    {
        hideTutorialArrow();
        // The next resume then opens at the first page with all subcategories, unless these fields
        // are set again in between.
        resetPageAndSubCategory();
        super.onPause();
    }

    protected void resetPageAndSubCategory()
    {
        currentSubcategory = 0;
        currentPage = 0;
    }

    protected void onDestroy()
    {
        if (scrollView != null)
        {
            // The adapter is detached before the reference is dropped, so the scroll view stops
            // calling back into this activity.
            scrollView.setAdapter(null, 0, 0);
            scrollView = null;
        }

        super.onDestroy();
    }

    public void onBackPressed()
    {
        // goBack runs only when ViewUtil reports that it did not handle the press itself.
        if (!ViewUtil.handleBackPressed())
        {
            goBack(null);
        }
    }

    public void hideBackButton()
    {
        if (backButton != null)
            backButton.setVisibility(View.INVISIBLE);
    }

    public void showBackButton()
    {
        if (backButton != null)
            backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only sets the fields. The change shows on the next refresh or refreshForCategory.
     */
    public void setToCropCategory()
    {
        currentCategory = 1;
        currentSubcategory = 0;
    }

    protected Class<? extends View> getDefaultItemViewClass()
    {
        return MarketItemView.class;
    }

    /**
     * Hides the tutorial slot images, updates the balances, applies the tutorial state, clamps the
     * subcategory and then rebuilds the list. There are three tutorial cases. Single-item mode,
     * when not limited to the category, shows the overlay and arrow and locks scrolling. Not being
     * in the tutorial hides everything and unlocks scrolling. Being in the tutorial without
     * single-item mode leaves the overlay and scrolling as they were.
     */
    public void refresh()
    {
        if (viewIsReady)
        {
            if (tutorialSlot1Unlocked != null)
            {
                tutorialSlot1Unlocked.setVisibility(View.INVISIBLE);
            }
            if (tutorialSlot3Unlocked != null)
            {
                tutorialSlot3Unlocked.setVisibility(View.INVISIBLE);
            }
            if (tutorialSlotContractUnlocked != null)
            {
                tutorialSlotContractUnlocked.setVisibility(View.INVISIBLE);
            }
            if (tutorialTopLevelView != null)
            {
                tutorialTopLevelView.setVisibility(View.INVISIBLE);
            }

            refreshCashAndFpLabel(null);

            TutorialParser tp = TutorialParser.instance();
            if (tp.isMarketInSingleItemMode() && !tp.onlyCategory())
            {
                if (tutorialArrow != null)
                {
                    tutorialArrow.setVisibility(View.VISIBLE);
                    TutorialParser.flashArrow(tutorialArrow, 11.0F);
                }

                if (tutorialOverlay != null)
                {
                    tutorialOverlay.setVisibility(View.VISIBLE);
                }

                if(scrollView != null) {
                    scrollView.scrollingEnabled = false;
                }

                if (tutorialSlot1Unlocked != null)
                {
                    tutorialSlot1Unlocked.setVisibility(View.VISIBLE);
                }
                if (tutorialTopLevelView != null)
                {
                    tutorialTopLevelView.setVisibility(View.VISIBLE);
                }
                // Passing false keeps the arrow at its current margin. Only goToPageForItemId
                // moves it.
                showTutorialArrow(false, 0);
                if (tutorialLabel != null)
                {
                    String marketLabel = tp.currentMarketLabel();
                    tutorialLabel.setText(marketLabel);
                }
            }
            else if (!tp.isUserInTutorial())
            {
                hideTutorialArrow();
                if (tutorialView != null)
                {
                    tutorialView.setVisibility(View.INVISIBLE);
                }
                if (tutorialOverlay != null)
                {
                    tutorialOverlay.setVisibility(View.INVISIBLE);
                }
                if(scrollView != null) {
                    scrollView.scrollingEnabled = true;
                }
                if (tutorialTopLevelView != null)
                {
                    tutorialTopLevelView.setVisibility(View.INVISIBLE);
                }
            }

            // Turns the initial -1 into 0, which means all subcategories.
            if (currentSubcategory < 0)
            {
                currentSubcategory = 0;
            }

            // Because the subcategory equals currentSubcategory, refreshForCategoryHelper picks no
            // slide transition.
            refreshForCategory(currentCategory, currentSubcategory);

            if (gemSaleOverlay != null)
                gemSaleOverlay.setVisibility(StoreManager.instance().hasProductsOnSale() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The view argument is ignored, so this can serve as a click handler. If there is no user
     * info, both labels keep their old text.
     */
    public void refreshCashAndFpLabel(View view)
    {
        GameContext gameContext = GameContext.instance();
        UserInfo userInfo = gameContext.userInfo;
        if (userInfo != null)
        {
            if (cashLabel != null)
            {
                cashLabel.setText(StringUtil.stringWithAmount(userInfo.cash));
            }

            if (favorCashLabel != null)
            {
                favorCashLabel.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
            }
        }
    }

    void fadeInArrow()
    {
    }

    void fadeOutArrow()
    {
    }

    void playTapSound()
    {
        AppBase app = AppBase.instance();
        app.playTapSound();
    }

    /**
     * Flag bit 4 hides an item outright. For rewardType 1, the item shows only when rewardValue is
     * above the board width, or equal to it with rewardValue2 above the height. Example: on a
     * 10x10 board, 10/12 shows while 10/10 and 9/20 do not. rewardType 2 shows once the user's
     * level reaches minLevel. Any other item shows only if it has no group or is its group's own
     * id, and the board manager does not report the maximum count for it.
     */
    public static boolean staticIsItemVisible(Item item)
    {
        if ((item.flags & 4) == 0)
        {
            UserInfo userInfo = GameContext.instance().userInfo;
            if (item.rewardType == 1)
            {
                Board board = Board.currentBoard();
                if (item.rewardValue > board.width || (item.rewardValue == board.width && item.rewardValue2 > board.height))
                    return true;
            }
            else if (item.rewardType == 2)
            {
                if (userInfo.getLevel() >= item.minLevel)
                    return true;
            }
            else
            {
                if (item.group == 0 || item.id == item.group)
                {
                    if (!BoardManager.instance().hasMaxItems(item))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * This instance hook is the filter populateCurrentItemList calls, so subclasses can override
     * it.
     */
    public boolean isItemVisible(Item item)
    {
        return staticIsItemVisible(item);
    }

    public void refreshForCategory(int category, int subcategory)
    {
        refreshForCategoryHelper(category, subcategory);
    }

    /**
     * Appends without clearing, so callers clear the list first. Category 97 collects featured
     * items whose category equals the subcategory argument, or every featured item when that
     * argument is 0. Other categories need an exact category match plus a matching subcategory, or
     * a subcategory of 0. Example: category 97 with subcategory 3 lists the featured items of
     * category 3.
     */
    public void populateCurrentItemList(int category, int subcategory)
    {
        Collection<Item> items = GameContext.instance().items.values();
        for (Item item : items)
        {
            if ((category == 97 && item.featured && (item.category == subcategory || subcategory == 0)) ||
                (item.category == category && (item.subcategory == subcategory || subcategory == 0)))
            {
                if (isItemVisible(item))
                    currentItemList.add(item);
            }
        }

        // Sorting makes the display order independent of the order in which the catalog collection
        // returns its values.
        ItemBase.sortByDisplayOrder(currentItemList);
    }

    /**
     * The slide direction comes from comparing the new subcategory with the old one, so it must be
     * worked out before currentSubcategory is overwritten. A higher value slides up, a lower value
     * slides down, and an equal value uses no animation.
     */
    public void refreshForCategoryHelper(int category, int subcategory)
    {
        int scrollViewTransition = 0;
        if (subcategory > currentSubcategory)
        {
            scrollViewTransition = R.anim.slide_up;
        }
        else if (subcategory < currentSubcategory)
        {
            scrollViewTransition = R.anim.slide_down_in;
        }

        currentCategory = category;
        currentSubcategory = subcategory;

        CategorySlot category2 = CategorySlot.loadById(category);
        // setTitleImage falls back to a header name built from the category number when it gets no
        // slot.
        setTitleImage(titleImageView, category2);

        currentItemList.clear();

        populateCurrentItemList(category, subcategory);

        // Finds the first rewardType 2 item and opens its page, computed as index / itemsPerRow.
        // Example: with 3 per row, a first cash item at index 7 gives page 2. The flag is then
        // cleared so this happens only once per request.
        if (requestScrollToCashItems)
        {
            int newPage = 0;
            for (int i = 0; i < currentItemList.size(); i++)
            {
                Item item = (Item)currentItemList.get(i);
                if (item.rewardType == 2)
                {
                    newPage = i / itemsPerRow();
                    break;
                }
            }

            currentPage = newPage;
            requestScrollToCashItems = false;
        }

        // Runs after currentSubcategory is updated, so the selected button image matches the new
        // subcategory.
        setupCategories(category);

        // setAdapter makes the scroll view reload from currentItemList and open at currentPage.
        if (scrollView != null)
            scrollView.setAdapter(this, currentPage, scrollViewTransition);
    }

    /**
     * Leaves unused buttons disabled and blank, since setupCategories only fills as many as it
     * needs.
     */
    protected void resetSubcategoryButtons()
    {
        for (S8ImageButton button : subcategoryButtons)
        {
            if (button != null)
            {
                button.setEnabled(false);
                button.setImageDrawable(null);
            }
        }
    }

    /**
     * The base class shows every subcategory. Subclasses override this to filter.
     */
    protected boolean isSubcategoryVisible(int category, int subcategory)
    {
        return true;
    }

    /**
     * Scans slot keys "1" to "12", up to the map's size, for the slot whose id equals the
     * category, then stops. Buttons are filled only if that slot has at least two subcategories:
     * keys "1" to "10" are taken in order until the buttons run out. Each tag is the subcategory
     * id as a string, which categoryButtonPressed reads back. Example: subcategory keys 1, 2 and 4
     * fill buttons 1 to 3, and button 4 stays disabled.
     */
    public void setupCategories(int category)
    {
        resetSubcategoryButtons();

        HashMap<String, CategorySlot> categories = GameContext.instance().categorySlots;

        int iButton = 0;
        for (int iCategory = 1; iCategory < 13; iCategory++)
        {
            if (iCategory <= categories.size())
            {
                CategorySlot slot = categories.get(String.valueOf(iCategory));
                if (slot.id == category)
                {
                    if (slot.subcategories.size() >= 2)
                    {
                        for (int iSubcategory = 1; iButton < numberOfSubcategoryButtons && iSubcategory <= 10; iSubcategory++)
                        {
                            StormHashMap subcategory = (StormHashMap)slot.subcategories.get(String.valueOf(iSubcategory));
                            if (subcategory != null)
                            {
                                int subcategoryId = subcategory.getInt("id");

                                if (isSubcategoryVisible(category, subcategoryId))
                                {
                                    S8ImageButton button = subcategoryButtons[iButton++];
                                    if (button != null)
                                    {
                                        button.setTag(String.valueOf(subcategoryId));
                                        button.setEnabled(true);

                                        // Outside RPG story mode and without the tab switch
                                        // setting, a button always gets its plain image. Otherwise
                                        // the current subcategory gets its selected image when one
                                        // is defined.
                                        if (!AppBase.RPG_STORY() && !ConfigManager.instance().boolValue("MARKET_TAB_SWITCH"))
                                        {
                                            // use inactive image
                                            String imagePath = subcategory.getString("imagePath");
                                            String imageUrl = ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath);
                                            button.setImageUrl(imageUrl);
                                        }
                                        else if (subcategoryId == currentSubcategory && subcategory.get("imagePathSelected") != null)
                                        {
                                            String imagePath = subcategory.getString("imagePathSelected");
                                            String imageUrl = ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath);
                                            button.setImageUrl(imageUrl);
                                        }
                                        else
                                        {
                                            String imagePath = subcategory.getString("imagePath");
                                            String imageUrl = ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath);
                                            button.setImageUrl(imageUrl);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }

        // The All button's image reflects whether subcategory 0 is current, and only when the tab
        // switch setting is on.
        if (ConfigManager.instance().boolValue("MARKET_TAB_SWITCH"))
        {
            String imagePath = null;

            if (currentSubcategory == 0)
            {
                imagePath = "category_all_button_selected.png";
            }
            else
            {
                imagePath = "category_all_button.png";
            }

            if (subcategoryAllButton != null)
            {
                subcategoryAllButton.setImageUrl(imagePath);               
            }
        }
    }

    /**
     * Uses the slot's header path when a slot is given, otherwise "header<N>.png" for a non-zero
     * category. With neither, null is passed to the URL builder.
     */
    public void setTitleImage(S8ImageView titleImageView, CategorySlot category)
    {
        if (titleImageView != null)
        {
            String imagePath = null;
            if (category != null)
            {
                imagePath = category.headerImagePath;
            }
            else if (currentCategory != 0)
            {
                imagePath = "header" + currentCategory + ".png";
            }

            String imageUrl = ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath);
            titleImageView.setImageUrl(imageUrl);
        }
    }

    public int rowsPerPage()
    {
        return 1;
    }

    public int itemsPerRow()
    {
        return 3;
    }

    public S8ScrollView.FillingOrder getScrollViewFillingOrder()
    {
        return S8ScrollView.FillingOrder.ColumnFirst;
    }

    /**
     * With the default 1 row of 3 items this is 3. The scroll view fills column first.
     */
    public int itemsPerPage()
    {
        return rowsPerPage() * itemsPerRow();
    }

    public void refreshItemView(View itemView)
    {
    }

    public void goToPageForItemRewardType(int itemRewardType)
    {
    }

    /**
     * Rebuilds the list, then counts positions from 1 until the item is found. The page is
     * (itemIndex-1)/itemsPerPage, and itemOnPage is the 1-based slot on that page. Example: with 3
     * per page, position 5 gives page 1 and itemOnPage 2. If the item is absent from the filtered
     * list, the page and arrow are left unchanged.
     */
    public void goToPageForItemId(int itemId)
    {
        currentItemList.clear();

        populateCurrentItemList(currentCategory, currentSubcategory);

        int itemIndex = 0;
        boolean foundItem = false;
        for (Object itemObj : currentItemList)
        {
            itemIndex++;
            Item item = (Item)itemObj;
            if (item.id == itemId)
            {
                foundItem = true;
                break;
            }
        }

        if (foundItem)
        {
            int page = (itemIndex-1)/itemsPerPage();
            // Recording the page lets onCurrentPageChanged keep the tutorial arrow visible while
            // the user stays on it.
            entryPage = page;

            if(pageControl == null) {
                // The page has not been created yet, store the page in the call center
                CallCenter.set("MarketActivity", "currentPage", page);
            } else {
                // The false flag marks this as a non-human change, so the arrow is not hidden
                // here.
                onCurrentPageChanged(page, false);
            }

            // Tutorial entry. Set the correct tutorial arrow
            int itemOnPage = itemIndex - page*itemsPerPage();

            showTutorialArrow(true, itemOnPage);
            Log.d("TIMTAG", "FlashArrow");
        }
    }

    public void goBack(View view)
    {
        // The tap sound plays even when the tutorial blocks navigation.
        playTapSound();
        // Navigation is blocked only while the user is in the tutorial and the market is allowed.
        if (!TutorialParser.instance().isUserInTutorial() || !TutorialParser.instance().marketAllowed())
        {
            Intent i = CallCenter.getActivityIntent(this, onBackPageName);
            transitToActivity(i, onBackEnterAnimation, onBackExitAnimation, AppBase.menuFlipOverSound);
        }
    }

    /**
     * Clears the tutorial visuals and, during the tutorial, reports a close without selection. It
     * then jumps to onClosePageName, falling back to GameActivity with no enter animation when the
     * name is empty or no matching activity exists.
     */
    public void forceClose()
    {
        hideTutorialArrow();
        if (tutorialOverlay != null)
        {
            tutorialOverlay.setVisibility(View.INVISIBLE);
        }

        if (tutorialTopLevelView != null)
        {
            tutorialTopLevelView.setVisibility(View.INVISIBLE);
        }

        if (TutorialParser.instance().isUserInTutorial())
        {
            TutorialParser.instance().marketClosedNoSelection();
        }

        if (onClosePageName != null && onClosePageName.length() != 0)
        {
            try
            {
                AppBase.jumpToPage(onClosePageName, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
            }
            catch (ActivityNotFoundException e)
            {
                // There is no such activity to jump to
                AppBase.jumpToPage("GameActivity", 0, onCloseExitAnimation, AppBase.menuSlideInSound);
            }
        }
        else
        {
            AppBase.jumpToPage("GameActivity", 0, onCloseExitAnimation, AppBase.menuSlideInSound);
        }

        // When the close returns to the game screen, the board is home and the game's current item
        // id is below 1000, the game is put back into mode 0 with the Home display.
        if ((onClosePageName == null || onClosePageName.length() == 0 || onClosePageName.equals("GameActivity")))
        {
            GameContext gameContext = GameContext.instance();
            if (gameContext.isCurrentBoardHome() && CallCenter.getGameActivity().getCurrentItemId() < 1000)
            {
                GameActivity gvc = CallCenter.getGameActivity();
                gvc.setMode(0);
                gvc.setDisplayState(GameActivityBase.GameDisplayState.Home);
            }
        }
    }

    /**
     * Uses the same tutorial gate as goBack.
     */
    public void dismissed(View view)
    {
        playTapSound();

        if (!TutorialParser.instance().isUserInTutorial() || !TutorialParser.instance().marketAllowed())
        {
            forceClose();
        }
    }

    /**
     * Static so that it can run whatever activity is current when the response arrives. It clears
     * the processing state and shows the result dialog on success or failure. On success it
     * refreshes the market from page 0 when the market is on screen, and asks achievements to
     * check the server.
     */
    public static void receiveBuyItemResponse(StormHashMap result)
    {
        ViewUtil.setProcessing(false);

        DialogManager.instance().showDialog(AppBase.instance().currentActivity(), result);

        if (result.getBoolean("success"))
        {
            Activity activity = AppBase.instance().currentActivity();
            if (activity instanceof MarketActivityBase)
            {
                MarketActivityBase marketActivity = (MarketActivityBase)activity;
                marketActivity.currentPage = 0;
                marketActivity.refresh();
            }

            GameContext gameContext = GameContext.instance();
            gameContext.userAchievements().checkForServerUpdate(true);
        }
    }

    public static void buyItem(int itemId)
    {
        buyItem(itemId, 1);
    }

    /**
     * setProcessing(true) here is paired with setProcessing(false) in receiveBuyItemResponse,
     * which all three server buy calls use.
     */
    public static void buyItem(int itemId, int num)
    {
        ViewUtil.setProcessing(true);

        StormApi api = StormApi.instance();
        api.buyItem(itemId, num, new StormApiRequestDelegate()
        {
            public void apiCalledWithResult(StormHashMap result)
            {
                receiveBuyItemResponse(result);
            }
        });
    }

    public static void buyCash(int fp)
    {
        ViewUtil.setProcessing(true);

        StormApi api = StormApi.instance();
        api.buyCash(fp, new StormApiRequestDelegate()
        {
            public void apiCalledWithResult(StormHashMap result)
            {
                receiveBuyItemResponse(result);
            }
        });
    }

    public static void buyCrate(int itemId)
    {
        ViewUtil.setProcessing(true);

        StormApi api = StormApi.instance();
        api.buyCrate(itemId, new StormApiRequestDelegate()
        {
            public void apiCalledWithResult(StormHashMap result)
            {
                receiveBuyItemResponse(result);
            }
        });
    }

    /**
     * Validates first, showing a dialog on failure. It then dispatches on reward type: 3 starts
     * fertilizing at favorCost, 4 fertilizes all, and 5 buys a crate from the server. The
     * rewardType 5 test runs before the width test. Any other item with width 0 is bought locally,
     * and items with a width go to itemSelected for placement.
     */
    public void buyItemDirect(int itemId)
    {
        Item item = Item.loadById(itemId);

        boolean canPlace = checkIfUserCanBuyItem(item, 1, true);
        if (canPlace)
        {
            if (item.rewardType == 3)
            {
                fertilizerSelected(item.favorCost);
            }
            else if (item.rewardType == 4)
            {
                fertilizeAll();
            }
            else if (item.rewardType == 5)
            {
                buyCrate(item.id);
            }
            else if (item.width == 0)
            {
                GameContext gameContext = GameContext.instance();

                if (item.rewardType == 2)
                {
                    UserInfo userInfo = gameContext.userInfo;
                    // The credited cash is the level's redemption basis times favorCost. Example:
                    // a basis of 50 and a favorCost of 2 credit 100 cash before the costs below
                    // are deducted.
                    int rewardedCash = userInfo.cashRedemptionBasisAtCurrentLevel() * item.favorCost;
                    userInfo.cash += rewardedCash;

                    Resources res = AppBase.instance().getResources();
                    MessageDialogView view = MessageDialogView.getViewWithSuccessMessage(AppBase.instance().currentActivity(),
                                                                                         res.getString(ResourceHelper.getString("bought_item_success"),
                                                                                                       rewardedCash + " " + res.getString(R.string.s_cash).toLowerCase()));
                    ViewUtil.showOverlay(view);
                }

                // The change event records the purchase. The balances below are changed right away
                // so the labels show them without waiting.
                ChangeEvent.BuyItem event = new ChangeEvent.BuyItem();
                event.time = gameContext.now();
                event.itemId = itemId;
                event.quantity = 1;
                gameContext.addChangeEvent(event);

                // update user info resources right away
                UserInfo userInfo = gameContext.userInfo;
                userInfo.favorAmount -= item.favorCost;
                userInfo.totalSpentFavorPoints += item.favorCost;
                userInfo.cash -= item.cost;
                userInfo.totalSpentCash += item.cost;
                BoardManager.instance().storeItem(item.id);

                // for tracking achievements/quests
                QuestManager.instance().gainItem(item, 1);
                // The cost is truncated to int for quest tracking.
                QuestManager.instance().spendCash((int)item.cost, item);
            }
            else
            {
                itemSelected(item.id);
            }
        }
    }

    public void itemSelected(int itemId)
    {
        itemSelected(itemId, false);
    }

    public void updateViewsForSelectedItemId(int itemId)
    {
    }

    /**
     * An item with a non-zero color opens the customize dialog unless viewAlreadyShown is true.
     * The dialog class is loaded and called by reflection, so it only has to exist at runtime.
     * Otherwise, once funds are confirmed, the tutorial is told of the choice, the game screen is
     * told the market closed, and the market closes.
     */
    public void itemSelected(int itemId, boolean viewAlreadyShown)
    {
        Item item = Item.loadById(itemId);

        if (item.color != 0 && !viewAlreadyShown)
        {
            try
            {
                Class<?> customizeDialogViewClass = Class.forName("com.belratix.dolphin.view.CustomizeDialogView");
                Constructor<?> customizeDialogViewConstructor = customizeDialogViewClass.getConstructor(Context.class, Item.class);
                View customizerView = (View)customizeDialogViewConstructor.newInstance( this, item );
                ViewUtil.showOverlay(customizerView);
                Method refreshMethod = customizeDialogViewClass.getMethod("refresh");
                refreshMethod.invoke(customizerView);
            }
            catch (Exception e)
            {
                // On any reflection failure the error is logged and the market stays open with
                // nothing selected.
                android.util.Log.e("Storm8", "MarketActivityBase: Override itemSelected in subclass of MarketActivityBase or add CustomizeDialogView in build path.", e);
            }
        }
        else
        {
            if (!checkIfUserCanBuyItem(item, 1, true))
            {
                return;
            }
            updateViewsForSelectedItemId(itemId);
            if (TutorialParser.instance().isUserInTutorial())
            {
                TutorialParser.instance().marketSelectedItem(itemId);
            }

            CallCenter.getGameActivity().marketViewDidClose();
            this.forceClose();
            fromActionMenu = true;
        }
    }

    /**
     * Checks group size, then cash, then favor points, and stops at the first failure, so only one
     * dialog is shown. Example: quantity 2 at cost 300 with 500 cash gives 600 > 500, which fails
     * with the cash dialog, and favor is not checked.
     */
    public static boolean checkIfUserCanBuyItem(Object itemObj, int quantity, boolean showDialogIfNeeded, Context context)
    {
        boolean result = true;

        Item item = (Item)itemObj;
        GameContext gameContext = GameContext.instance();
        UserInfo userInfo = gameContext.userInfo;
        if (item.minGroupSize > userInfo.groupSize)
        {
            result = false;
            if (showDialogIfNeeded)
                DialogManager.instance().showDialog(context, "dialogInsufficientNeighbors");
        }
        else if (quantity * item.cost > userInfo.cash)
        {
            result = false;
            if (showDialogIfNeeded)
                DialogManager.instance().showInsufficientCashDialog(context, item.id);
        }
        else if (item.favorCost * quantity > userInfo.favorAmount)
        {
            result = false;
            if (showDialogIfNeeded)
                DialogManager.instance().showDialog(context, "dialogInsufficientFP");
        }

        return result;
    }

    public boolean checkIfUserCanBuyItem(Object itemObj, int quantity, boolean showDialogIfNeeded)
    {
        return checkIfUserCanBuyItem(itemObj, quantity, showDialogIfNeeded, getContext());
    }

    /**
     * Expects the sender's tag to be an Integer item id; any other tag type throws a
     * ClassCastException.
     */
    public void itemSelected(View sender)
    {
        Integer itemId = (Integer)sender.getTag();
        itemSelected(itemId.intValue());
    }

    /**
     * Checks favor points before looking for targets. Fertilize mode is set only when something
     * can be fertilized, and then the market is dismissed if it is on screen.
     */
    public static void fertilizerSelected(int fpCost)
    {
        if (GameContext.instance().userInfo.favorAmount < fpCost)
        {
            DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
        }
        else
        {
            if (BoardManager.instance().existsSomethingToFertilize())
            {
                CallCenter.getGameActivity().setFertilizeMode();
                if (AppBase.instance().currentActivity() instanceof MarketActivityBase)
                {
                    ((MarketActivityBase)AppBase.instance().currentActivity()).dismissed(null);
                }
            }
            else
            {
                CallCenter.getGameActivity().showInfoMessage("You do not have anything to fertilize.", 1, 3);
            }
        }
    }

    /**
     * The market is dismissed before the result is reported. Result 1 plays a sound and shows a
     * message, 2 shows the insufficient favor dialog, 3 reports nothing to revitalize, and any
     * other value shows nothing.
     */
    public static void fertilizeAll()
    {
        int result = BoardManager.instance().fertilizeAll();

        GameActivity gvc = CallCenter.getGameActivity();
        if (AppBase.instance().currentActivity() instanceof MarketActivityBase)
        {
            ((MarketActivityBase)AppBase.instance().currentActivity()).dismissed(null);
        }

        if (result == 1)
        {
            AppBase.instance().playSound("fertilize_all");
            gvc.showInfoMessage(gvc.getResources().getString(R.string.fertilize_all_message), 1, 3);
        }
        else if (result == 2)
        {
            DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
        }        
        else if (result == 3)
        {
            gvc.showInfoMessage(gvc.getResources().getString(R.string.fertilize_nothing_to_revitalize), 1, 3);
        }
    }

    public void gatherAllAnimalsTrees()
    {
        timedGatherAllAnimalsTrees();
    }

    /**
     * Uses the same result codes as fertilizeAll, but here only result 3 dismisses the market.
     */
    public void timedGatherAllAnimalsTrees()
    {
        int result = BoardManager.instance().gatherAllAnimalsTrees();
        if (result == 1)
        {
            AppBase.instance().playSound("fertilize_all");
            CallCenter.getGameActivity().showInfoMessage("All of your animals and trees have been gathered!", 1, 3);
        }
        else if (result == 2)
        {
            DialogManager.instance().showDialog(this, "dialogInsufficientFP");
        }
        else if (result == 3)
        {
            this.dismissed(null);
            CallCenter.getGameActivity().showInfoMessage("You do not have any animals and trees to gather.", 1, 3);
        }
    }

    public void gatherAllWateredBuildings()
    {
    }

    public void timedGatherAllWateredBuildings()
    {
    }

    /**
     * Ignored in single-item tutorial mode. The sound plays even when the same tab is tapped
     * again. Only a different subcategory resets the page to 0 and rebuilds the list under the
     * current category.
     */
    public void transitionToCategory(int category, int subcategory)
    {
        if (!TutorialParser.instance().isMarketInSingleItemMode())
        {
            AppBase.instance().playSound("market_category_change");

            if (subcategory != currentSubcategory)
            {
                Log.d("TIMTAG", "SETTINC CURRENT PAGE in transition TO 0");
                currentPage = 0;
                // RefreshForCategory does set currentSubcategory = subcategory
                refreshForCategory(currentCategory, subcategory);
            }
        }
    }

    /**
     * Blocked during the tutorial. The tag parsed here is the subcategory id that setupCategories
     * stored.
     */
    public void categoryButtonPressed(View sender)
    {
        if (!TutorialParser.instance().isUserInTutorial())
        {
            hideTutorialArrow();
            int subcategory = Integer.parseInt(sender.getTag().toString());
            transitionToCategory(currentCategory, subcategory);
        }
    }

    /**
     * Opens the gem store only at level 3 or above, outside the tutorial, with in-app purchases
     * enabled and at least one non-empty product list. Otherwise it does nothing.
     */
    public static void goToFPStore(View view)
    {
        GameContext gameContext = GameContext.instance();
        UserInfo userInfo = gameContext.userInfo;

        if (userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial() && AppConfig.ENABLE_IAP)
        {
            if ((gameContext.androidPointPackages != null && !gameContext.androidPointPackages.isEmpty()) || (gameContext.androidMarketProductInfos != null && !gameContext.androidMarketProductInfos.isEmpty()))
            {
                BuyGemsView buyGemsView = new BuyGemsView(AppBase.instance().currentActivity());    
                buyGemsView.show();
            }
        }
    }

    /**
     * A cash store category of 0 means none is configured. Otherwise the flag makes the list open
     * on the page of the first cash item.
     */
    public void goToCashStore(View view)
    {
        GameContext gameContext = GameContext.instance();
        UserInfo userInfo = gameContext.userInfo;
        if (userInfo.getLevel() < 3 || TutorialParser.instance().isUserInTutorial())
            return;

        AppConstants appConstants = gameContext.appConstants;
        if (appConstants.cashStoreCategory != 0)
        {
            requestScrollToCashItems = true;
            refreshForCategory(appConstants.cashStoreCategory, appConstants.cashStoreSubcategory);
        }
    }

    /**
     * A tag of 1 moves to the previous page, and any other number moves to the next.
     */
    public void changePage(View sender)
    {
        hideTutorialArrow();
        if (sender instanceof ImageView)
        {
            Object tagObj = sender.getTag();
            if (tagObj != null)
            {
                int pageNumber = Integer.valueOf(tagObj.toString()).intValue();
                if (pageNumber == 1)
                {
                    scrollView.scrollToPrevPage(true);
                }
                else
                {
                    scrollView.scrollToNextPage(true);
                }
            }
        }


        pageControlUsed = true;
    }

    /**
     * Acts only on key up. Any key that is not handled here, including center, goes to the
     * superclass.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            int keyCode = event.getKeyCode();
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                {
                    if (scrollView != null && rightScrollArrow != null)
                    {
                        changePage(rightScrollArrow);
                        return true;
                    }
                }
                break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                {
                    if (scrollView != null && leftScrollArrow != null)
                    {
                        changePage(leftScrollArrow);
                        return true;
                    }
                    // without a left arrow the key pages forward
                    if (scrollView != null && rightScrollArrow != null)
                    {
                        changePage(rightScrollArrow);
                        return true;
                    }
                }
                break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                {
                }
                break;

                default:
                {
                    // the shoulder-button key codes are looked up by reflection
                    try
                    {
                        // getField throws when the platform lacks these constants, and the catch
                        // below then ignores the key.
                        Field L1field = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
                        Field R1field = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
                        if (L1field != null && L1field.getInt(null) == keyCode)
                        {
                            // Finds the button whose tag equals the current subcategory, then
                            // presses the nearest non-null button before it. If no tag matches,
                            // nothing is pressed. Any exception on the way, such as a button with
                            // no tag, falls to the catch.
                            S8ImageButton[] buttons = { subcategoryAllButton, subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button };
                            int index = 0;
                            for (; index < buttons.length; index++)
                            {
                                S8ImageButton button = buttons[index];
                                if (button != null && currentSubcategory == Integer.parseInt(button.getTag().toString()))
                                {
                                    break;
                                }
                            }

                            if (index < buttons.length)
                            {
                                for (index = index - 1; index >= 0; index--)
                                {
                                    S8ImageButton button = buttons[index];
                                    if (button != null)
                                    {
                                        categoryButtonPressed(button);
                                        return true;
                                    }
                                }
                            }
                        }
                        else if (R1field != null && R1field.getInt(null) == keyCode)
                        {
                            // Mirrors the L1 branch but presses the nearest non-null button after
                            // the current one.
                            S8ImageButton[] buttons = { subcategoryAllButton, subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button };
                            int index = 0;
                            for (; index < buttons.length; index++)
                            {
                                S8ImageButton button = buttons[index];
                                if (button != null && currentSubcategory == Integer.parseInt(button.getTag().toString()))
                                {
                                    break;
                                }
                            }

                            if (index < buttons.length)
                            {
                                for (index = index + 1; index < buttons.length; index++)
                                {
                                    S8ImageButton button = buttons[index];
                                    if (button != null)
                                    {
                                        categoryButtonPressed(button);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        //no need to do anything, failed to get the field
                    }
                }
                break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Rebuilding the views lets getItemViewClass swap the unlocked item off the locked view. The
     * favor label is refreshed from the user's current amount.
     */
    public void itemWasUnlocked(Item item)
    {
        scrollView.updateViews(true);
        favorCashLabel.setText(StringUtil.stringWithAmount(GameContext.instance().userInfo.favorAmount));
    }

    /**
     * Stops the flashing animation before hiding the arrow.
     */
    public void hideTutorialArrow()
    {
        if (tutorialArrow != null)
        {
            tutorialArrow.clearAnimation();
            tutorialArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When moving, the left margin is itemOnPage * 137 scaled by screen density. Example: slot 2
     * at density 2.0 gives 548 pixels. Without a move the arrow keeps its current margin. In both
     * cases the animation is cleared and the flash restarts.
     */
    public void showTutorialArrow(boolean moveArrow, int itemOnPage)
    {
        if (tutorialArrow != null)
        {
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) tutorialArrow.getLayoutParams();
            if(moveArrow)
            {
                int LEFT_X_OFFSET = 0;
                int ARROW_SEPARATION = 137;

                int leftMargin = (int) (((itemOnPage*ARROW_SEPARATION) + LEFT_X_OFFSET)*getResources().getDisplayMetrics().density);
                lParams.setMargins(leftMargin, lParams.topMargin, 0, 0);
            }

            tutorialArrow.setVisibility(View.VISIBLE);
            tutorialArrow.clearAnimation();
            if(moveArrow)
            {
                tutorialArrow.setLayoutParams(lParams);
            }
            TutorialParser.flashArrow(tutorialArrow, 11.0F);
        }
    }
}
