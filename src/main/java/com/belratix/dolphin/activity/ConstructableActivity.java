/*
 * Shows the parts needed to finish building, or to upgrade, the item on `cell`. The player can buy
 * missing parts with favor points, ask group members for them, or build once every part is in
 * storage. onCreate binds six part slots and the buttons, then calls refresh. refresh compares
 * each required quantity from constructingItem's parts with the storage count and enables Build
 * only when nothing is missing. Each purchase path records a change event, stores the parts,
 * deducts favor and notifies QuestManager, then calls refresh so the counts and the buy-all price
 * update.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.ConstructableItemView;

import java.util.ArrayList;

public class ConstructableActivity extends S8Activity {
	/**
	 * Cell whose item is shown; while it is null, constructingItem returns null and refresh leaves
	 * every view untouched.
	 */
	public Cell cell;

	public ImageButton closeButton;
	public TextView descriptionLabel;
	public View buildButton;
	public Button buyAllButton;
	/**
	 * Six slots, matching the six layout views and the loop bound in refresh.
	 */
	public ConstructableItemView[] partViews;

	/**
	 * These three values are forwarded to PartRequestActivity by requestPart; forceClose itself
	 * uses only onCloseExitAnimation.
	 */
	public String onClosePageName;
	public int onCloseEnterAnimation;
	public int onCloseExitAnimation;

	@Override
	protected void onCreate() {
		super.onCreate();
		
		setContentView(R.layout.constructable_activity);
		
		closeButton = (ImageButton)findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	forceClose(v);	
            }
        });		
		
		descriptionLabel = (TextView)findViewById(R.id.description_label);
		
		this.partViews = new ConstructableItemView[6];
		this.partViews[0] = (ConstructableItemView)findViewById(R.id.part_view_1);
		this.partViews[1] = (ConstructableItemView)findViewById(R.id.part_view_2);
		this.partViews[2] = (ConstructableItemView)findViewById(R.id.part_view_3);
		this.partViews[3] = (ConstructableItemView)findViewById(R.id.part_view_4);
		this.partViews[4] = (ConstructableItemView)findViewById(R.id.part_view_5);
		this.partViews[5] = (ConstructableItemView)findViewById(R.id.part_view_6);		

		buyAllButton = (Button)findViewById(R.id.buy_all_button);
		buyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	confirmBuyAllParts(v);
            }            
        });
		
		buildButton = findViewById(R.id.build_button);
		// refresh changes the Build background's alpha, and mutate() gives a plain Button its own
		// drawable so that change does not reach other views sharing the same background.
		if (buildButton instanceof S8ImageButton) {
		    ((S8ImageButton) buildButton).setUsePrivateDrawable(true);
		} else if (buildButton instanceof Button) {
		    ((Button) buildButton).getBackground().mutate();
		}
		buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	build(v);
            } 			
		});	
		
		// Fills the part slots immediately, provided `cell` was assigned before onCreate ran.
		refresh();
	}
	
	/**
	 * A cell under construction yields its own item; otherwise the current item's upgradedItem()
	 * is the target; no cell or no item gives null.
	 */
	protected Item constructingItem() {
		Item item = null;
		if (this.cell != null) {
			if (this.cell.isUnderConstruction()) {
				item = this.cell.getItem();
			} else if (this.cell.getItem() != null) {
				item = this.cell.getItem().upgradedItem();
			}
		}
		return item;
	}
	
	@Override
	public void refresh() {
		Item item = constructingItem();
		if (item == null) return;
		
		if (descriptionLabel != null) {
			descriptionLabel.setText(getResources().getString(R.string.constructable_description, item.name));
		}
		
		int buyAllGemCost = 0;
		StormHashMap parts = item.parts();
		// Slot order follows the key-set iteration order of the parts map, and each key is a part
		// item id as a string.
		ArrayList<String> partsIds = new ArrayList<String>(parts.keySet()); 
		
		boolean hasMissingParts = false;
		// Slots past the number of parts are hidden; with more than six parts the extra ones are
		// neither shown nor added to the buy-all cost.
		for (int i = 0; i < 6; ++i) {
			if (i >= partsIds.size()) {
				this.partViews[i].setVisibility(View.GONE);
			} else {
				String itemIdString = partsIds.get(i);
				Item partItem = Item.loadById(Integer.valueOf(itemIdString));
				
				this.partViews[i].partLabel.setText(partItem.name);

				this.partViews[i].partImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(partItem.imagePath));
				
				int totalQuantity = item.parts().getDictionary(itemIdString).getInt("quantity");
				int quantityInStorage = BoardManager.instance().numberOfItemsInStorage(Integer.valueOf(itemIdString));
				
				if (quantityInStorage < totalQuantity) {
					hasMissingParts = true;
					// Only the shortfall is priced, e.g. 5 needed, 2 stored and a favorCost of 3
					// adds (5 - 2) * 3 = 9.
					buyAllGemCost += (totalQuantity - quantityInStorage) * partItem.favorCost; 
					
					this.partViews[i].askFriendsButton.setVisibility(View.VISIBLE);
					this.partViews[i].askFriendsButton.setTag(partItem);
					// Listeners are set again on each refresh, and the tag carries the part Item
					// to requestPart and buyParts.
					this.partViews[i].askFriendsButton.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	requestPart(v);
			            }			            
			        });
					
					this.partViews[i].buyOneButton.setVisibility(View.VISIBLE);
					this.partViews[i].buyOneButton.setText(String.valueOf(partItem.favorCost));
					this.partViews[i].buyOneButton.setTag(partItem);
					this.partViews[i].buyOneButton.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	buyParts(v);
			            } 
			        });
					
					this.partViews[i].completedImageView.setVisibility(View.GONE);
				} else {
					// Clamps the displayed count, so 7 stored against 5 needed reads "5 / 5".
					quantityInStorage = totalQuantity;
					
					this.partViews[i].buyOneButton.setVisibility(View.GONE);
					this.partViews[i].askFriendsButton.setVisibility(View.GONE);
					
					this.partViews[i].completedImageView.setVisibility(View.VISIBLE);
				}
				this.partViews[i].quantityLabel.setText(new StringBuilder(String.valueOf(quantityInStorage)).append(" / ").append(totalQuantity).toString());
				
				this.partViews[i].setVisibility(View.VISIBLE);
			}
		}
		
		// Any shortfall dims Build to half alpha and disables it, and shows the summed shortfall
		// cost on the buy-all button.
		if (hasMissingParts) {
		    buildButton.getBackground().setAlpha(128);
			buildButton.setEnabled(false);
			
			// confirmBuyAllParts later parses this text back into the cost, so it must stay a bare
			// number.
			buyAllButton.setText(String.valueOf(buyAllGemCost));
			buyAllButton.setVisibility(View.VISIBLE);
		} else {
		    buildButton.getBackground().setAlpha(255);
			buildButton.setEnabled(true);
			
			buyAllButton.setVisibility(View.GONE);
		}		
	}

	public void confirmBuyAllParts(View sender) {
		// Pre-check against the price shown; passing null picks the View overload, whose static
		// call recomputes the price from BoardManager and checks favor again.
		int gemCost = Integer.valueOf((String)buyAllButton.getText());
		if (gemCost > GameContext.instance().userInfo.favorAmount) {
			DialogManager.instance().showDialog(this, "dialogInsufficientFP");			
		} else {
			buyAllParts(null);
		}
	}
	
	/**
	 * Static, so it can be called with only an item id. The full cost over
	 * BoardManager.missingParts is checked before any state changes, so an insufficient balance
	 * leaves everything as it was. Example: 2 of a part costing 4 plus 1 costing 10 needs 18
	 * favor.
	 */
	public static void buyAllParts(int itemId) {	
		StormHashMap parts = BoardManager.instance().missingParts(itemId);
		
		int gemCost = 0;
		for (String itemIdString : parts.keySet()) {
			Item partItem = Item.loadById(Integer.valueOf(itemIdString));
			int quantity = parts.getDictionary(itemIdString).getInt("quantity");
			gemCost += (partItem.favorCost * quantity);
		}
		
		S8Activity activity = (S8Activity)AppBase.instance().currentActivity();
		if (GameContext.instance().userInfo.favorAmount < gemCost) {
			DialogManager.instance().showDialog(activity, "dialogInsufficientFP");
			return;
		}

		// One event records the whole purchase and is added before the per-part state updates.
		ChangeEvent.BuyAllConstructableParts changeEvent = new ChangeEvent.BuyAllConstructableParts();
		changeEvent.time = GameContext.instance().now();
		changeEvent.itemId = itemId;
		GameContext.instance().addChangeEvent(changeEvent);
		
		for (String itemIdString : parts.keySet()) {
			Item partItem = Item.loadById(Integer.valueOf(itemIdString));
			int quantity = parts.getDictionary(itemIdString).getInt("quantity");

			BoardManager.instance().storeItem(partItem.id, quantity);
			
			int fpCost = partItem.favorCost * quantity;
			GameContext.instance().userInfo.favorAmount -= fpCost;
			QuestManager.instance().gainItem(partItem, quantity);
			// The cash amount reported to QuestManager is truncated to int.
			QuestManager.instance().spendCash((int)(partItem.cost * quantity), partItem);
		}

		// Only refreshes when the current screen is a ConstructableActivity, because the static
		// path can be reached from other pages.
		if (activity instanceof ConstructableActivity) {
			((ConstructableActivity)activity).refresh();
		}
	}

	public void buyAllParts(View sender) {
		// constructingItem() must not be null here, or reading its id throws.
		ConstructableActivity.buyAllParts(constructingItem().id);		
	}
	
	public void buyParts(View sender) {
		Item item = (Item)sender.getTag();
		if (item != null) {
			if (GameContext.instance().userInfo.favorAmount < item.favorCost) {
				DialogManager.instance().showDialog(this, "dialogInsufficientFP");			
			} else {
				ChangeEvent.BuyPart changeEvent = new ChangeEvent.BuyPart();
				changeEvent.time = GameContext.instance().now();
				changeEvent.itemId = item.id;
				changeEvent.quantity = 1;
				// Each press buys exactly one unit, tied to the item being constructed.
				changeEvent.constructableId = constructingItem().id;
				GameContext.instance().addChangeEvent(changeEvent);				
				
				QuestManager.instance().gainItem(item, 1);
				QuestManager.instance().spendCash((int)item.cost, item);
				
				BoardManager.instance().storeItem(item);
				GameContext.instance().userInfo.favorAmount -= item.favorCost;

				refresh();
			}
		}
	}

	public void requestPart(View sender) {
		ArrayList<StormHashMap> members = GameContext.instance().groupMembers;
		// With no group members there is no one to ask, so the player is sent to the social page's
		// invite section instead.
		if ((members == null) || (members.isEmpty())) {
			CallCenter.set("SocialActivity", "currentSection", "inviteFriend");
			AppBase.jumpToPage("SocialActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuSlideInSound);
			return;
		}
		
		Item item = (Item)sender.getTag();
		int itemId = item.id;
		// An id of 0 is ignored and no navigation happens.
		if (itemId == 0) return;
		
		// Values are stored in CallCenter under the target page's name before the jump.
		CallCenter.set("PartRequestActivity", "itemId", itemId);
		// Back from the request page returns here, while its close uses the same destination and
		// animations this screen received.
		CallCenter.set("PartRequestActivity", "onBackPageName", "ConstructableActivity");
		
		CallCenter.set("PartRequestActivity", "onClosePageName", this.onClosePageName);
		CallCenter.set("PartRequestActivity", "onCloseEnterAnimation", this.onCloseEnterAnimation);
		CallCenter.set("PartRequestActivity", "onCloseExitAnimation", this.onCloseExitAnimation);
		AppBase.jumpToPage("PartRequestActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuSlideOutSound);
	}
	
	public void forceClose(View sender) {
		// Always returns to GameActivity with no enter animation, whatever onClosePageName holds.
		AppBase.jumpToPage("GameActivity", 0, this.onCloseExitAnimation, AppBase.menuSlideInSound);	
	}
	
	public void build(View sender) {
		// Nothing changes unless BoardManager reports a successful build; then selection, cursor
		// and confirm-model attachments are cleared.
		if (BoardManager.instance().buildConstructable(this.cell)) {
			GameController.instance().setSelectedCell(null);
			Cursor.instance().setAttachedCell(null);
			// Only a suggestion in mode 4 is removed; other suggestion modes stay.
			if (ConfirmModel.instance().getSuggestedMode() == 4)  {
				ConfirmModel.instance().removeSuggestion();
			}
			ConfirmModel.instance().setAttachedCell(null);

			AppBase.instance().playSound("level_up");
			forceClose(sender);
			
		    // The cell's view is cleared and redrawn after the jump back to the game is requested.
		    this.cell.clearAssociatedView();
		    this.cell.refreshView();
		}
	}
}
