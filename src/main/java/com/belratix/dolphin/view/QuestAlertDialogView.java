/*
 * Shows a quest's alert dialog with a header, chain progress, a host picture with either intro
 * text or an expired-reward offer, and a bottom button bar chosen by quest state. init inflates
 * the layout, caches its views and wires every button. setupWithQuest then fills those views and
 * must run after init, as both constructors ensure. The bottom bar is one of three prebuilt views
 * moved into a container: expired takes precedence over new, and locked is the fallback. Button
 * handlers settle an expired quest through QuestManager, open the quest's part page, or just
 * dismiss.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.QuestPartActivity;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.utilities.QuestHelper;

public class QuestAlertDialogView extends DialogView {

    /**
     * Quest last passed to setupWithQuest. The button handlers act on it, so it stays null until
     * setup runs.
     */
    protected Quest quest;

    private TextView questHeaderLabel;
    private TextView questDialogLabel;
    private TextView questExpiredLabel;
    private RelativeLayout questPrizeView;
    private TextView questUnlockCost;
    private S8ImageView questRewardImageView;
    /**
     * May be absent from the layout; then the image-and-bubbles progress view is used instead.
     */
    private IncrementalProgressBar progressBarView;
    private View questProgressBarView;
    private ImageView questProgressImageView;
    private RelativeLayout questBubblesView;
    /**
     * After setupWithQuest it holds exactly one of the three bottom views below.
     */
    private RelativeLayout bottomViewContainer;
    private RelativeLayout bottomViewNewQuest;
    private RelativeLayout bottomViewQuestExpired;
    private RelativeLayout bottomViewQuestLocked;
    private S8ImageView hostImage;

    private View noThanksButton;
    private View buyNowButton;
    private View questLockedOkButton;
    private View questLockedUnlockNowButton;
    private View questNewOkButton;

    /**
     * Leaves quest unset, so setupWithQuest has to be called before the buttons act on a quest.
     */
    public QuestAlertDialogView(Context context) {
        super(context);
        init(context);
    }

    public QuestAlertDialogView(Context context, Quest quest) {
        super(context);
        init(context);
        setupWithQuest(quest);
    }

    /**
     * Views are found by resource names resolved through ResourceHelper. findViewById gives null
     * for a view the layout lacks, which is why progressBarView is null-checked later.
     */
    protected void init(Context context) {
        LayoutInflater mInflater = S8LayoutInflater.getInflater(context);
        mInflater.inflate(ResourceHelper.getLayout("quest_alert_dialog_view"), this, true);

        questHeaderLabel = (TextView)findViewById(ResourceHelper.getId("quest_header_label"));
        questDialogLabel = (TextView)findViewById(ResourceHelper.getId("quest_dialog_label"));
        questExpiredLabel = (TextView)findViewById(ResourceHelper.getId("quest_expired_label"));
        questUnlockCost = (TextView)findViewById(ResourceHelper.getId("quest_unlocked_cost"));
        questPrizeView = (RelativeLayout)findViewById(ResourceHelper.getId("quest_prize_view"));
        bottomViewContainer = (RelativeLayout)findViewById(ResourceHelper.getId("bottom_view_container"));
        bottomViewNewQuest = (RelativeLayout)findViewById(ResourceHelper.getId("bottom_view_new_quest"));
        bottomViewQuestExpired = (RelativeLayout)findViewById(ResourceHelper.getId("bottom_view_quest_expired"));
        bottomViewQuestLocked = (RelativeLayout)findViewById(ResourceHelper.getId("bottom_view_quest_locked"));
        hostImage = (S8ImageView)findViewById(ResourceHelper.getId("host_image"));
        questRewardImageView = (S8ImageView)findViewById(ResourceHelper.getId("quest_reward_image_view"));
        questProgressBarView = findViewById(ResourceHelper.getId("quest_progress_bar_view"));
        questProgressImageView = (ImageView)findViewById(ResourceHelper.getId("quest_progress_image_view"));
        questBubblesView = (RelativeLayout)findViewById(ResourceHelper.getId("dynamic_bubbles"));

        noThanksButton = findViewById(ResourceHelper.getId("no_thanks_button"));
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                declineClicked();
            }
        });
        buyNowButton = findViewById(ResourceHelper.getId("buy_now_button"));
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buyNowClicked();
            }
        });
        // Both the locked OK and the unlock-now buttons end in a dismiss with no other effect.
        questLockedOkButton = findViewById(ResourceHelper.getId("quest_locked_ok_button"));
        questLockedOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        questLockedUnlockNowButton = findViewById(ResourceHelper.getId("quest_locked_unlock_now_button"));
        questLockedUnlockNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                unlockNowClicked();
            }
        });
        questNewOkButton = findViewById(ResourceHelper.getId("quest_new_ok_button"));
        questNewOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getStartedClicked();
            }
        });

        progressBarView = (IncrementalProgressBar)findViewById(ResourceHelper.getId("progress_bar_view"));

    }

    /**
     * Setup the dialog view using the passed quest.
     *
     * @param quest Quest used to setup dialog view.
     */
    public void setupWithQuest(Quest quest) {
        this.quest = quest;
        questHeaderLabel.setText(quest.title);

        // Chain quests show the part index out of the chain length in whichever progress widget
        // the layout provides. Other quests set it INVISIBLE, which keeps its space in the layout.
        if (quest.isChain()) {
            if(progressBarView != null) {
                progressBarView.setVisibility(View.VISIBLE);
                progressBarView.setBarProgress(quest.chainLength(), quest.chainPart());
            } else {
                questProgressBarView.setVisibility(View.VISIBLE);
                QuestHelper.setBarProgress(quest.chainLength(), quest.chainPart(), questProgressImageView, questBubblesView);
            }
        }
        else {
            if(progressBarView != null)
                progressBarView.setVisibility(View.INVISIBLE);
            else
                questProgressBarView.setVisibility(View.INVISIBLE);
        }

        // Expired quests show the prize view and expired label and hide the dialog label; the
        // other branch does the reverse.
        if (quest.isExpired()) {
            // host image
            hostImage.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(quest.expiredChainImage()));

            // reward image
            String rewardImage = quest.chainRewardImageName();

            if(rewardImage != null) {
                // Names starting with thumb resolve as item thumbnails, and other names as quest
                // images. A null name leaves the reward image unchanged.
                if (rewardImage.startsWith("thumb")) {
                    // thumbnail images
                    rewardImage = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(rewardImage);
                } else {
                    // big images
                    rewardImage = ImageUtilExtensions.questThumbnailImageUrlWithFileName(rewardImage);
                }

                questRewardImageView.setImageUrl(rewardImage);
            }

            String expiredChainRewardText = quest.expiredChainRewardText();
            // turn %@ placeholders into Java's %s
            expiredChainRewardText = expiredChainRewardText.replace("%@", "%s");
            // The converted placeholders are filled in order with the cost and then the
            // favor-points label; "Buy for %@ %@" becomes "Buy for %s %s" and reads as the cost
            // followed by the label.
            questExpiredLabel.setText(String.format(expiredChainRewardText, quest.expiredChainRewardCost(), getContext().getResources().getString(R.string.favor_points)));

            questPrizeView.setVisibility(View.VISIBLE);
            questExpiredLabel.setVisibility(View.VISIBLE);
            questDialogLabel.setVisibility(View.INVISIBLE);
        } else {
            String image = null;
            String text = null;

            // Image and text come from introView first. Each falls back to detailsView separately
            // and only while still null, so an intro with text but no image borrows just the
            // image.
            if (quest.introView != null) {
                image = quest.introView.getString("image");
                text = quest.introView.getString("text");
            }

            if (image == null && quest.detailsView != null) {
                image = quest.detailsView.getString("image");
            }

            // host image
            hostImage.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(image));

            if (text == null && quest.detailsView != null) {
                text = quest.detailsView.getString("text");
            }

            // dialog label
            questDialogLabel.setText(text);
            questDialogLabel.setVisibility(View.VISIBLE);
            questExpiredLabel.setVisibility(View.INVISIBLE);
            questPrizeView.setVisibility(View.INVISIBLE);
        }

        // remove the existing button view before setting new button view
        bottomViewContainer.removeAllViews();
        // Branch order sets precedence: expired wins over new, and any quest that is neither gets
        // the locked bar.
        if (quest.isExpired()) {
            // remove quest expired view from its parent container if it is already added

            if (bottomViewQuestExpired.getParent() != null) {
                ((RelativeLayout)bottomViewQuestExpired.getParent()).removeView(bottomViewQuestExpired);
            }
            // Android's addView rejects a child that already has a parent, hence the detach above
            // from wherever the view sits, such as its place in the inflated layout.
            bottomViewContainer.addView(bottomViewQuestExpired);
            bottomViewQuestExpired.setVisibility(View.VISIBLE);
        } else if (quest.isNew()) {
            // remove quest new view from its parent container if it is already added

            if (bottomViewNewQuest.getParent() != null) {
                ((RelativeLayout)bottomViewNewQuest.getParent()).removeView(bottomViewNewQuest);
            }
            bottomViewContainer.addView(bottomViewNewQuest);
            bottomViewNewQuest.setVisibility(View.VISIBLE);
        } else {
            // remove quest locked view from its parent container if it is already added

            if (bottomViewQuestLocked.getParent() != null) {
                ((RelativeLayout)bottomViewQuestLocked.getParent()).removeView(bottomViewQuestLocked);
            }
            bottomViewContainer.addView(bottomViewQuestLocked);
            bottomViewQuestLocked.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assigns the quest to the QuestPartActivity instance before jumpToPage, so it is in place
     * when that page opens. It then dismisses the dialog and passes the instance to
     * S8Activity.releaseInstance.
     */
    public void getStartedClicked() {
        QuestPartActivity questPartActivity = S8Activity.instance(QuestPartActivity.class);
        // set parameters
        questPartActivity.quest = quest;

        AppBase.jumpToPage("QuestPartActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuSlideInSound);
        dismiss();
        S8Activity.releaseInstance(questPartActivity);
    }

    /**
     * The flag passed to finishExpiredQuest is the only difference between buying (true) here and
     * declining (false) below.
     */
    public void buyNowClicked() {
        // finish the expired quest, buying it
        QuestManager.instance().finishExpiredQuest(quest, true);
        // dismiss the alert dialog view
        dismiss();
    }

    public void declineClicked() {
        // finish the quest
        QuestManager.instance().finishExpiredQuest(quest, false);
        // dismiss the alert dialog view
        dismiss();
    }

    /**
     * Behaves the same as the locked OK button.
     */
    public void unlockNowClicked() {
        // dismiss the alert dialog view
        dismiss();
    }
}
