/*
 * Shows one item cell in the avatar market: a thumbnail button, a status badge and a price with a
 * purchase button. setup binds an Item, or null for a remove option, and then refresh reads the
 * selection from avatarMarketTabView, so that field must be set before setup with a non-null item.
 * Tapping the thumbnail toggles the item on the avatar, opens an unlock dialog or removes the
 * current item. The purchase button records a buy event, updates local balances and quests, and
 * then refreshes this cell, the avatar display and the parent's currency counters.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class AvatarItemView extends RelativeLayout implements Setupable, Refreshable, ItemUnlockedProtocol {

    // Outlets
    private S8ImageButton itemButton;
    private S8ImageButton selectedItemButton;
    private TextView costLabel;
    private ImageView costImage;
    private ImageView itemStatusImageView;
    private View costView;

    // Members
    public AvatarMarketTabView avatarMarketTabView;
    /**
     * Null means the cell offers removal of the current item instead of an item.
     */
    public Item item;
    
    // Constants
    public static final float ITEM_WIDTH = 100.0f;
    public static final float ITEM_HEIGHT = 100.0f;
    
    public AvatarItemView(Context context) {
        super(context);
        
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);    
        inflater.inflate(getLayout(), this, true);
        
        itemButton = (S8ImageButton)findViewById(R.id.item_button);
        selectedItemButton = (S8ImageButton)findViewById(ResourceHelper.getId("selected_item_button"));
        costLabel = (TextView)findViewById(ResourceHelper.getId("cost_label"));
        costImage = (ImageView)findViewById(ResourceHelper.getId("cost_image"));
        {
        	ImageButton btn = (ImageButton)findViewById(ResourceHelper.getId("purchase_button"));
        	btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View sender) {
					AvatarItemView.this.buyItem(sender);
				}
        	});
        }
        costView = findViewById(R.id.cost_view);
        itemStatusImageView = (ImageView)findViewById(ResourceHelper.getId("item_status_image_view"));
        
        View.OnClickListener tryItemButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View sender) {
				AvatarItemView.this.tryOnItem(sender);
			}
        };
		itemButton.setOnClickListener(tryItemButtonListener);
		selectedItemButton.setOnClickListener(tryItemButtonListener);
    }
    
    public int getLayout()
    {
        return ResourceHelper.getLayout("avatar_item_view");
    }
    
    @Override
    public void setup(Object item_)
    {
        item = (Item) item_;
        if (item != null){
	        itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
	        selectedItemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
        }else{
	        // No item: show the remove button instead
	        itemButton.setImageResource(ResourceHelper.getDrawable("avatar_button_remove_item"));
        }
        refresh();
    }
    
    private boolean isUnlocked()
    {
        GameContext gcontext = GameContext.instance();	
        // A null item counts as unlocked; otherwise the user's level must reach minLevel or the
        // item must report itself unlocked.
        return item == null || (item.minLevel <= gcontext.userInfo.getLevel()) || item.isUnlocked();
    }
    
    private boolean isUnlockable()
    {
        // A locked item can still be tapped when its unlockFp value is positive, which opens the
        // unlock dialog.
        return (item != null && item.unlockFp() > 0);
    }
    
    @Override
    public boolean isEnabled()
    {
        // A null item passes 0 to the tutorial check. The cell is enabled only when the tutorial
        // allows it and the item is unlocked or unlockable.
        int itemId = 0;
        if (item!=null) {
        	itemId = item.id;
        }
        return TutorialParser.instance().categoryAllowed(itemId) && (isUnlocked() || isUnlockable());
    }
    
    @Override
    public void refresh()
    {
        boolean isFree=false;
        boolean isOwned=false;
        boolean isWearingItem=false;        

    	{
    		// Free means both prices are zero. Free and null items count as owned, and other items
    		// count as owned once storage holds at least one.
    		isFree = (item==null || (item.cost==0 && item.favorCost==0));
    		if (isFree) {
    			isOwned = true;
    		} else {
    			isOwned = (item.getNumInStorage() > 0); 
    		}
    	}        
    	if (item!=null) {
    		isWearingItem = avatarMarketTabView.isItemSelected(item);
    	}
        
        {
            itemStatusImageView.setVisibility(View.VISIBLE);
	        // Badge precedence is lock first, then coin price, then gem price, then a checkmark
	        // when worn, and otherwise hidden. For example, an unowned item costing 0 coins and 5
	        // favor shows the gem badge with a price of 5.
	        if (!isUnlocked()==true)
	        {
	            S8Bitmap.setImageResource(itemStatusImageView, R.drawable.thumbnail_lock);
	        }
	        else if(!isOwned && item!=null && item!=null && item.cost > 0) {
	            // need to buy for coins 
	            S8Bitmap.setImageResource(itemStatusImageView, R.drawable.factory_item_coins);
	            costLabel.setText(StringUtil.stringWithAmount(item.cost));
	            S8Bitmap.setImageResource(costImage, R.drawable.coins_xsmall);
	        } 
	        else if(!isOwned && item!=null && item!=null && item.favorCost > 0) 
	        {
	            // need to buy for gems 
	            S8Bitmap.setImageResource(itemStatusImageView, R.drawable.factory_item_gems);
	            costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
	            S8Bitmap.setImageResource(costImage, R.drawable.gem_xsmall);
	        } 
	        else if (isWearingItem) 
	        {
	            S8Bitmap.setImageResource(itemStatusImageView, ResourceHelper.getDrawable("thumbnail_checkmark"));
	        } 
	        else 
	        {
	            itemStatusImageView.setVisibility(View.INVISIBLE);
	        }
        }
        
        
        {
        	// 0 and 4 are View.VISIBLE and View.INVISIBLE, so the price and purchase area show
        	// only for an item that is worn but not yet owned.
        	int val = isWearingItem && !isOwned ? 0 : 4;
        	costView.setVisibility(val);
        }
        
    }
        
    public void buyItem(View sender)
    {
        if(MarketActivity.checkIfUserCanBuyItem(item, 1, true, getContext())) {
            
            GameContext gc = GameContext.instance();
            
            // Available cash is cash minus the cached delta. For example, cash of 500 with a delta
            // of 100 leaves 400, so an item costing 450 first flushes the cached quantity changes.
            if(item.cost > gc.userInfo.cash - BoardManager.instance().cachedCashDelta()) {
                BoardManager.instance().flushCachedQuantityChanges();
            }
            
            // let server know
            ChangeEvent.BuyItem event = new ChangeEvent.BuyItem();
            event.time =gc.now();
            event.itemId =item.id;
            event.quantity =(1);
            gc.addChangeEvent(event);
            
            // update local client also
            UserInfo userInfo = gc.userInfo;
            // Local balances are changed to match the event so the counters update at once. Both
            // currencies are deducted because either price may be zero.
            userInfo.favorAmount -= item.favorCost;
            userInfo.totalSpentFavorPoints += item.favorCost;
            userInfo.cash -= item.cost;
            userInfo.totalSpentCash += item.cost;
            BoardManager.instance().storeItem(item.id);
        
            QuestManager.instance().gainItem(item, 1);
            QuestManager.instance().spendCash((int) item.cost, item);
        
            SoundEffect.play("cash");

            refresh();
            
            // The avatar display recomputes its unpurchased totals and undo button from the
            // updated state.
            avatarMarketTabView.avatarDisplayView.refresh();
            avatarMarketTabView.parentView.updateCoinsAndFavorPoints();
        }
    }
    
    public void dealloc() 
    {
        avatarMarketTabView = null;
    }
    
    public void tryOnItem(View sender)
    {
        playTapSound();
        if (item!=null) {
	        if (this.isUnlocked()) {
	            // An unlocked item toggles between selected and deselected. A locked item with an
	            // unlock price opens the dialog with this view passed in, and a locked item
	            // without one does nothing.
	            if (avatarMarketTabView.isItemSelected(item)) {
	                avatarMarketTabView.deselectItem(item);
	            } else {
	               avatarMarketTabView.selectItem(item);
	            }
	        } else if(isUnlockable()) {
	        	UnlockDialogView.viewWithItem(AppBase.instance().currentActivity(), item, this).show();
	        }
        }else{
        	// The null cell removes whatever the tab view currently has selected.
        	avatarMarketTabView.removeCurrentItem();
        }
    }
    

    private void playTapSound() {
		AppBase.instance().playTapSound();
	}

	public void adaptButtonEnabledState()
    {
        boolean enabled = isEnabled();
        itemButton.setEnabled(enabled);
        // Half alpha marks a disabled cell.
        itemButton.setAlpha(enabled?255:127);
    }

    @Override
    public void itemWasUnlocked(Item item_)
    {
        // An unlock can change isEnabled, so the badge and the button state are recomputed along
        // with the parent's currency counters.
        refresh();
        adaptButtonEnabledState();
        avatarMarketTabView.parentView.updateCoinsAndFavorPoints();
    }
}
