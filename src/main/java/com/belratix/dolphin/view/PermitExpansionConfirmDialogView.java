/*
 * Shows the confirmation dialog for buying one expansion, which needs a number of permit items
 * plus a coin or gem price. The constructor inflates the layout, wires five buttons and calls
 * refresh. refresh reads the expansion, the stored permit count and the player's balances from the
 * GameContext singleton, then toggles the needed/ready views and enables or disables the Expand
 * button. Buy All buys the missing permits and calls refresh again; Expand rechecks neighbors,
 * gems and coins before asking BoardManager to add the expansion; Ask Friends hands the permit id
 * to the part request page. Each of these looks the expansion up again by expansionId rather than
 * holding the object.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.Expansion;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.DialogManager;

public class PermitExpansionConfirmDialogView extends DialogView {
	protected TextView currencyCostLabel;
	protected ImageView currencyCostImage;
    protected TextView numberOfPermitLabel;
	
    protected View coinsNeededView;
    protected View coinsReadyView;
    protected View permitsNeededView;
    protected View permitsReadyView;
    
    protected Button askFriendsButton;
	protected Button buyAllButton;
	protected Button expandButton;
	protected Button cancelButton;
	protected Button closeButton;
	
	/**
	 * Key of the expansion in GameContext.expansions after String.valueOf; refresh, buyExpansion
	 * and buyPermits each fetch the Expansion with it when they run.
	 */
	private int expansionId;
	/**
	 * Context given to the constructor, later passed to DialogManager for the insufficient-funds
	 * and invite-neighbor dialogs.
	 */
	private Context context;
	
	/**
	 * Outside the package and subclasses, instances come from getViewWithBlockExpansion;
	 * expansionId must be stored before initWithBlockExpansion runs, because its refresh call
	 * reads the field, not the parameter.
	 */
	protected PermitExpansionConfirmDialogView(Context con, int expansionId_) {
		super(con);
		context = con;
		expansionId = expansionId_;
		initWithBlockExpansion(expansionId);
	}

	protected void initWithBlockExpansion(int expansionId_) {
		// The layout is attached to this dialog (attachToRoot true), so the findViewById calls
		// below search the inflated children.
		LayoutInflater li = S8LayoutInflater.getInflater(getContext());
		li.inflate(ResourceHelper.getLayout("permit_expansion_confirm_dialog_view"), this, true);

		// Get all the UI elements from the Xml file
		currencyCostLabel = (TextView) findViewById(ResourceHelper.getId("currency_cost_label"));
		currencyCostImage = (ImageView) findViewById(ResourceHelper.getId("currency_cost_image"));
		numberOfPermitLabel = (TextView) findViewById(ResourceHelper.getId("number_of_permit_label"));

		coinsNeededView = findViewById(ResourceHelper.getId("coins_needed_view"));
		coinsReadyView = findViewById(ResourceHelper.getId("coins_ready_view"));
		permitsNeededView = findViewById(ResourceHelper.getId("permits_needed_view"));
		permitsReadyView = findViewById(ResourceHelper.getId("permits_ready_view"));
		
		askFriendsButton = (Button) findViewById(ResourceHelper.getId("ask_friends_button"));
		buyAllButton = (Button) findViewById(ResourceHelper.getId("buy_all_button"));
		expandButton = (Button) findViewById(ResourceHelper.getId("expand_button"));
		cancelButton = (Button) findViewById(ResourceHelper.getId("cancel_button"));
		closeButton = (Button) findViewById(ResourceHelper.getId("close_button"));
		
		// setup button callback
		askFriendsButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	askFriends();
	        }
	    });
		buyAllButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	buyPermits();
	        }
	    });
		expandButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	buyExpansion();
	        }
	    });
		cancelButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	closeButtonClicked();
	        }
	    });
		closeButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	closeButtonClicked();
	        }
	    });
		
		// Runs only after every field is bound, because refresh writes to all the labels and views
		// found above.
		refresh();
	}

	/**
	 * Can be called again at any time, as buyPermits does after a purchase, since it only reads
	 * GameContext and sets view state.
	 */
	public void refresh() {
		GameContext gc = GameContext.instance();
		Expansion expansion = (Expansion) gc.expansions.get(String.valueOf(expansionId));
		
		// A missing stored-items map, or no entry for the permit id, counts as zero permits owned.
		int ownedPermits = 0;
        if (gc.storedItems() != null) {
	        UserItem userItem = gc.storedItems().get(String.valueOf(gc.appConstants.expansionPermitId));
	        if (userItem != null) {
	        	ownedPermits = userItem.count;
	        }
        }

		// Shows owned over required: 2 owned of 5 gives "2/5" and a requiredNumPermits of 3;
		// owning 5 or more makes it zero or negative, which takes the ready branch below.
		numberOfPermitLabel.setText(String.valueOf(ownedPermits)	+ "/" + expansion.numPermits);
    	int requiredNumPermits = expansion.numPermits - ownedPermits;

    	// Show what is needed or ready
    	// Permit
    	if (requiredNumPermits > 0) {
    		permitsNeededView.setVisibility(View.VISIBLE);
    		permitsReadyView.setVisibility(View.INVISIBLE);
    	} else {
    		permitsNeededView.setVisibility(View.INVISIBLE);
    		permitsReadyView.setVisibility(View.VISIBLE);
    	}
    	
    	// Update the permit cost
    	int partId = gc.appConstants.expansionPermitId;
        Item part = Item.loadById(partId);
        if (part != null) {
        	// Price of the missing permits in gems: a permit favorCost of 3 with 3 missing makes
        	// the button read 9. If the permit item cannot be loaded, the button keeps its
        	// previous text.
        	buyAllButton.setText(String.valueOf(part.favorCost * requiredNumPermits));
        }
        
		UserInfo userInfo = gc.userInfo;
		int cashCost = expansion.cost;
		int fpCost = expansion.favorCost;
		
		// Update the cost here
		if (fpCost > 0) {
			S8Bitmap.setImageResource(currencyCostImage, ImageUtil.getResourceIdByName("gem_small.png"));
			currencyCostLabel.setText(StringUtil.stringWithAmount(fpCost));
		} else {
			S8Bitmap.setImageResource(currencyCostImage, ImageUtil.getResourceIdByName("coins_small.png"));
			currencyCostLabel.setText(StringUtil.stringWithAmount(cashCost));
		}

		// See if the player has enough fp and cash
		if (userInfo.favorAmount >= fpCost && userInfo.cash >= cashCost) {
			coinsReadyView.setVisibility(View.VISIBLE);
			coinsNeededView.setVisibility(View.INVISIBLE);
		} else {
			coinsReadyView.setVisibility(View.INVISIBLE);
			coinsNeededView.setVisibility(View.VISIBLE);
		}
		
    	// See if we can enable the Expand button or not
    	if ((permitsReadyView.getVisibility() == View.VISIBLE) && (coinsReadyView.getVisibility() == View.VISIBLE)) {
	    	expandButton.setEnabled(true);
	    	expandButton.getBackground().setAlpha(255);
    	} else {
	    	expandButton.setEnabled(false);
	    	expandButton.getBackground().setAlpha(50);
    	}
	}
	
    /**
     * Factory for the dialog; construction already inflates it and fills it from GameContext.
     */
    public static PermitExpansionConfirmDialogView getViewWithBlockExpansion(Context con, int expansionId_) {
    	return new PermitExpansionConfirmDialogView(con, expansionId_);
    }

    /**
     * Checks run in a fixed order (neighbors, then gems, then coins), and only the first failing
     * one shows its dialog. When all pass, gems are used whenever the expansion has a gem price,
     * and the dialog closes only if BoardManager returns the new UserExpansion; otherwise it stays
     * open.
     */
    public void buyExpansion() {
        Expansion expansion = (Expansion) GameContext.instance().expansions.get(String.valueOf(expansionId));
        UserInfo userInfo = GameContext.instance().userInfo;
        
        if (userInfo.groupSize < expansion.groupSize) {
        	DialogManager.instance().showDialog(context, "dialogInsufficientNeighbors");
        } else if (userInfo.favorAmount < expansion.favorCost) {
        	DialogManager.instance().showDialog(context, "dialogInsufficientFP");
        } else if (userInfo.cash < expansion.cost) {
        	DialogManager.instance().showDialog(context, "dialogInsufficientCash");
    	} else {
            boolean useFp = (expansion.favorCost > 0);
            com.belratix.dolphin.model.UserExpansion newExpansion = BoardManager.instance().addExpansion(expansionId, useFp);
            if (newExpansion != null) {
            	this.dismiss();
            }
        }
    }

    /**
     * Buys exactly the missing permits in one step. A permit id of 0, a permit item that fails to
     * load, or no missing permits makes this do nothing.
     */
    public void buyPermits() {
        int partId = GameContext.instance().appConstants.expansionPermitId;
        
    	if (partId != 0) {   		
    		Expansion expansion = (Expansion) GameContext.instance().expansions.get(String.valueOf(expansionId));
    		int ownedPermits = 0;
    		GameContext gc = GameContext.instance();
            UserItem userItem = gc.storedItems().get(String.valueOf(gc.appConstants.expansionPermitId));
            if (userItem != null) {
            	ownedPermits = userItem.count;
            }
            int neededPermits = expansion.numPermits - ownedPermits;
            if (neededPermits > 0) {
        		UserInfo userInfo = GameContext.instance().userInfo;
        		Item part = Item.loadById(partId);
                
        		if (part != null) {
        			// Both totals scale with the missing count: a favorCost of 3, a cost of 10 and
        			// 2 missing permits need 6 gems and 20 coins, and either shortfall returns
        			// before any state changes.
        			int totalFpCost = part.favorCost * neededPermits;
        			if (userInfo.favorAmount < totalFpCost) {
        				DialogManager.instance().showDialog(context, "dialogInsufficientFP");
        				return;
        			}
        			
	        		int totalCashCost = ((int)part.cost) * neededPermits;
	               	if (userInfo.cash < totalCashCost) {
	               		DialogManager.instance().showDialog(context, "dialogInsufficientCash");
	               		return;
	               	}
	               	
	                // Log the purchase as a change event
	                ChangeEvent.BuyPart changeEvent = new ChangeEvent.BuyPart();
	                changeEvent.time = GameContext.instance().now();
	                changeEvent.itemId = part.id;
	                changeEvent.quantity = neededPermits;
	                GameContext.instance().addChangeEvent(changeEvent);
	
	                QuestManager.instance().gainItem(part, neededPermits);
	                QuestManager.instance().spendCash((int)part.cost * neededPermits, part);
	            	BoardManager.instance().storeItem(part.id, neededPermits);            	
	            	
	            	// Balances are adjusted after the item is stored, and refresh then redraws the
	            	// counts, the costs and the Expand button state.
	            	userInfo.adjustFavorAmount(totalFpCost);
	            	userInfo.adjustCashAmount(totalCashCost);
	            	// RefreshUI all the cash/coin display
	            	refresh();
	            	return;
        		}
            }
    	}
    }
    
    /**
     * With no group members there is no one to ask, so the dialog closes and the invite-neighbor
     * action runs instead.
     */
    public void askFriends() {
        // Ask friends doesn't make sense if the user doesn't have neighbors, let's show the invite neighbor dialog instead.
        if (GameContext.instance().groupMembers == null ||
        	GameContext.instance().groupMembers.size() == 0) {
            // Show the invite neighbor dialog instead.
        	this.dismiss();
            DialogManager.instance().handleAction(context, "inviteNeighbor");
            return;
        }
        
        int partId = GameContext.instance().appConstants.expansionPermitId;
        if (partId != 0) {           
            // Pass the item id to the part request controller
            CallCenter.set("PartRequestActivity", "itemId", partId);

            // Closing the part request page goes back to the game page
            CallCenter.set("PartRequestActivity", "onClosePageName", "GameActivity");
            CallCenter.set("PartRequestActivity", "onCloseEnterAnimation", R.anim.slide_up);
            CallCenter.set("PartRequestActivity", "onCloseExitAnimation", R.anim.slide_down);

            // The page parameters are stored in CallCenter before jumpToPage, so the part request
            // page can find the permit id and its return page and animations when it opens.
            AppBase.jumpToPage("PartRequestActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideOutSound);
           	this.dismiss();
        }
    }

    public void closeButtonClicked() {
    	this.dismiss();
    }}
