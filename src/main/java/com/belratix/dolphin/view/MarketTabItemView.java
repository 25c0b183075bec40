/*
 * Shows one market item as a tile and turns touches on it into purchases, unlocks or placement on
 * the board. setup binds an Item and fits its name to the tile, then refreshState works out the
 * badges, cost and lock display from shared game state in GameContext, BoardManager and
 * TutorialParser; refresh and itemWasUnlocked run it again. A listener on the item button passes
 * raw touch events to onTouchEvent. That method records lastTouch on touch down, calls onDrag once
 * the finger has moved more than 15 pixels, and calls touchUp on release. Draggable items attach a
 * phantom Cell to the Cursor during a drag and are committed on release, while other items go
 * through handleRewardPressed; the clickPossible flag ties these steps of one gesture together.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;

/**
 * Meets Refreshable through refresh and ItemUnlockedProtocol through itemWasUnlocked, and both of
 * them rerun refreshState.
 */
public class MarketTabItemView extends RelativeLayout implements 
	Setupable, ItemUnlockedProtocol, Refreshable {
	
	public final static float ITEM_HEIGHT = 90.0f;
	public final static float ITEM_WIDTH = 80.0f;
	
	/**
	 * Bound by setup. The refresh, touch and purchase methods all read it, so none of them may run
	 * before setup has received an Item.
	 */
	public Item item;

	public ImageButton itemButton;
	public TextView itemNameLabel;
	public View itemInventoryView;
	public TextView itemInventoryLabel;
	public TextView costLabel;
	public ImageView costImage;
	public ImageView newImageView;
	public ImageView saleImageView;
	public S8ImageView itemImage;
	public TextView neighborLabel;
	public View unlockView;
	public ImageButton leftInfoButton;
	public ImageButton infoButton;
	public ImageButton constructableInfoButton;
	public TextView unlockCostLabel;
	
	public View limitedTimeOverlay;
	public TextView timeLeftLabel;
	
	/**
	 * Storage count for this item, set by refreshState through setNumberInStorage. Zero means the
	 * item has to be paid for, and that is the only case checkItemUsable checks.
	 */
	public int numberInStorage;
	/**
	 * Set on touch down when the tutorial allows this item, and cleared once a drag or a release
	 * has used up the gesture, so one touch starts at most one placement or purchase.
	 */
	public boolean clickPossible;
	
	/**
	 * Raw screen point of the last accepted touch. It is null between gestures, so move events are
	 * ignored until the next touch down.
	 */
	protected CGPoint lastTouch = null;
	/**
	 * The only write to this field in this class is in onDrag, which clears it once a drag starts
	 * placing the item.
	 */
	public boolean allowScrolling;
	
	public MarketTabItemView(Context context) {
		super(context);

		// Inflates whatever layout getLayout returns into this view. A subclass can override
		// getLayout to change the layout, as long as the new layout keeps the same child ids.
		LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
		inflater.inflate(this.getLayout(), this, true);
		
		this.itemButton =  (ImageButton)this.findViewById(R.id.item_button);
		this.itemNameLabel = (TextView)this.findViewById(R.id.item_name_label);
		this.itemInventoryView = this.findViewById(R.id.item_inventory_view);
		this.itemInventoryLabel = (TextView)this.findViewById(R.id.item_inventory_label);
		this.costLabel = (TextView)this.findViewById(R.id.cost_label);
		this.costImage =  (ImageView)this.findViewById(R.id.cost_image);
		this.newImageView =  (ImageView)this.findViewById(R.id.new_image_view);
		this.saleImageView =  (ImageView)this.findViewById(R.id.sale_image_view);
		this.itemImage = (S8ImageView)this.findViewById(R.id.item_image);
		// Some children are looked up by name through ResourceHelper. constructableInfoButton,
		// limitedTimeOverlay and timeLeftLabel are null-checked later, so layouts may leave them
		// out.
		this.leftInfoButton = (ImageButton)this.findViewById(ResourceHelper.getId("left_info_button"));
		this.infoButton = (ImageButton)this.findViewById(R.id.info_button);
		this.constructableInfoButton = (ImageButton)this.findViewById(ResourceHelper.getId("constructable_Info_button"));
		this.neighborLabel = (TextView)this.findViewById(R.id.neighbor_label);
		this.unlockView = this.findViewById(R.id.unlock_view);
		this.unlockCostLabel = (TextView)this.findViewById(ResourceHelper.getId("unlock_cost_label"));
		
		this.limitedTimeOverlay = this.findViewById(ResourceHelper.getId("limited_time_overlay"));
		this.timeLeftLabel = (TextView)this.findViewById(ResourceHelper.getId("time_left_label"));
		
		// The listener hands the event to this view's onTouchEvent but returns false, so the
		// button still runs its own touch handling as well.
		this.itemButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MarketTabItemView.this.onTouchEvent(event);
				return false;
			}
		});
		
	    this.leftInfoButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View button) {
	    		MarketTabItemView.this.showInfo();
	    	}
	    });
	    
	    this.infoButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		MarketTabItemView.this.showCrateInfo();
	    	}
	    });
	    
	    // The constructable info button gets a click handler only when the layout contains it.
	    if (this.constructableInfoButton != null) {
	    this.constructableInfoButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		MarketTabItemView.this.showConstructableInfo();
	    	}
	    });
	    }
		
	}
	
	protected int getLayout() {
		return ResourceHelper.getLayout("market_tab_item_view");
	}
	
	/**
	 * Any argument that is not an Item is ignored and leaves the view unbound.
	 */
	public void setup(Object arg) {
		if (arg instanceof Item) {
			this.item = (Item)arg;

			this.itemNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
			this.itemNameLabel.setPadding(0, 0, 0, 0);
			this.itemNameLabel.setText(this.item.namePlural);
			
			this.itemImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(this.item.imagePath));

			// Sizes are measured with a copy of the label's Paint, so trying out sizes never
			// changes the label itself.
			float density = this.getResources().getDisplayMetrics().density;
			Paint paint = new Paint();
			paint.set(this.itemNameLabel.getPaint());
			// The target width is 78 dip in pixels. At density 2.0 that is 156 px, and the search
			// starts at a text size of 20 px.
			int textWidth = (int)(78.0f * density);
			float textSize = 10.0f * density;
			this.itemNameLabel.setPadding(0, (int)(-1.0f * this.getResources().getDisplayMetrics().density), 0, 0);
			// shrink the text until the name fits the label width
			do {
				paint.setTextSize(textSize);
				float curWidth = paint.measureText(this.item.namePlural);
				// Stops at the first size whose measured width is under the target, or at 4 px
				// even if the text still overflows. For example, at density 2 a name measuring 180
				// px at 20 px and scaling linearly tries 20, 19, 18 and then fits at 17 (153 px).
				if (curWidth < textWidth || textSize <= 4.0f) {
					break;
				} else {
					textSize -= 1.f;
				}
			} while (true);
			// Applied in pixels because textSize was already multiplied by density.
			this.itemNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			// The crate info button shows only when rewardType is 5, the user flag allows it and
			// the user's level has reached minLevel. INVISIBLE keeps the button's layout space.
			if (this.item.rewardType == 5 && GameContext.instance().userInfo.showCrateInfoButton && this.item.minLevel <= GameContext.instance().userInfo.getLevel()) {
				this.infoButton.setVisibility(View.VISIBLE);
			} else {
				this.infoButton.setVisibility(View.INVISIBLE);
			}
			
			this.adaptButtonEnabledState();
			this.refreshState();			
		}
	}
	
	public void refresh() {
		this.refreshState();
	}
	
	public void refreshState() {
		// Storage is counted under the item's unrotated id.
		this.setNumberInStorage(BoardManager.instance().numberOfItemsInStorage(this.item.getUnrotatedItemId()));
		// Every indicator is first reset to its default so a reused tile carries nothing over from
		// an earlier state. The branches below then switch on only what applies.
		this.itemInventoryView.setVisibility(View.INVISIBLE);

		this.newImageView.setVisibility(View.INVISIBLE);
		ViewUtil.setAlpha(this.itemImage, 0xff);
		ViewUtil.setAlpha(this.itemButton, 0xff);
		this.itemButton.setEnabled(true);

		this.costImage.setVisibility(View.VISIBLE);
		this.costLabel.setVisibility(View.VISIBLE);
		this.neighborLabel.setVisibility(View.INVISIBLE);

		
		this.unlockView.setVisibility(View.INVISIBLE);

		
		// The first matching case wins. A group smaller than required shows minGroupSize minus
		// one, so 4 reads "3 neighbors". Flag bit 4 hides the cost. A positive favorCost shows
		// gems; otherwise coins are shown.
		if (this.item.minGroupSize > GameContext.instance().userInfo.groupSize) { 
			this.neighborLabel.setText((this.item.minGroupSize - 1) + " neighbors");
			this.neighborLabel.setVisibility(View.VISIBLE);
			this.costImage.setVisibility(View.INVISIBLE);
			this.costLabel.setVisibility(View.INVISIBLE);
		} else if ((this.item.flags & 4) != 0) {
			this.costImage.setVisibility(View.INVISIBLE);
			this.costLabel.setVisibility(View.INVISIBLE);
		} else if (this.item.favorCost > 0) {
			S8Bitmap.setImageResource(this.costImage, R.drawable.gem_xsmall);
			this.costLabel.setText(StringUtil.stringWithAmount(this.item.favorCost));
		} else {
			S8Bitmap.setImageResource(this.costImage, R.drawable.coins_xsmall);
			this.costLabel.setText(StringUtil.stringWithAmount(this.item.cost));
		}
		
		// The left info button appears only for non-empty help text, which showInfo displays.
		if (this.item.helpText != null && this.item.helpText.length() > 0) {
	    	this.leftInfoButton.setVisibility(View.VISIBLE);
	    } else {
	    	this.leftInfoButton.setVisibility(View.INVISIBLE);
	    }
		
		// For this app variant both labels are drawn in a dark grey of 20, 20, 20.
		if (AppBase.FASHION_STORY()) {
			int color = 20;
			this.itemNameLabel.setTextColor(Color.argb(255, color, color, color));
			this.costLabel.setTextColor(Color.argb(255, color, color, color));
		}

		// A level lock overrides the cost display above. The lock icon replaces the cost, a
		// minLevel of 1000 shows "Goal" instead of a level, and the tile is dimmed with alpha
		// values out of 255 that depend on the variant.
		if (this.item.minLevel > GameContext.instance().userInfo.getLevel() && !this.item.isUnlocked()) {
			S8Bitmap.setImageResource(this.costImage, R.drawable.thumbnail_lock_small);
			if (this.item.minLevel == 1000) {
				this.costLabel.setText("Goal");
			} else {
				this.costLabel.setText("Level " + this.item.minLevel);
			}
			if (AppBase.FASHION_STORY()) {
				ViewUtil.setAlpha(this.itemImage, 191);
				ViewUtil.setAlpha(this.itemButton, 216);
			} else if (AppBase.NIGHTCLUB_STORY() || AppBase.RESTAURANT_STORY()) {
				ViewUtil.setAlpha(this.itemImage, 127);
				ViewUtil.setAlpha(this.itemButton, 51);
			} else {
				ViewUtil.setAlpha(this.itemImage, 191);
				ViewUtil.setAlpha(this.itemButton, 153);
			}
			
			this.costLabel.setVisibility(View.VISIBLE);
			this.costImage.setVisibility(View.VISIBLE);
			this.neighborLabel.setVisibility(View.INVISIBLE);

			// A positive unlockFp keeps the button enabled and shows the unlock cost, and touchUp
			// then offers UnlockDialogView. With no unlock price the button is disabled.
			if (this.item.unlockFp() > 0) {
				this.unlockView.setVisibility(View.VISIBLE);
				this.unlockCostLabel.setText(String.valueOf(this.item.unlockFp()));
		    	this.leftInfoButton.setVisibility(View.INVISIBLE);
			} else {
				this.itemButton.setEnabled(false);
				if (AppBase.FASHION_STORY()) {
					this.itemNameLabel.setTextColor(Color.WHITE);
					this.costLabel.setTextColor(Color.WHITE);
			    }
			}
		} else if (this.numberInStorage > 0) {
			this.itemInventoryLabel.setText("x" + this.numberInStorage);
			this.itemInventoryView.setVisibility(View.VISIBLE);
		} else if (this.item.featured || this.item.moveToFront){
			this.newImageView.setVisibility(View.VISIBLE);
		}
		
		// Sale
		if (this.saleImageView != null) {
			boolean marked = false;
			// Scans the global sale list one entry at a time. A match switches to the sale
			// background and shows the sale badge. With no match the normal background is
			// restored, so refreshing after a sale ends clears the sale look.
			ArrayList<Integer> saleItemIds = GameContext.instance().saleItems;
			for(Integer itemId : saleItemIds) {
				if (itemId.intValue() == this.item.id) {
					S8Bitmap.setBackgroundResource(this.itemButton, R.drawable.thumbnail_backgr_sale);
					this.saleImageView.setVisibility(View.VISIBLE);
					marked = true;
					break;
				}
			}
			
			if (!marked) {
				S8Bitmap.setBackgroundResource(this.itemButton, R.drawable.thumbnail_backgr);
				this.saleImageView.setVisibility(View.INVISIBLE);
			}
		}
		
		if (this.constructableInfoButton != null) {
			// Hidden whenever copies are in storage; otherwise shown only for constructable items.
			if (this.numberInStorage > 0) {
				this.constructableInfoButton.setVisibility(View.INVISIBLE);
			} else if (this.item.isConstructable()) {
				this.constructableInfoButton.setVisibility(View.VISIBLE);
			} else {
				this.constructableInfoButton.setVisibility(View.INVISIBLE);
			}
		}
		
		// A positive expiryTime shows the limited-time overlay with the text from getTimeLeft.
		// Both views are optional in the layout.
		if (this.item.expiryTime > 0) {
			if (this.limitedTimeOverlay != null) this.limitedTimeOverlay.setVisibility(View.VISIBLE);
			if (this.timeLeftLabel != null) {
				this.timeLeftLabel.setVisibility(View.VISIBLE);
				this.timeLeftLabel.setText(this.item.getTimeLeft());
			}
		} else {
			if (this.limitedTimeOverlay != null) this.limitedTimeOverlay.setVisibility(View.INVISIBLE);
			if (this.timeLeftLabel != null) this.timeLeftLabel.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shows the item's help text in a generic message dialog with the success header image.
	 */
	public void showInfo() {
		StormHashMap dictionary = new StormHashMap();
		dictionary.put("headerImage", "header_success.png");
		dictionary.put("description", this.item.helpText);
		MessageDialogView dialog = MessageDialogView.getView(this.getContext(), dictionary);
		dialog.show();
	}
	
	/**
	 * Opens the crate dialog, keyed by this item's id.
	 */
	public void showCrateInfo() {
		StormHashMap infoDictionary = new StormHashMap();
		infoDictionary.put("crateId", this.item.id);
		CrateInfoView dialog = CrateInfoView.getView(this.getContext(), infoDictionary);
		dialog.show();

	}
	
	/**
	 * Fills the constructable message resource with the item's singular name.
	 */
	public void showConstructableInfo() {
		MessageDialogView dialog = MessageDialogView.getViewWithSuccessMessage(this.getContext(),
				String.format(this.getResources().getString(R.string.constructable_info_message), this.item.name));
		dialog.show();
	}
	
	/**
	 * Shows the inventory badge for a positive value but never hides it. refreshState hides it
	 * right after this call and shows it again only for items that are not locked.
	 */
	public void setNumberInStorage(int value) {
		this.numberInStorage = value;
		if (this.numberInStorage > 0) {
			this.itemInventoryLabel.setText(String.valueOf(this.numberInStorage));
			this.itemInventoryView.setVisibility(View.VISIBLE); 
		}
	}

	public void playTapSound() {
		AppBase.instance().playTapSound();
	}
	
	/**
	 * Any copy in storage passes without checks. Otherwise group size, then cash, then favor
	 * points are checked. The first failure shows its dialog, unless an overlay is already
	 * showing, and returns false.
	 */
	protected boolean checkItemUsable() {
		boolean foundProblem = false;
		boolean showingOverlay = ViewUtil.showingOverlay();
		
		if (this.numberInStorage == 0) {
			if (this.item.minGroupSize > GameContext.instance().userInfo.groupSize) {
				if (!showingOverlay) DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientNeighbors");
				foundProblem = true;
			} else if (this.item.cost > GameContext.instance().userInfo.cash)
			{
				if (!showingOverlay) DialogManager.instance().showInsufficientCashDialog(this.getContext(), this.item.id);
				foundProblem = true;
			} else if (this.item.favorCost > GameContext.instance().userInfo.favorAmount)
			{
				if (!showingOverlay) DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientFP");
				foundProblem = true;
			} 
		} 
		
		return !foundProblem;
	}

	/**
	 * Checks group size, favor points, cash and level, in that order, which differs from
	 * checkItemUsable. Only when all pass does it act on rewardType: 3, 4 and 5 go to
	 * MarketActivity actions, and any other type with width 0 is bought through buyItem. The
	 * market tab mode is refreshed only on this path.
	 */
	public void handleRewardPressed() {
		if (this.item.minGroupSize > GameContext.instance().userInfo.groupSize) {
			DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientNeighbors");
		} else if (this.item.favorCost > GameContext.instance().userInfo.favorAmount) {
			DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientFP");
		} else if (this.item.cost > GameContext.instance().userInfo.cash) {
			DialogManager.instance().showInsufficientCashDialog(this.getContext(), this.item.id);
		} else if (this.item.minLevel > GameContext.instance().userInfo.getLevel()) {
			Log.d("Storm8", "Should be unreachable");
		} else {
			if (this.item.rewardType == 3) {
				MarketActivity.fertilizerSelected(this.item.favorCost);
			} else if (this.item.rewardType == 4) {
				MarketActivity.fertilizeAll();
			} else if (this.item.rewardType == 5) {
				MarketActivity.buyCrate(this.item.id);
			} else if (this.item.width == 0) {
				buyItem(this.item.id);
			}
			CallCenter.getGameActivity().refreshMarketTabMode();			
		}
	}
	
	/**
	 * Result of the buy request. It ends the processing state that buyItem started, shows whatever
	 * dialog the response describes, and refreshes the market tab only when the response reports
	 * success.
	 */
	public void receiveBuyItemResponse(StormHashMap res) {
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(this.getContext(), res);
		boolean success = res.getBoolean("success");
		if (success) {
			CallCenter.getGameActivity().refreshMarketTabView();
		}
	}
	
	/**
	 * When the cost is more than the cash left after cached deltas, the cached quantity changes
	 * are flushed before the request. For example, cash 500 with a cached delta of 200 leaves 300,
	 * so a cost of 400 forces a flush.
	 */
	public void buyItem(int selectedItemId) {
		ViewUtil.setProcessing(true);
		Item item = Item.loadById(selectedItemId);
		if (item.cost > GameContext.instance().userInfo.cash - BoardManager.instance().cachedCashDelta()) {
			BoardManager.instance().flushCachedQuantityChanges();
		}
		// The response comes back through the delegate to receiveBuyItemResponse.
		StormApi.instance().buyItem(selectedItemId, new StormApiRequestDelegate() {
			@Override
			public void apiCalledWithResult(StormHashMap res) {
				MarketTabItemView.this.receiveBuyItemResponse(res);
			}
		});
	}
	
	
	/**
	 * Outside the tutorial the enabled state is left alone. Inside it, the button is enabled only
	 * for items the tutorial allows.
	 */
	public void adaptButtonEnabledState() {
		if (TutorialParser.instance().isUserInTutorial()) {
			this.itemButton.setEnabled(TutorialParser.instance().categoryAllowed(this.item.id));
		}
	}

	/**
	 * Only rewardType 0 items can be dragged onto the board. Every other type acts on release
	 * through handleRewardPressed.
	 */
	public boolean isDraggable() {
		return this.item.rewardType == 0;
	}
	
	/**
	 * Marks a possible click only when the tutorial allows this item. For draggable items it also
	 * sets the ground-tile and wall placement flags, and the wall check runs whatever the
	 * ground-tile result was.
	 */
	public void touchDown() {
		if (TutorialParser.instance().categoryAllowed(this.item.id)) {
			this.clickPossible = true;
			if (this.isDraggable()) {
				if (this.item.isGroundTile()) {
					// tell the shop that we have a click
					CallCenter.getGameActivity().setPlacingGroundTile(true);
				} if (this.item.isWallDecoration() || this.item.isWallTile()) {
					// tell the shop that we have a click
					CallCenter.getGameActivity().setPlacingWallItems(true);
				}
			}
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// marketTabView can be null, so the tutorial arrow is hidden only when the view exists.
		MarketTabView marketTabView = CallCenter.getGameActivity().marketTabView;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (marketTabView != null) marketTabView.hideTutorialArrow();
			this.touchDown();
			if (this.isDraggable()) {			
				// Draggable items pass the same raw coordinates to RawInputHandler, so board input
				// sees the start of the gesture.
				RawInputHandler.instance().touchesBegan(event.getRawX(), event.getRawY());
			}
			this.lastTouch  = new CGPoint(event.getRawX(), event.getRawY());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.touchUp(event);
			if (this.isDraggable()) {						
				RawInputHandler.instance().touchesEnded(event.getRawX(), event.getRawY());
			}
			this.lastTouch = null;
	    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    	// A move counts only after travelling more than 15 pixels from the last accepted
	    	// point. For example, (100,100) to (109,112) is exactly 15 and is ignored. The
	    	// reference point moves only on accepted moves, so slow drags add up.
	    	if (this.lastTouch != null && this.distanceBetweenTouches(this.lastTouch, new CGPoint(event.getRawX(), event.getRawY())) > 15.0f) {
	    		this.onDrag(event);
				// Board move events are sent only after onDrag has attached a cell to the cursor.
				if (this.isDraggable() && Cursor.instance().getAttachedCell() != null) {			
					RawInputHandler.instance().touchesMoved(event.getRawX(), event.getRawY());
				}
	    		this.lastTouch  = new CGPoint(event.getRawX(), event.getRawY());	    		
	    	}
	    }
		// The event is always consumed so that the move and up events of the gesture keep
		// arriving.
		return true;
	}
	
	/**
	 * Dragging is off during the tutorial. Otherwise it cancels the scheduled scroll selector and,
	 * on the first qualifying move of a possible click, attaches a phantom Cell at the world point
	 * under the finger to both Cursor and ConfirmModel.
	 */
	public void onDrag(MotionEvent event) {
		if (!TutorialParser.instance().isUserInTutorial()) {
			
			GameController.instance().removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");
			
			if (this.isDraggable() && this.clickPossible) {
				// Items that are locked and not unlocked stay in the tab. clickPossible is still
				// cleared below, so later moves in the same gesture do nothing.
				if (checkItemUsable() && (this.item.minLevel <= GameContext.instance().userInfo.getLevel() || this.item.isUnlocked())) {
					this.allowScrolling = false;
					CallCenter.getGameActivity().minimizeMarketTabs();
					Vertex vPoint = null;
					// If converting the point throws, the touch is skipped and clickPossible stays
					// set, so a later move can try again.
					try {
						vPoint = DriveEngine.currentScene.worldPointFromScreenPoint(new CGPoint(event.getRawX(), event.getRawY()));
					} catch (IllegalArgumentException e) {
						//if we are outside of the screen, ignore this touch event for now
					}

					if (vPoint == null) {
						return;
					}
					CallCenter.getGameActivity().setCurrentItemId(this.item.id);
					Cell cell = new Cell(vPoint, this.item.id);
					cell.phantom = true;
					Cursor.instance().setAllowedOutside(true);
					Cursor.instance().setAttachedCell(cell);
					ConfirmModel.instance().setSuggestedMode(6);
					ConfirmModel.instance().setAttachedCell(cell);
				}

				this.clickPossible = false;
			}
		}
	}
	
	/**
	 * A release ends the gesture in one of three ways. A tap on a non-draggable item runs
	 * handleRewardPressed. A draggable item released without an attached drag enters placement
	 * mode or offers an unlock. A finished drag commits the attached cell's position.
	 */
	public void touchUp(MotionEvent event) {

		GameController.instance().removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");
		if (!this.isDraggable() && this.clickPossible) {
			if (this.item.isGroundTile()) {
				CallCenter.getGameActivity().setPlacingGroundTile(false);
			}
			this.handleRewardPressed();
			this.clickPossible = false;
		} else {
			Cell attachedCell = Cursor.instance().getAttachedCell();
			// Either the drag never attached a cell or no cell is attached at all, and both cases
			// are handled as a tap that selects the item.
			if (this.clickPossible || attachedCell == null) {
				this.clickPossible = false;
				if (this.checkItemUsable()) {
					// A locked item that can be unlocked with favor points opens UnlockDialogView,
					// with this view passed as the ItemUnlockedProtocol target.
					if (this.item.minLevel > GameContext.instance().userInfo.getLevel() && !this.item.isUnlocked() && this.item.unlockFp() > 0) {
						//if this item is not unlocked and can be unlocked with FP
						(new UnlockDialogView(this.getContext(), this.item, this)).show();
					} else {
						
						GameActivity gvc = CallCenter.getGameActivity();
						
						gvc.setMode(6);
						gvc.setCurrentItemId(this.item.id);
						// hide tab
						gvc.minimizeMarketTabs();
						gvc.showInfoMessage("Tap on an empty space to place this item", 0, 3);
						
						if (TutorialParser.instance().isUserInTutorial()) {
							TutorialParser.instance().marketSelectedItem(item.id);
						}					
					}
				}
			} else {
				// Drag finished. Pending drag events are dropped and the suggestion is removed
				// before the attached cell's position is used.
				GameInputHandler.instance().removePendingDragEvents();
					
				Vertex position = attachedCell.getPoint();
				ConfirmModel.instance().removeSuggestion();

				if (TutorialParser.instance().isUserInTutorial()) {
					TutorialParser.instance().tapThatDidNotConfirm(position);
				}				
				
				int newAction = 7;
				
				// additional check for table items dragged to put chairs on
				int tableItemId = BoardManager.instance().alignChairWithTable(position, this.item.id);
				
				// The wrapper carries the id returned by alignChairWithTable rather than
				// this.item.id.
				ActionWrapper wrapper = ActionWrapper.wrapperWithAction(newAction, position, tableItemId);
				
				// Wall decorations take their rotation from the cursor cell's view when that view
				// is a GroundAndWallDriveStar.
				if (this.item.isWallDecoration()) {
					Cell cursorCell = Cursor.instance().getAttachedCell();
					if (cursorCell.associatedView() instanceof GroundAndWallDriveStar) {
						GroundAndWallDriveStar wds = (GroundAndWallDriveStar)cursorCell.associatedView();
						wrapper.itemRotation = wds.getItemOrientation();
					}
				}
				
				// The current item id and the cursor cell's id are switched to the returned id
				// only when ActionTransitions accepts the wrapper.
				if (ActionTransitions.isValidAction(wrapper)) {
					CallCenter.getGameActivity().setCurrentItemId(tableItemId);
					Cursor.instance().getAttachedCell().setItemId(tableItemId);
				}
				
			}
		}
	}

	/**
	 * Euclidean distance in raw screen pixels, compared against the 15-pixel move threshold.
	 */
	protected float distanceBetweenTouches(CGPoint p1, CGPoint p2) {
	    return (float)Math.sqrt((p2.x-p1.x)*(p2.x-p1.x) + (p2.y-p1.y)*(p2.y-p1.y));
	}
	
	/**
	 * Called after an unlock, so the tile redraws without its lock state.
	 */
	@Override
	public void itemWasUnlocked(Item unlockedItem) {
		this.refreshState();
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Starts placing an item without going through a tile. It writes mode and currentItemId
	 * directly, sets the placement flags from the item type, hides the tabs and shows the
	 * placement hint. Unlike touchUp, it notifies the tutorial whether or not the user is in it.
	 */
	public static void placeItemInWorld(Item item) {
		GameActivity gvc = CallCenter.getGameActivity();
		gvc.mode = 6;
		gvc.currentItemId = item.id;
		gvc.setPlacingGroundTile(item.isGroundTile());
		gvc.setPlacingWallItems(item.isWallDecoration() || item.isWallTile());
		gvc.minimizeMarketTabs();
		gvc.showInfoMessage("Tap on an empty space to place this item", 0, 3);
		TutorialParser.instance().marketSelectedItem(item.id);
	}

}
