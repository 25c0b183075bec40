/*
 * Builds the quest header panel for a quest and later releases its images. The constructor
 * inflates the layout and looks up the child views once. setQuest then fills the guide image and
 * swaps either the chain or the part layout into the background container. For a chain it also
 * sets the reward image and shows progress through whichever progress view the layout provides.
 * dealloc unbinds drawables and nulls every reference, so it must come after the last setQuest
 * call.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.utilities.QuestHelper;

/**
 * Quest header view that shows the quest description either in the chain layout
 * (with reward image and progress) or in the part layout, depending on isChain.
 */
public class QuestPartHeaderView extends FrameLayout {
    
    /**
     * Each field below through progressBarView is set once in init from the inflated layout.
     */
    private ImageView questProgressImageView;
    private ViewGroup chainQuestView;
    private ViewGroup partQuestView;
    private ViewGroup questBackgrContainer;
    private ViewGroup questBubblesView;
    private TextView chainQuestDescriptionLabel;
    private TextView questDescriptionLabel;
    private S8ImageView questGuideImageView;
    private S8ImageView questRewardImageView;
    private IncrementalProgressBar progressBarView;
    /**
     * These three stay null until dealloc looks them up, and they are used only there.
     */
    private ImageView imageView2;
    private ImageView imageView5;
    private Button button1;

    /**
     * The view has only this constructor, so it is built in code rather than inflated from XML
     * with attributes.
     */
    public QuestPartHeaderView(Context context) {
        super(context);
        init();
    }

    
    private void init() {
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        // Passing true attaches the inflated layout to this FrameLayout, so the findViewById calls
        // below search this view's own children.
        li.inflate(ResourceHelper.getLayout("quest_part_header_view"), this, true);
        
        questProgressImageView = (ImageView) findViewById(ResourceHelper.getId("chained_quest_progress_image_view"));
        chainQuestView = (ViewGroup) findViewById(ResourceHelper.getId("chain_quest_view"));
        partQuestView = (ViewGroup) findViewById(ResourceHelper.getId("part_quest_view"));
        questBackgrContainer = (ViewGroup) findViewById(ResourceHelper.getId("quest_background_container"));
        questBubblesView = (ViewGroup) findViewById(ResourceHelper.getId("chained_quest_bubbles_view"));
        chainQuestDescriptionLabel = (TextView) findViewById(ResourceHelper.getId("chain_quest_description_label"));
        questDescriptionLabel = (TextView) findViewById(ResourceHelper.getId("quest_description_label"));
        questGuideImageView = (S8ImageView) findViewById(ResourceHelper.getId("quest_guide_image_view"));
        questRewardImageView = (S8ImageView) findViewById(ResourceHelper.getId("quest_reward_image_view"));
        // progressBarView may be null if the layout has no such id, and setQuest checks for that.
        progressBarView = (IncrementalProgressBar) findViewById(ResourceHelper.getId("progress_bar_view"));
    }
    
    public void setQuest(Quest quest) {
        
        // Both the description text and the guide image file name come from the quest's
        // detailsView map under the keys "text" and "image".
        StormHashMap detailsView = quest.detailsView;
        String description = detailsView.getString("text");
        String guideImagePath = detailsView.getString("image");
        // A file name starting with "thumb", such as "thumb_sword", gets an item thumbnail URL.
        // Any other name gets a quest thumbnail URL.
        if (guideImagePath.startsWith("thumb")) {
            guideImagePath = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(guideImagePath);
        } else {
            guideImagePath = ImageUtilExtensions.questThumbnailImageUrlWithFileName(guideImagePath);
        }
        questGuideImageView.setImageUrl(guideImagePath);

        //remove all views
        questBackgrContainer.removeAllViews();
        // Clearing the container first leaves only the chosen layout in it. Because the old child
        // is detached, a repeat call can add the same view again.
        if (quest.isChain()) {
            questBackgrContainer.addView(chainQuestView);
            chainQuestDescriptionLabel.setText(description);
            
            String rewardImage = quest.chainRewardImageName();
            // The reward image uses the same "thumb" prefix rule as the guide image.
            if (rewardImage.startsWith("thumb")) {
                rewardImage = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(rewardImage);
            } else {
                rewardImage = ImageUtilExtensions.questThumbnailImageUrlWithFileName(rewardImage);
            }

            questRewardImageView.setImageUrl(rewardImage);
            // With a progress bar, the chain length and current part (for example 5 and 2) go
            // straight to it. Otherwise QuestHelper draws progress into the image and bubbles
            // views.
            if (progressBarView != null) {
                progressBarView.setBarProgress(quest.chainLength(), quest.chainPart());
            } else {
                QuestHelper.setBarProgress(quest.chainLength(), quest.chainPart(), questProgressImageView, questBubblesView);
            }
        } else {
            questBackgrContainer.addView(partQuestView);
            questDescriptionLabel.setText(description);
        }
    }
    
	/**
	 * Unbinds drawables from every child, forces the two URL image holders to drop their images,
	 * then nulls all fields. Any later setQuest would fail on the null fields.
	 */
	public void dealloc(){
	    S8ActivityBase.unbindDrawables(questProgressImageView);
        S8ActivityBase.unbindDrawables(chainQuestView);
        S8ActivityBase.unbindDrawables(partQuestView);
        S8ActivityBase.unbindDrawables(questBackgrContainer);
        S8ActivityBase.unbindDrawables(questBubblesView);
        S8ActivityBase.unbindDrawables(chainQuestDescriptionLabel);
        S8ActivityBase.unbindDrawables(questDescriptionLabel);
        S8ActivityBase.unbindDrawables(questGuideImageView);
        S8ActivityBase.unbindDrawables(questRewardImageView);
        S8ActivityBase.unbindDrawables(progressBarView);
        
        // These views are found through generated R ids instead of ResourceHelper, just before
        // their drawables are unbound.
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView5 = (ImageView) findViewById(R.id.imageView5);
        button1 = (Button) findViewById(R.id.button1);
        S8ActivityBase.unbindDrawables(imageView2);
        S8ActivityBase.unbindDrawables(imageView5);
        S8ActivityBase.unbindDrawables(button1);
        // The null checks cover a repeat call, which finds these fields already nulled by the
        // previous call.
        if (questGuideImageView != null) {
            questGuideImageView.getHolder().clearImageNow();
        }
        if (questRewardImageView != null) {
            questRewardImageView.getHolder().clearImageNow();
        }

        
        
        questProgressImageView = null;
        chainQuestView = null;
        partQuestView = null;
        questBackgrContainer = null;
        questBubblesView = null;
        chainQuestDescriptionLabel = null;
        questDescriptionLabel = null;
        questGuideImageView = null;
        questRewardImageView = null;
        progressBarView = null;
        imageView2 = null;
        imageView5 = null;
        button1 = null;
	}
}
