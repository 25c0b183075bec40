/*
 * Shows the end-of-quest dialog. init inflates the layout and looks up its views; setupWithQuest
 * then fills in the header, the chain progress, the host picture, the dialog text, one currency
 * reward and the XP reward from a Quest. When the quest grants or unlocks an item, setupWithQuest
 * also swaps the item-reward panel into the prize container. The granted item id is kept in a
 * field, so that when the accept button is clicked, dismissed can send an animal that is not yet
 * on the home board to GameActivity for placement before closing. setupWithQuest must run after
 * init because it uses the views init finds; the two-argument constructor calls them in that
 * order.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.utilities.QuestHelper;

public class QuestCompleteDialogView extends DialogView {
    
    private S8ImageView hostImage;
    private S8ImageView questItemRewardImageView;

    private TextView questDialogLabel;
    
    private TextView questHeaderLabel;
    
    private TextView questNormalCashLabel;
    private TextView questNormalXPLabel;
    private TextView questItemRewardCashLabel;
    private TextView questItemRewardXPLabel;
    
    private RelativeLayout questPrizeViewContainer;
    private RelativeLayout questNormalRewardView;
    private RelativeLayout questItemRewardView;
    
    private ImageView questNormalCashImageView;
    private ImageView questItemRewardCashImageView;
    
    private ImageView questNormalXPImageView;
    private ImageView questItemRewardXPImageView;
   
    private AbsoluteLayout questProgressBarView;
    private ImageView questProgressImageView;
    private RelativeLayout questBubblesView;
    
    public static String onCollectPageName = null;
    
    /**
     * Set to quest.rewardItemId by setupWithQuest when that id is non-zero, and to 0 when the
     * quest has neither a reward item nor an unlock item. dismissed reads it to decide whether to
     * start placement.
     */
    private int rewardItemId;
    
    private Button acceptButton;
    
    /**
     * May be absent from the layout. When findViewById returns null here, setupWithQuest falls
     * back to questProgressBarView, which QuestHelper fills.
     */
    private IncrementalProgressBar progressBarView;
    
    /**
     * Leaves every reward view as the layout defines it; the caller must call setupWithQuest
     * before showing the dialog.
     */
    public QuestCompleteDialogView(Context context) {
    	super(context);
    	init(context);
    }
    public QuestCompleteDialogView(Context context, Quest quest) {
    	super(context);
    	init(context);
        setupWithQuest(quest);
    }

    protected void init(Context context) {
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        // Inflates with attachToRoot true, so the layout's views become children of this dialog
        // and the findViewById calls below can find them.
        li.inflate(ResourceHelper.getLayout("quest_complete_dialog_view"), this, true);
        
        questHeaderLabel = (TextView) findViewById(ResourceHelper.getId("quest_header_label"));
        questDialogLabel = (TextView) findViewById(ResourceHelper.getId("quest_dialog_label"));
        
        questNormalCashLabel = (TextView) findViewById(ResourceHelper.getId("quest_normal_cash_label"));
        questNormalXPLabel = (TextView) findViewById(ResourceHelper.getId("quest_normal_xp_label"));
        questItemRewardCashLabel = (TextView) findViewById(ResourceHelper.getId("quest_item_reward_cash_label"));
        questItemRewardXPLabel = (TextView) findViewById(ResourceHelper.getId("quest_item_reward_xp_label"));
        
        questPrizeViewContainer = (RelativeLayout) findViewById(ResourceHelper.getId("quest_prize_view_container"));
        questNormalRewardView = (RelativeLayout) findViewById(ResourceHelper.getId("quest_normal_reward_view"));
        questItemRewardView = (RelativeLayout) findViewById(ResourceHelper.getId("quests_item_reward_view"));
        hostImage = (S8ImageView) findViewById(ResourceHelper.getId("host_image"));
        questItemRewardImageView = (S8ImageView) findViewById(ResourceHelper.getId("quest_item_reward_image_view"));
        
        // Kept hidden until setupWithQuest finds a reward or unlock item to display.
        if (questItemRewardImageView != null) {
            questItemRewardImageView.setVisibility(View.INVISIBLE);
        }
        
        
        questNormalCashImageView = (ImageView) findViewById(ResourceHelper.getId("quest_normal_cash_image_view"));
        questItemRewardCashImageView = (ImageView) findViewById(ResourceHelper.getId("quest_item_reward_cash_image_view"));
        
        questNormalXPImageView = (ImageView) findViewById(ResourceHelper.getId("quest_normal_xp_image_view"));
        questItemRewardXPImageView = (ImageView) findViewById(ResourceHelper.getId("quest_item_reward_xp_image_view"));
        
        questProgressBarView = (AbsoluteLayout) findViewById(ResourceHelper.getId("quest_progress_bar_view"));
        questProgressImageView = (ImageView) findViewById(ResourceHelper.getId("quest_progress_image_view"));
        questBubblesView = (RelativeLayout) findViewById(ResourceHelper.getId("dynamic_bubbles"));
        
        

        acceptButton = (Button) findViewById(ResourceHelper.getId("accept_button"));
        
        acceptButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Clicking accept goes through accepted to dismissed, which may start placement
                // before the dialog closes.
                accepted();
            }
        });

        progressBarView = (IncrementalProgressBar) findViewById(ResourceHelper.getId("progress_bar_view"));

    }

    public void setupWithQuest(Quest quest) {
        // A missing or blank "title" falls back to quest.title. With no rewardView at all, the
        // header keeps the layout's own text.
        if (quest.rewardView != null) {
            String headerText = quest.rewardView.getString("title");
            if (headerText == null || headerText.trim().length() == 0) {
                headerText = quest.title;
            }
            questHeaderLabel.setText(headerText);
        }
        if (quest.isChain()) {
            if (progressBarView != null) {
                progressBarView.setVisibility(View.VISIBLE);
                // chainPart() plus one is passed as the filled count, so a quest with chainPart 0
                // in a 3-part chain shows 1 of 3.
                progressBarView.setBarProgress(quest.chainLength(), quest.chainPart()+1);
            } else {
                questProgressBarView.setVisibility(View.VISIBLE);
                QuestHelper.setBarProgress(quest.chainLength(), quest.chainPart()+1, questProgressImageView, questBubblesView);
            }
        } else {
            if (progressBarView != null) {
                progressBarView.setVisibility(View.INVISIBLE);
            } else {
                questProgressBarView.setVisibility(View.INVISIBLE);
            }
        }
        
        if (quest.rewardView != null) {
            
            // Assumes hostImage exists in the layout, since it is not null-checked, unlike
            // questItemRewardImageView.
            String hostImagePath = ImageUtilExtensions.questThumbnailImageUrlWithFileName(quest.rewardView.getString("image"));
            hostImage.setImageUrl(hostImagePath);
        }
        
        String dialogText = null;
        
        if (quest.rewardView != null) {
            dialogText = quest.rewardView.getString("text");
        }
        // If neither view supplies "text", the label is given null.
        if (dialogText == null && quest.detailsView != null) {
            dialogText = quest.detailsView.getString("text");   // fall back to the quest details text
        }
        questDialogLabel.setText(dialogText);
        
        
        
        
        
        // Only one currency is shown, chosen in the order favor points, then cash, then food. For
        // example, with rewardFavorPoints 0 and rewardCash 150, the coins_small icon and the
        // formatted 150 are used.
        String coinImageName = null;
        String coinText = null;
        if (quest.rewardFavorPoints != 0) {
            coinImageName = "gem_small";
            coinText = StringUtil.stringWithAmount(quest.rewardFavorPoints);
        } else if (quest.rewardCash != 0) {
            coinImageName = "coins_small";
            coinText = StringUtil.stringWithAmount(quest.rewardCash);
        } else if (quest.rewardFood != 0) {
            coinImageName = "food_small";
            coinText = StringUtil.stringWithAmount(quest.rewardFood);
        }
        
        
        if (coinImageName != null) {
            // The normal panel and the item panel get the same icon and text, so whichever panel
            // ends up in the container is already filled.
            S8Bitmap.setImageResource(questNormalCashImageView, ResourceHelper.getDrawable(coinImageName));
            S8Bitmap.setImageResource(questItemRewardCashImageView, ResourceHelper.getDrawable(coinImageName));

        } else {
            // With no currency reward, both icons and, in the next block, both labels are hidden
            // rather than left showing layout defaults.
            questNormalCashImageView.setVisibility(View.INVISIBLE);
            questItemRewardCashImageView.setVisibility(View.INVISIBLE);
        }
        if (coinText != null) {
            questNormalCashLabel.setText(coinText);
            questItemRewardCashLabel.setText(coinText);
        } else {
            questNormalCashLabel.setVisibility(View.INVISIBLE);
            questItemRewardCashLabel.setVisibility(View.INVISIBLE);
        }
        
        
        if (quest.rewardExperience != 0) {
            // XP is shown as a plain number, not formatted through StringUtil.stringWithAmount
            // like the currency amounts.
            String xpText = String.valueOf(quest.rewardExperience);
            questNormalXPLabel.setText(xpText);
            questItemRewardXPLabel.setText(xpText);
        } else {
            // Zero XP hides both the label and its icon in both panels.
            questNormalXPLabel.setVisibility(View.INVISIBLE);
            questItemRewardXPLabel.setVisibility(View.INVISIBLE);
            questNormalXPImageView.setVisibility(View.INVISIBLE);
            questItemRewardXPImageView.setVisibility(View.INVISIBLE);
        }
        
        
        if (quest.rewardItemId == 0 && quest.rewardUnlockItemId == 0) {
            rewardItemId = 0;
        } else {
            if (quest.rewardItemId != 0) {
                rewardItemId = quest.rewardItemId;
                // Assumes loadById finds the item, because rewardItem is used without a null
                // check, unlike the unlock branch below.
                Item rewardItem = Item.loadById(quest.rewardItemId);
                questItemRewardImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(rewardItem.imagePath));
                questItemRewardImageView.setVisibility(View.VISIBLE);
            }
            
            // Runs after the reward-item branch, so when a quest has both ids, the unlocked item's
            // picture replaces the reward item's.
            if (quest.rewardUnlockItemId != 0) {
                Item unlockedItemEntry = Item.loadById(quest.rewardUnlockItemId);
                if (unlockedItemEntry != null && questItemRewardImageView != null) {
                    questItemRewardImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(unlockedItemEntry.imagePath));
                    questItemRewardImageView.setVisibility(View.VISIBLE);
                }
            }
            
            // A view can be added to only one parent at a time, so the item panel is detached from
            // wherever the layout placed it before being re-added.
            if (questItemRewardView.getParent() != null) {
                ((RelativeLayout)questItemRewardView.getParent()).removeView(questItemRewardView);
            }
            questItemRewardView.setVisibility(View.VISIBLE);
            // Clearing the container removes the normal-reward panel if it was there, leaving the
            // item panel as the only prize display.
            questPrizeViewContainer.removeAllViews();
            questPrizeViewContainer.addView(questItemRewardView);
        }
        
        // Plays on every call, including when setupWithQuest is called again on the same dialog.
        SoundEffect.play("celebratory_sfx");

    }
	
	/**
	 * Delegates to dismissed, so accepting and dismissing run the same placement check.
	 */
	@Override
	public void accepted() {
		dismissed();
	}

	public void dismissed() {
		// switch to the game page with placement mode
		Item rewardItemEntry = Item.loadById(rewardItemId);
		// Placement starts only for an animal that is being placed on the home board and is not
		// already on that board. The rewardItemId != 0 test keeps an id of 0 from ever qualifying.
		if ((rewardItemEntry != null) && (rewardItemId != 0) && rewardItemEntry.isAnimal()) {
		    if (GameContext.instance().isCurrentBoardHome() && 
		    		!BoardManager.instance().isItemOnBoard(rewardItemId)) {
    			// The page switch comes first so that CallCenter.getGameActivity returns the
    			// activity that receives the item id and the placement game mode.
    			AppBase.jumpToPage("GameActivity", 0,
    					R.anim.slide_down_in, AppBase.menuSlideInSound);
    			GameActivity gvc = CallCenter.getGameActivity();
    			gvc.setCurrentItemId(rewardItemId);
    			gvc.placeItemInWorldWithGameMode(9);
		    }
		}
		// Runs in every case, so the dialog closes whether or not placement was started.
		super.dismiss();
	}
}
