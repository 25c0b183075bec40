/*
 * Shows a tabbed, paged market strip. Each tab button picks a market category, and the matching
 * items are filtered from the game's item table into currentItemList. A horizontally paged scroll
 * view then draws that list five per page through this class's adapter callbacks. init inflates
 * the layout, wires the tab buttons, the closing button, the page arrows and the unlock button,
 * then selects the first tab. Tab changes flow through tabSelected, selectTab,
 * updateCurrentCategory and refresh, which rebuild the list, recount pages and reset the adapter,
 * so currentTab, currentCategory and currentPage are state those steps share. buyItemDirect buys
 * an item by id, either storing it at once or attaching it to the cursor for placement.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8PageControl;
import com.belratix.base.view.S8ScrollView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.MarketTab;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.utilities.PurchaseManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MarketTabView extends RelativeLayout implements S8ScrollView.Adapter,
                                                             S8ScrollView.PageChangeListener
{
    /**
     * Ten slots looked up by the ids "button1" to "button10". The first nine serve as tabs indexed
     * like getMarketTabs(), and the last one closes the view; any slot may be null if the layout
     * lacks that id.
     */
    public S8ImageButton[] buttons;
    
    /**
     * Level seen at the last restriction update; updateInfoView compares against it so
     * restrictions are only recomputed when the level actually changes.
     */
    private int            cachedUserLevel;
    protected Color        normalColor;
    protected Color        selectColor;
    
    /**
     * Category and subcategory of the list now shown; a subcategory of 0 means every subcategory
     * of the category is included.
     */
    protected int currentCategory;
    protected int currentSubcategory;
    protected int currentPage;
    protected int currentTab;

    protected S8ScrollView         scrollView;
    protected S8PageControl        pageControl;
    protected ImageView 		   tutorialArrow;
    protected ImageButton          leftScrollArrow;
    protected ImageButton          rightScrollArrow;
    /**
     * Holds Item objects for the current category in display order; it is cleared and refilled on
     * every category refresh, and adapter positions index straight into it.
     */
    protected List<Object>         currentItemList;
    /**
     * Items whose moveToFront flag was set on the shared Item objects, kept so the flag can be
     * reset before the next list is built.
     */
    protected List<Item>    	   moveToFrontItems = new LinkedList<Item>(); 
    protected TextView             factoryLimitReachedLabel;
    protected View                 factoryLimitReachedOverlay;
    protected Button               unlockButton;
    
    public MarketTabView(Context context)
    {
        super(context);
        init();
    }
        
    public MarketTabView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    protected List<? extends MarketTab> getMarketTabs()
    {
        return GameContext.instance().marketTabs;
    }
	
	
	/**
	 * The branch is chosen from the AppBase product flags. Math.round returns a long that is cast
	 * to int, so for example 146.99999993999998 becomes 147; the alpha values are passed as given.
	 */
	public void setTabColors ()
	{
		if(AppBase.BAKERY_STORY())
		{
			this.normalColor = new Color((int) Math.round(197.0000001), (int) Math.round(146.99999993999998), (int) Math.round(111.00000009), 255);
			this.selectColor = new Color(255, (int) Math.round(186.99999991500002), (int) Math.round(176.999999985), 255);
		}
		else if(AppBase.FASHION_STORY())
		{
			this.normalColor = new Color (248, 113, 136, 255);
			this.selectColor = new Color (76, 140, 202, 0);
		}
		else if (AppBase.NIGHTCLUB_STORY())
		{
			this.normalColor = new Color (31, 90, 151, 255);
			this.selectColor = new Color (76, 140, 202, 0);
		}
		else
		{
			this.normalColor = new Color ((int) Math.round(89.6484375), (int) Math.round(156.38671875), (int) Math.round(175.3125), 255);
			this.selectColor = new Color ((int) Math.round(119.53125), (int) Math.round(184.27734375), (int) Math.round(202.20703125), 255);
		}	
	}
    
    /**
     * Order matters: colors must exist before any button background is set, and the layout must be
     * inflated before any findViewById lookup.
     */
    public void init()
    {
        setTabColors();
        
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        li.inflate(this.getLayout(), this, true);
        
        buttons = new S8ImageButton[10];
        // First resets the nine tab slots to disabled, blank and normal color, then tags every
        // slot with its 1-based position, which tabSelected and dispatchKeyEvent later read back.
        for(int i = 0; i < buttons.length; i++)
        {
            int resID = this.getResources().getIdentifier("button" + (i + 1), "id", this.getContext().getPackageName());
            S8ImageButton button = (S8ImageButton)this.findViewById(resID);
            buttons[i] = button;
            if(button != null)
            {
                if(i < buttons.length - 1) // don't want to change settings of the last button since that's just the close button
                {
                    buttons[i].setEnabled(false);
                    buttons[i].setImageResource(0);
                    buttons[i].setBackgroundColor(normalColor.toARGB());
                }
                buttons[i].setTag(Integer.valueOf(i+1));
            }
        }
        
        List<? extends MarketTab> marketTabs = getMarketTabs();
        
        // A tab's button is the one at the tab's position in the list; only buttons for existing
        // tabs become visible and enabled, so unused slots stay disabled.
        for(MarketTab mt : marketTabs)
        {
            int buttonIndex = marketTabs.indexOf(mt);
            S8ImageButton tabButton = buttons[buttonIndex];
            if(tabButton != null)
            {
                tabButton.setVisibility(VISIBLE);
                tabButton.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(mt.imagePath));
                tabButton.setBackgroundColor(normalColor.toARGB());
                tabButton.setEnabled(true);
            }
        }
        
        OnClickListener tabSelected = new OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                tabSelected(button);
            }
        };
        // The loop stops before the last slot, which gets the dismiss listener instead of tab
        // selection.
        for(int i = 0; i < buttons.length-1; i++)
        {
            S8ImageButton button = buttons[i];
	    if(button != null)
	    	button.setOnClickListener(tabSelected);
        }
        
        S8ImageButton lastButton = buttons[buttons.length-1];
        if(lastButton != null)
        {
            lastButton.setOnClickListener(new OnClickListener(){
    	    	    @Override
    	    	    public void onClick(View button)
    	    	    {
    	    	        dismiss(button);
    	    	    }
    	    	});    
        }
                      	
        tutorialArrow = (ImageView)this.findViewById(ResourceHelper.getId("tutorial_mtv_arrow"));
        if(tutorialArrow != null)
        	tutorialArrow.setVisibility(View.INVISIBLE);
        	    
        scrollView = (S8ScrollView)this.findViewById(R.id.scroll_view);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setPageChangeListener(this);
        // Swiping is turned off; pages change only through the arrows, the key handler or code
        // calling onCurrentPageChanged.
        scrollView.scrollingEnabled = false;
        pageControl = (S8PageControl) this.findViewById(R.id.items_pagecontrol);
        
        
        leftScrollArrow = (ImageButton)this.findViewById(ResourceHelper.getId("left_arrow"));
        // changePage treats tag 1 as "previous page" and any other tag as "next page".
        leftScrollArrow.setTag(Integer.valueOf(1));
	    leftScrollArrow.setOnClickListener(new OnClickListener()
	    {
		    @Override
		    public void onClick(View button)
		    {
		        changePage(button);
		    }
	    });
	    
	    rightScrollArrow = (ImageButton)this.findViewById(ResourceHelper.getId("right_arrow"));
	    rightScrollArrow.setTag(Integer.valueOf(2));
	    rightScrollArrow.setOnClickListener(new OnClickListener()
	    {
		    @Override
		    public void onClick(View button)
		    {
		        changePage(button);
		    }
	    });
	
	    currentItemList = new ArrayList<Object>();
	    
		factoryLimitReachedOverlay = this.findViewById(ResourceHelper.getId("factory_limit_reached_overlay"));
		factoryLimitReachedLabel = (TextView)this.findViewById(ResourceHelper.getId("factory_limit_reached_label"));
		unlockButton = (Button)this.findViewById(ResourceHelper.getId("unlock_button"));

		if (unlockButton != null) {
			unlockButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					unlockButtonPressed(v);
				}
			});
		}
		
	    // Seeding the cache right before updateInfoView means that call finds no level change and
	    // skips updateMarketRestrictions during construction.
	    this.cachedUserLevel = GameContext.instance().userInfo.getLevel();

		this.updateInfoView();
		// The first tab is selected directly rather than through selectTab, because selectTab
		// ignores a request for the tab already marked current.
		this.currentTab = 0;
		S8ImageButton newTabButton = buttons[this.currentTab];
		newTabButton.setBackgroundColor(selectColor.toARGB());
		newTabButton.setAlpha(0xff);
		
		this.updateCurrentCategory();
		
		if (unlockButton != null)
		{
			unlockButton.setText(String.valueOf(GameContext.instance().appConstants.slotUnlockCost));
		}

    }
    
    /**
     * Subclasses can return another layout; it must still provide scroll_view and
     * items_pagecontrol, which init uses without null checks.
     */
    protected int getLayout()
    {
        return ResourceHelper.getLayout("market_tab_view");
    }
    
    public void dismiss(View button)
    {
        // The arrow is hidden first because once the game activity leaves market tab mode, this
        // view is no longer the place that clears it.
        this.hideTutorialArrow();
        CallCenter.getGameActivity().hideMarketTabMode();
    }
    
    //call this if this view is visible and the user level changes.
    public void updateInfoView()
    {
        UserInfo userInfo = GameContext.instance().userInfo;
        //only set it if it's different
        if(this.cachedUserLevel != userInfo.getLevel())
        {
            this.cachedUserLevel = userInfo.getLevel();
            this.updateMarketRestrictions();
        }
    }
    
    /**
     * Falls back to 0 when currentTab lies outside the tab list, so callers always get an index
     * they can look up.
     */
    public int selectedTabIndex()
    {
        return (this.currentTab >= 0 && this.currentTab < this.getMarketTabs().size() ? this.currentTab : 0);
    }
    
    /**
     * Reads the category from the current tab and always resets the subcategory to 0. The list and
     * page count are rebuilt only when either value changed. For example, 12 items at 5 per page
     * gives ceil(2.4) = 3 pages.
     */
    public void updateCurrentCategory()
    {
        int oldCategory = currentCategory;
	    int oldSubcategory = currentSubcategory;
		currentCategory = this.getMarketTabs().get(this.currentTab).category;
		currentSubcategory = 0;

        if(currentCategory != oldCategory || currentSubcategory != oldSubcategory)
        {
            currentItemList.clear();
            this.populateCurrentItemListWithCategory(currentCategory, currentSubcategory);
            currentPage = 0;
            pageControl.setCurrentPage(0);
            pageControl.setNumberOfPages((int)Math.ceil((float)currentItemList.size() / getItemsPerPage()));
        }
        if (currentCategory != oldCategory || currentSubcategory != oldSubcategory)
        {
            hideTutorialArrow();
        }
    }
    public void updateMarketRestrictions()
    {
        this.updateFactoryOverlay();
        this.updateItemViews();
    }
    
    /**
     * Dims every tab except the selected one to alpha 128 while leaving the selected tab's alpha
     * untouched, then reloads the items and overlay for the current category.
     */
    public void refresh()
    {
        List<? extends MarketTab> marketTabs = getMarketTabs();
        for(MarketTab mt : marketTabs)
        {
            int buttonIndex = marketTabs.indexOf(mt);
            S8ImageButton tabButton = buttons[buttonIndex];
            if(currentTab != buttonIndex)
            {
                tabButton.setAlpha(128);
            }
        }
	    refreshForCategory(currentCategory, currentSubcategory);
	}

	/**
	 * Move to the target item cell in the market view, with a flashing arrow underneath the cell
	 * @param itemIndex the target item cell in the market view regardless of market page
	 */
	protected void moveToItemAndShowMarketArrow(int itemIndex)
	{
		// itemIndex is 1-based across all pages. Taking index 7: page = 6 / 5 = 1, then the index
		// becomes 7 - 5 = 2 within that page.
		int page = (itemIndex - 1) / itemsPerPage();
		this.onCurrentPageChanged(page, false);
		this.refresh();
		itemIndex -= itemsPerPage() * page;
		
		if(tutorialArrow != null)
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tutorialArrow.getLayoutParams();
			//each item is 80dp wide, and the displacement to the left is 5.
			int w = (int) (((itemIndex) * 82 + 5) * this.getResources().getDisplayMetrics().density);
			layoutParams.setMargins(w, layoutParams.topMargin, 0, 0);
			tutorialArrow.setVisibility(View.VISIBLE);
			tutorialArrow.clearAnimation();
			tutorialArrow.setLayoutParams(layoutParams);
			S8Bitmap.setImageResource(tutorialArrow, ResourceHelper.getDrawable("arrow_left_color_2"));
			TutorialParser.flashArrow(tutorialArrow, 11.0f);
		}
	}
	
	/**
	 * Counts only Item entries, giving a 1-based position that matches what
	 * moveToItemAndShowMarketArrow expects. Nothing happens if the id is not in the current list.
	 */
	public void goToPageForItemId(int itemId)
    {
        int itemIndex = 0;
        boolean foundItem = false;
        for(Object obj : this.currentItemList)
	    {
	        if(obj!= null && obj instanceof Item)
	        {
	            Item item = (Item)obj;
                itemIndex ++;
                if(item.id == itemId)
                {
                    foundItem = true;
	                break;
                }
	        }
	    }
	    if(foundItem)
		{
			moveToItemAndShowMarketArrow(itemIndex);
	    }
    }
	
	/**
	 * The overlay is updated after the list so it sees the category the helper just stored.
	 */
	public void refreshForCategory(int categoryId, int subcategoryId)
	{
	    refreshForCategoryHelper(categoryId, subcategoryId);
	    updateFactoryOverlay();
    }

    public void refreshForCategoryHelper(int categoryId, int subcategoryId)
    {
	    
         int oldCategory = currentCategory;
         int oldSubcategory = currentSubcategory;
         currentCategory = categoryId;
	     currentSubcategory = subcategoryId;

	    // populateCurrentItemListWithCategory only appends, so the list has to be cleared first or
	    // entries would pile up across refreshes.
	    currentItemList.clear();
	    this.populateCurrentItemListWithCategory(categoryId, subcategoryId);
	    int maxPages = (int)Math.ceil((float)currentItemList.size() / getItemsPerPage());
	    pageControl.setNumberOfPages(maxPages);
	            
        int oldPage = currentPage;
        // A page survives a refresh only when the category is unchanged and the page still exists.
        // For example, page 3 with a new 8-item list (2 pages) falls back to page 0.
        boolean pageInRange = (oldPage >= 0 && oldPage < maxPages);
        
	    if (currentCategory != oldCategory || currentSubcategory != oldSubcategory || !pageInRange)
	    {
	        currentPage = 0;
	        pageControl.setCurrentPage(0);
	    }
	            
	    // setAdapter and updateViews can report page changes back through this listener, which
	    // writes currentPage; the saved value is restored afterwards.
	    int tempPage = currentPage;
	    scrollView.setAdapter(this, currentPage, 0);
	    scrollView.updateViews(false);
	    // Reset current page to previous value
	    currentPage = tempPage;
        
	    if (currentCategory != oldCategory || currentSubcategory != oldSubcategory || oldPage != currentPage)
	    {
	        hideTutorialArrow();
	    }
    }
    
    /**
     * Disables the left arrow on the first page and the right arrow on the last. For example, with
     * 3 pages, page 2 disables right; with 0 pages the limit is -1, so right is disabled as well.
     */
    public void updateScrollArrowsForPage(int page)
	{		
		pageControl.setEnabled(true);
		if(page <= 0)
		{
			leftScrollArrow.setEnabled(false);
		}
		else
		{
			leftScrollArrow.setEnabled(true);
		}
		
		if(page >= pageControl.getNumberOfPages()-1)
		{		
			rightScrollArrow.setEnabled(false);
		}
		else
		{
			rightScrollArrow.setEnabled(true);
		}
	}
    
    public void updateFactoryOverlay()
    {
    	// The overlay is hidden first so that leaving category 7, or dropping below the factory
    	// limit, removes it on the next call.
    	if(factoryLimitReachedOverlay != null) {
    		factoryLimitReachedOverlay.setVisibility(View.INVISIBLE);
    		if(currentCategory == 7 && BoardManager.instance().hasMaxFactories()) {
    			factoryLimitReachedOverlay.setVisibility(View.VISIBLE);
    			int nextLevel = GameContext.instance().userInfo.nextFactoryIncreaseLevel();
    			// A negative next level means no later level raises the limit, so the "no more
    			// slots" text is shown instead of a level number.
    			if(nextLevel < 0)
                {
                    factoryLimitReachedLabel.setText(getContext().getResources().getString(R.string.factory_limit_no_more_slots));
                } 
                else
                {
                    factoryLimitReachedLabel.setText(String.format(getContext().getResources().getString(ResourceHelper.getString("factory_limit_unlocks_at_level")), Integer.valueOf(nextLevel)));
                }
    		}    		
    	}
    }
    
    /**
     * Returns true only when the tab actually changed. Index 9 is the closing button's slot and is
     * rejected here, as is the tab already shown.
     */
    public boolean selectTab(int newTab)
    {
        boolean changed = false;
        if(newTab != 9 && newTab != this.currentTab)
        {
        	// The old tab goes back to the normal color at half alpha, and the new one gets the
        	// select color at full alpha, before currentTab is switched.
        	if(this.currentTab >= 0)
            {
        	    S8ImageButton currentTabButton = buttons[this.currentTab];
        	    currentTabButton.setBackgroundColor(normalColor.toARGB());
                currentTabButton.setAlpha(0x80);
        	}
			
            S8ImageButton newTabButton = buttons[newTab];
            newTabButton.setBackgroundColor(selectColor.toARGB());
            newTabButton.setAlpha(0xff);
		
			this.currentTab = newTab;
			// Game activity placement modes that do not belong to the new category are switched
			// off, so leaving those categories stops the matching placement.
			this.updateCurrentCategory();
			if (this.currentCategory != 6)
			{
			    CallCenter.getGameActivity().setPlacingGroundTile(false);
			}
			if (this.currentCategory != 5 && this.currentCategory != 3)
			{
			    CallCenter.getGameActivity().setPlacingWallItems(false);
			}
			
	        	TutorialParser.instance().marketCategorySelected(newTab);
		
			this.refresh();
		
			changed = true;
        }
        return changed;
    }
    //target the MarketButton click event
    public void tabSelected(View button)
    {
		CallCenter.getGameActivity().showAllMarketTabs();
        Cursor.instance().setAttachedCell(null);
        
		int newTab = (Integer)button.getTag() - 1;
		if (newTab < this.getMarketTabs().size())
		{
		    boolean changed = this.selectTab(newTab);
		    // Sound and the activity refresh run only when the tab changed, so pressing the
		    // current tab again has no effect beyond clearing the cursor.
		    if(changed)
		    {
		        AppBase.instance().playSound("market_category_change");
			    CallCenter.getGameActivity().refreshMarketTabMode();
		    }
		}
    }
    
    public void addCashButtonPressed(View button)
    {
        this.goToCashStore();
    }
    
    public void addFavorButtonPressed(View button)
    {
        this.goToFPStore();
    }
	    
    public void unlockButtonPressed(View button)
    {
        // The board manager decides success; the overlay is redrawn only then, since a failed
        // unlock leaves the factory state as it was.
        boolean success = BoardManager.instance().unlockSlot(GameContext.instance().appConstants.slotUnlockCost);
        if(success)
        {
        	updateFactoryOverlay();
        }
    }

	/**
	 * Group size is checked first, and only that failure shows a dialog here, and only when popup
	 * is true. Otherwise the favor cost and then the cash cost must both pass; if the favor check
	 * fails, the cash check is not called.
	 */
	public boolean checkIfUserCanBuyItem(Item checkItem, boolean popup) 
	{
		boolean retVal = true;
        
        if (checkItem.minGroupSize > GameContext.instance().userInfo.groupSize)
        {
            retVal = false;
            if (popup)
            {
                DialogManager.instance().showDialog(getContext(), "dialogInsufficientNeighbors");
            }
        }
        else
        {        
        	if (!PurchaseManager.instance().checkIfUserCanAfford(PurchaseManager.PurchaseType.BUY_MARKET_TAB_VIEW, checkItem.favorCost, PurchaseManager.CurrencyType.FAVORPOINTS, checkItem.id)
                || !PurchaseManager.instance().checkIfUserCanAfford(PurchaseManager.PurchaseType.BUY_MARKET_TAB_VIEW, checkItem.cost, PurchaseManager.CurrencyType.CASH, checkItem.id))
        	{
        		retVal = false;
        	}
            	
        }
        return retVal;
	}

	/**
	 * The item is loaded by id and must pass checkIfUserCanBuyItem with popup on. Reward types 3,
	 * 4 and 5 are handed to MarketActivity; every other item is either stored at once (width 0) or
	 * attached to the cursor for placement.
	 */
	public void buyItemDirect(int id) 
	{
		Item directItem = Item.loadById(id);
        
		boolean canBuy = this.checkIfUserCanBuyItem(directItem, true);
		
		
		if (canBuy)
		{    
		    if (directItem.rewardType == 3)
	        {
			    MarketActivity.fertilizerSelected(directItem.favorCost);
			}
			else if (directItem.rewardType == 4)
			{
				MarketActivity.fertilizeAll();
			}else if(directItem.rewardType == 5)
            {
                MarketActivity.buyCrate(directItem.id);
            }
			else
			{
			    // Make virtual items count as buy
	            if (directItem.width == 0)
	            {
	                // a zero-width item is not placed in the world, so it is stored and counted as a buy right away
	                GameContext gc = GameContext.instance();
	                
	                // Processing is switched on around the balance changes and switched off before
	                // the quest updates.
	                ViewUtil.setProcessing(true);
                    // Effective cash is cash minus the board manager's cached delta. For example,
                    // cash 100 with a delta of 30 leaves 70, so a cost of 80 triggers a flush.
                    if (directItem.cost > (gc.userInfo.cash - BoardManager.instance().cachedCashDelta()))
                    {
                        // if the user couldn't afford the item, flush out the cash deltas, hopefully giving them enough money
                        BoardManager.instance().flushCachedQuantityChanges();
                    }
	                
	                // A buy event with quantity 1 is logged at the current game time, and then
	                // both currencies are deducted and added to the lifetime spent totals.
	                ChangeEvent.BuyItem event = new ChangeEvent.BuyItem();
	                event.time = gc.now();
	                event.itemId = id;
	                event.quantity = 1;		            
	                gc.addChangeEvent(event);
	                
	                UserInfo userInfo = gc.userInfo;
	                userInfo.favorAmount -= directItem.favorCost;
	                userInfo.totalSpentFavorPoints += directItem.favorCost;
	                
	                userInfo.cash -= directItem.cost;
	                userInfo.totalSpentCash += directItem.cost;
	                BoardManager.instance().storeItem(directItem.id);
	                ViewUtil.setProcessing(false);
	                QuestManager.instance().gainItem(directItem, 1);
	    			QuestManager.instance().spendCash((int)directItem.cost, directItem);
				} 
			    else
				{
					GameActivity gvc = CallCenter.getGameActivity();
				
					gvc.setMarketTabMode(); //Need to use market tab mode or cell view item height and width will not be correctly set for the first item placed.

					MarketTabItemView.placeItemInWorld(directItem);
					
					gvc.currentItemId = directItem.id;
					// The phantom cell sits at a fixed point and is marked phantom; the cursor may
					// move it outside the board while the user picks a spot.
					Vertex phantomPoint = Vertex.make(1, 0, 1);
					Cell phantomCell = new Cell(phantomPoint, directItem.id);
					phantomCell.phantom = true;
										
					Cursor.instance().setAllowedOutside(true);
                    Cursor.instance().setAttachedCell(phantomCell);
					
					// The confirmation cursor is set up only when the board accepts the item at
					// the phantom point. Otherwise the cell stays attached to the cursor without a
					// confirmation mode.
					boolean canAdd = BoardManager.instance().canAddCell(phantomPoint, directItem.id);
					
					if(canAdd)
					{
						ConfirmModel.instance().setSuggestedMode(6); //use special confirmation cursor
						ConfirmModel.instance().setAttachedCell(phantomCell);
					}
				}
			}
			
		}
	}
	
	public void goToFPStore()
	{
	    MarketActivity.goToFPStore(this);
	}
	
	/**
	 * Runs only at level 3 or above, outside the tutorial, and with a positive cashStoreCategory.
	 * It then finds the first tab with category 99 and sends its button through tabSelected, which
	 * reads the button's tag.
	 */
	public void goToCashStore()
	{    
	    int userLevel = GameContext.instance().userInfo.getLevel();
		if(userLevel >= 3)
        {
        	if(!TutorialParser.instance().isUserInTutorial() && GameContext.instance().appConstants.cashStoreCategory > 0)
			{
        		List<MarketTab> marketTabs = GameContext.instance().marketTabs;
                for(MarketTab tab : marketTabs)
                {
                    if(tab.category == 99)
                    {
				        this.tabSelected(this.buttons[marketTabs.indexOf(tab)]);
                        break;
                    }
				}
			}
		}
	}
			
	/**
	 * The flag lives on Item objects shared with GameContext, so it must be reset before the list
	 * is rebuilt or marks from an earlier level would remain.
	 */
	private void clearMoveToFrontItems()
	{
		if( moveToFrontItems != null ) {
			for(Item i : moveToFrontItems)
			{
				i.moveToFront = false;
			}
			moveToFrontItems.clear();	
		}
	}
	
	/**
	 * Only Item entries already in currentItemList are considered, so this has to run after the
	 * list is filled.
	 */
	private void getMoveToFrontItems()
	{
		GameContext gcontext = GameContext.instance();
			
		// mark all items with minLevel equal to the current level so they are moved to the front
		if(gcontext.appConstants.moveCurrentLevelItemsToTheFront == true && 
			gcontext.userInfo.getLevel() >= gcontext.appConstants.minLevelToMoveItemsToTheFront) {
			
			if( currentItemList != null ) {
				for(Object obj : currentItemList)
				{
					if( obj instanceof Item ) {
						Item item = (Item) obj;
						if( item.minLevel == gcontext.userInfo.getLevel() ) {
							item.moveToFront = true;
							moveToFrontItems.add(item);
						}
					}
				}
			}
		}
	}

    /**
     * Items are taken from the game's item table. Virtual items are skipped, then the stored-count
     * rule applies, then the category, the subcategory (0 matches any) and isItemVisible must all
     * pass. The move-to-front marks are set before the display-order sort.
     */
    public void populateCurrentItemListWithCategory(int itemCategory, int itemSubcategory)
    {
		this.clearMoveToFrontItems();

		if( GameContext.instance().items != null ) {
			Collection<Item> items = GameContext.instance().items.values();
		
			HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
		
			for(Item item : items)
			{
				int rootId = item.getUnrotatedItemId();
                if (item.isVirtual())
                {
                    continue;
                }
				// items with this flag are only listed while the user has some stored
				if((item.flags & 4) != 0)
				{
				    // Stored items are keyed by the string form of the item's unrotated id, so
				    // rotated variants look up their base item's count.
				    UserItem userItem = storedItems.get(String.valueOf(rootId));
					if (userItem == null || userItem.count == 0)
					{
						continue;
					}
				}
				if(item.category == itemCategory)
				{
					if(itemSubcategory == 0 || item.subcategory == itemSubcategory)
					{
                        if(isItemVisible(item))
						{
						    this.currentItemList.add(item);
						}
					}
				}
			}
			// mark all items with minLevel equal to the current level so they are moved to the front
			this.getMoveToFrontItems();
			ItemBase.sortByDisplayOrder(this.currentItemList);
		}
    }

    /**
     * Returns false for null. Items of reward type 1 are gated by board size, type 2 by user
     * level, and all others by group membership.
     */
    public boolean isItemVisible(Item item)
    {
        boolean visible = false;
        if(item != null)
        {
            UserInfo userInfo = GameContext.instance().userInfo;
            
            if(item.rewardType == 1)
	        {
                Board b = Board.currentBoard();
                //possible to have both the gating items.
                if(b != null && (item.rewardValue > b.width || (item.rewardValue == b.width && item.rewardValue2 > b.height)))
                {
                    visible = true;
                }
		    }
            else if(item.rewardType == 2)
            {
                if(userInfo.getLevel() >= item.minLevel)
		        {
                    visible = true;
		        }
            }
            //if it's visible, then make sure it's not a group itself
            else
            {
                // A group value of 0 or less means no group; otherwise only the item whose id
                // equals the group id is listed, hiding the other members.
                if(item.group <= 0 || item.id == item.group)
                {
                    visible = true;
                }
            }
        }
	    return visible;
    }

    @Override
	public int rowsPerPage() {
        return 1;
    }

    /**
     * With one row per page this gives 5 items per row, the same count as itemsPerPage; the paging
     * math elsewhere relies on both being 5.
     */
    @Override
    public int itemsPerRow() {
        return this.getItemsPerPage() / rowsPerPage();
    }

    public int getItemsPerPage() {
        return 5;
    }

    @Override
    public float getItemWidth() {
        return 80;
    }

    @Override
    public float getItemHeight() {
        return 90;
    }

    @Override
    public float getHorizontalSpacing() {
        return 2;
    }

    @Override
    public float getVerticalSpacing() {
        return 0;
    }

    @Override
    public float getContentPaddingLeft() {
        return 0;
    }

    @Override
    public float getContentPaddingRight() {
        return 0;
    }

    @Override
    public float getContentPaddingTop() {
        return 0;
    }

    @Override
    public float getContentPaddingBottom() {
        return 0;
    }

    @Override
    public int getNumberOfItems() {

        return currentItemList.size(); 

    }

    @Override
    public Class<? extends View> getItemViewClass(int position)
    {
        return this.getItemViewClass(this.currentItemList.get(position));
    }

    /**
     * Every entry gets a MarketTabItemView; subclasses can override this to choose the view by the
     * entry.
     */
    public Class<? extends View> getItemViewClass(Object obj)
    {
        return MarketTabItemView.class;
    }
    
    @Override
    public void setupView(int position, View view)
    {
        // Views that are not Setupable receive no data. Market item views also refresh their state
        // after setup so they reflect current restrictions.
        if(view instanceof Setupable)
        {
            ((Setupable)view).setup(currentItemList.get(position));
            if(view instanceof MarketTabItemView)
            {
                ((MarketTabItemView)view).refreshState();
            }
        }
    }

    @Override
    public void onNumberOfPageChanged(int newNumberOfPages) {
        pageControl.setNumberOfPages(newNumberOfPages);
    }

    /**
     * Scroll-view-driven changes pass humanInteraction as false, so they update the controls but
     * do not hide the tutorial arrow.
     */
    @Override
    public void onCurrentPageChanged(int newCurrentPage) {
		this.onCurrentPageChanged(newCurrentPage, false);
    }

    public void changePage(View sender)
    {
        Integer tag = (Integer)sender.getTag();
        if(tag != null)
        {
            if (tag.intValue() == 1)
            {
                scrollView.scrollToPrevPage(true);
            }
            else
            {
                scrollView.scrollToNextPage(true);
            }
        }
        // The tap sound plays even when the sender carries no tag and no page change happens.
        AppBase.instance().playTapSound();
    }
	
	public void updateItemViews()
	{
	    // Only Refreshable views are refreshed; the scroll view may return null or an empty list
	    // before its adapter is set.
	    List<View> views = this.scrollView.getItemViews();
	    if(views != null && !views.isEmpty())
	    {
	        for(View view : views)
	        {
	            if(view instanceof Refreshable)
	            {
	                ((Refreshable)view).refresh();
	            }
	        }
        }
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only key releases are handled; presses, and keys not matched below, return false.
        if(event.getAction() == KeyEvent.ACTION_UP)
        {
            int keyCode = event.getKeyCode();
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(this.scrollView != null && this.leftScrollArrow != null)
                    {
                        // The arrow buttons are passed as senders so changePage reads their tags
                        // (1 for left, 2 for right).
                        this.changePage(this.leftScrollArrow);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(this.scrollView != null && this.rightScrollArrow != null)
                    {
                        this.changePage(this.rightScrollArrow);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return false;
                default:
                    try
                    {
                        // looked up by name since these key codes are not present on every API level
                        Field l1 = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
                        Field r1 = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
                        if (l1 != null && l1.getInt(null) == keyCode)
                        {
                            //iterate over visible and enabled tabs until we find one

                            for (int index = this.currentTab - 1; index >= 0; --index)
                            {
                                View button = this.buttons[index];
                                if (button != null && button.isEnabled() && button.getVisibility() == View.VISIBLE)
                                {
                                    this.tabSelected(button);
                                    return true; //got one
                                }
                            }
                            return false;
                        }
                        if (r1 != null && r1.getInt(null) == keyCode)
                        {
                            //iterate over visible and enabled tabs until we find one

                            for (int index = this.currentTab + 1; index < this.buttons.length - 1; ++index)
                            {
                                View button = this.buttons[index];
                                if (button != null && button.isEnabled() && button.getVisibility() == View.VISIBLE)
                                {
                                    this.tabSelected(button);
                                    return true; //got one
                                }
                            }
                            return false;
                        }
                    }
                    catch (Exception e)
                    {
                        //protect against this failing on any device for any reason
                    }
            }

        }
        return false;
        
    }

    @Override
    public S8ScrollView.FillingOrder getScrollViewFillingOrder()
    {
        return S8ScrollView.FillingOrder.ColumnFirst;
    }

	/**
	 * Updates the page control and scroll arrows for the new page
	 * @param newCurrentPage the page now shown
	 * @param humanInteraction whether the user changed the page; only then the tutorial arrow is hidden
	 */
	@Override
    public void onCurrentPageChanged(int newCurrentPage, boolean humanInteraction)
	{
		// The old page is captured first so the tutorial arrow is hidden only when a user action
		// really moved to another page.
		int oldPage = currentPage;
		currentPage = newCurrentPage;
        pageControl.setCurrentPage(currentPage);
	    if (humanInteraction && oldPage != currentPage)
	    {
	        hideTutorialArrow();
	    }

	    if(leftScrollArrow != null)
	    {
		// Each arrow is hidden on the edge page and otherwise shown and re-enabled. With a single
		// page, both arrows are hidden.
		if(pageControl.getCurrentPage() == 0)
		{
			leftScrollArrow.setVisibility(View.INVISIBLE);
		}
		else
		{
			leftScrollArrow.setVisibility(View.VISIBLE);
			leftScrollArrow.setEnabled(true);
		}
	    }
	    
	    if(rightScrollArrow != null)
	    {
		if(pageControl.getCurrentPage() == pageControl.getNumberOfPages()-1)
		{
			rightScrollArrow.setVisibility(View.INVISIBLE);
		}
		else
		{
			rightScrollArrow.setVisibility(View.VISIBLE);
			rightScrollArrow.setEnabled(true);
		}	
	    }
	}	
	

	/**
	 * Used by moveToItemAndShowMarketArrow for page math; it must return the same value as
	 * getItemsPerPage, or the arrow would land on the wrong page.
	 */
	protected int itemsPerPage()
	{
		return 5;
	}

	public void hideTutorialArrow()
	{
		// While the user is in the tutorial this does nothing, so an arrow shown by tutorial code
		// stays up through tab, page and category changes.
		if(this.tutorialArrow != null && !TutorialParser.instance().isUserInTutorial())
		{
		    this.tutorialArrow.clearAnimation();
			this.tutorialArrow.setVisibility(View.INVISIBLE);
		}
	}
}
