/*
 * A list row that shows one quest task, either as an in-progress row with hint, progress, go and
 * skip buttons, or as a completed row with just the name. The layout is inflated once, and
 * setupWithQuestTask can be called again to refill the same views. questTask is set by setup and
 * read by both click handlers, so setup must run before a button is tapped. The go button passes
 * the task's action to DialogManager. The skip button asks PurchaseManager whether the favor-point
 * cost is affordable and only then tells QuestManager to skip. dealloc releases drawables and
 * nulls the view fields, so the row must not be set up afterwards.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.QuestTask;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.utilities.PurchaseManager;

import java.util.ArrayList;

public class QuestPartRowView extends FrameLayout {
    /**
     * The task from the last setup call; it stays null until then, and skipTask, questAction and
     * progressString all dereference it.
     */
    private QuestTask questTask;
    
    private ViewGroup partRowViewContainer;
    private ViewGroup inProgressRowView;
    private ViewGroup completedRowView;
    private S8ImageView inProgressIconImageView;
    private S8ImageView completedIconImageView;
    private TextView inProgressDescriptionLabel;
    private TextView inProgressNameLabel;
    private TextView completedNameLabel;
    private TextView inProgressStepLabel;
    private TextView inProgressSkipCostLabel;
    private Button inProgressGoButton;
    /**
     * The go button's own layout params, captured in init before setup can move the button, so it
     * can be put back in its slot.
     */
    private ViewGroup.LayoutParams inProgressGoButtonFrame;
    private Button inProgressSkipButton;    

    /**
     * These image views are looked up and released only in dealloc.
     */
    private ImageView imageView01;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private ImageView imageView5;

    public QuestPartRowView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // which is why the findViewById calls below find them.
        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        inflater.inflate(ResourceHelper.getLayout("quest_part_row_view"), this, true);
        
        partRowViewContainer = (ViewGroup)findViewById(R.id.part_row_view_container);
        inProgressRowView = (ViewGroup)findViewById(R.id.in_progress_row_view);
        completedRowView = (ViewGroup)findViewById(R.id.completed_row_view);             
        inProgressIconImageView = (S8ImageView)findViewById(R.id.in_progress_icon_image_view);
        completedIconImageView = (S8ImageView)findViewById(R.id.completed_icon_image_view);
        inProgressDescriptionLabel = (TextView)findViewById(R.id.in_progress_description_label);
        inProgressNameLabel = (TextView)findViewById(R.id.in_progress_name_label);
        completedNameLabel = (TextView)findViewById(R.id.completed_name_label);
        inProgressStepLabel = (TextView)findViewById(R.id.in_progress_step_label);        
        inProgressSkipCostLabel = (TextView)findViewById(R.id.in_progress_skip_cost_label);        
        inProgressGoButton = (Button)findViewById(R.id.in_progress_go_button);
        inProgressGoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                questAction();
            }            
        });
        inProgressGoButtonFrame = inProgressGoButton.getLayoutParams();
        inProgressSkipButton = (Button)findViewById(R.id.in_progress_skip_button);
        inProgressSkipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTask();
            }            
        });        
    }
 
    public void setupWithQuestTask(QuestTask task) {
        questTask = task;
                
        // The go button shows only for a task that has an action in a quest that is not guided.
        // INVISIBLE keeps its space in the layout. When actionButtonText is null, the button keeps
        // whatever text it already had, which on a reused row may come from an earlier task.
        if (questTask.action != null && !questTask.quest().isGuided()) {
            inProgressGoButton.setVisibility(View.VISIBLE);
            if (questTask.actionButtonText != null) {
                inProgressGoButton.setText(questTask.actionButtonText);
            }
        } else {
            inProgressGoButton.setVisibility(View.INVISIBLE);
        }

        // Both sub-rows start inside the container. Clearing it and adding one back shows exactly
        // one of them. The fields keep the detached sub-row, so a later call can add it again.
        partRowViewContainer.removeAllViews();        
        
        if (!task.displayComplete()) {
            partRowViewContainer.addView(inProgressRowView);
            inProgressNameLabel.setText(task.text);
            if (task.hint != null) {
                inProgressDescriptionLabel.setText(task.hint);
                inProgressDescriptionLabel.setVisibility(View.VISIBLE);
            } else {
                inProgressDescriptionLabel.setVisibility(View.INVISIBLE);
            }
            // The text comes from progressString, for example "3 / 10".
            inProgressStepLabel.setText(progressString());
            
            // A positive cost shows the cost label and skip button. A zero or negative cost hides
            // both and moves the go button into the skip button's slot.
            int skipCost = QuestManager.instance().skipCostForTask(task);
            
            if (skipCost > 0) {                
                inProgressSkipCostLabel.setText(Integer.toString(skipCost));
                inProgressSkipCostLabel.setVisibility(View.VISIBLE);
                inProgressSkipButton.setVisibility(View.VISIBLE);
                // This undoes a move made for an earlier zero-cost task. The null check covers a
                // button that had no params when init ran.
                if (inProgressGoButtonFrame != null) {
                    inProgressGoButton.setLayoutParams(inProgressGoButtonFrame);
                }
            } else {
                inProgressSkipCostLabel.setVisibility(View.INVISIBLE);
                inProgressSkipButton.setVisibility(View.INVISIBLE);           
                // Move the go button into the skip button's place
                inProgressGoButton.setLayoutParams(inProgressSkipButton.getLayoutParams());
            }                        
        } else {
            partRowViewContainer.addView(completedRowView);
            completedNameLabel.setText(task.text);
        }
        
        // The icon is set on both sub-rows whatever the state, so both hold the same image if the
        // row is set up again.
        String image = questTask.image();
        if (image != null) {
            inProgressIconImageView.setVisibility(View.VISIBLE);
            completedIconImageView.setVisibility(View.VISIBLE);
            // A file name starting with "thumb" resolves to an item thumbnail URL, and any other
            // name resolves to a quest thumbnail URL.
            if (image.startsWith("thumb")) {
                inProgressIconImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(image));
                completedIconImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(image));
            } else {
                inProgressIconImageView.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(image));
                completedIconImageView.setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(image));
            }
        } else {
            inProgressIconImageView.setVisibility(View.INVISIBLE);            
            completedIconImageView.setVisibility(View.INVISIBLE);
        }
    }
    
    private void skipTask() {
        AppBase.instance().playTapSound();        
        // The cost is fetched again at tap time rather than reusing the value shown in the label.
        int skipCost = QuestManager.instance().skipCostForTask(questTask);        
        // The list holds the quest id and then the task type's value, in that order, and goes to
        // PurchaseManager with the purchase.
        ArrayList<Integer> questIdAndTaskType = new ArrayList<Integer>();
        questIdAndTaskType.add(questTask.questId);
        questIdAndTaskType.add(questTask.taskType.value());
        // The task is skipped only when the affordability check returns true. Otherwise this
        // method does nothing more.
        if (PurchaseManager.instance().checkIfUserCanAfford(PurchaseManager.PurchaseType.SKIP_TASK, skipCost, PurchaseManager.CurrencyType.FAVORPOINTS, questIdAndTaskType)) {
            QuestManager.instance().skipTask(questTask);
        }        
    }
    
    private void questAction() {
        // With no action set, a tap does nothing, not even the tap sound.
        if (questTask.action != null) {
            AppBase.instance().playTapSound();
            DialogManager.instance().handleAction(this.getContext(), questTask.action);
        }
    }
    
    public void dealloc() {
        S8ActivityBase.unbindDrawables(partRowViewContainer);
        S8ActivityBase.unbindDrawables(inProgressRowView);
        S8ActivityBase.unbindDrawables(completedRowView);
        S8ActivityBase.unbindDrawables(inProgressIconImageView);
        S8ActivityBase.unbindDrawables(completedIconImageView);
        S8ActivityBase.unbindDrawables(inProgressDescriptionLabel);
        S8ActivityBase.unbindDrawables(inProgressNameLabel);               
        S8ActivityBase.unbindDrawables(completedNameLabel);               
        S8ActivityBase.unbindDrawables(inProgressStepLabel);        
        S8ActivityBase.unbindDrawables(inProgressSkipCostLabel);
        S8ActivityBase.unbindDrawables(inProgressGoButton);
        
        // imageView01 is resolved by resource name through ResourceHelper. The other five use
        // generated ids.
        imageView01 = (ImageView)findViewById(ResourceHelper.getId("imageView01"));
        imageView1 = (ImageView)findViewById(R.id.imageView1);
        imageView2 = (ImageView)findViewById(R.id.imageView2);
        imageView3 = (ImageView)findViewById(R.id.imageView3);
        imageView4 = (ImageView)findViewById(R.id.imageView4);
        imageView5 = (ImageView)findViewById(R.id.imageView5);
        
        S8ActivityBase.unbindDrawables(imageView01);
        S8ActivityBase.unbindDrawables(imageView1);
        S8ActivityBase.unbindDrawables(imageView2);
        S8ActivityBase.unbindDrawables(imageView3);
        S8ActivityBase.unbindDrawables(imageView4);
        S8ActivityBase.unbindDrawables(imageView5);
        
        // This clears the images the image holders keep, right away, after the drawables above
        // were unbound.
        if (completedIconImageView != null) {
            completedIconImageView.getHolder().clearImageNow();
        }
        if (inProgressIconImageView != null) {
            inProgressIconImageView.getHolder().clearImageNow();
        }               
        
        // Once these are nulled, a later setupWithQuestTask throws at its first use of
        // inProgressGoButton.
        partRowViewContainer = null;
        inProgressRowView = null;
        completedRowView = null;
        inProgressIconImageView = null;
        completedIconImageView = null;
        inProgressDescriptionLabel = null;
        inProgressNameLabel = null;
        completedNameLabel = null;
        inProgressStepLabel = null;        
        inProgressSkipCostLabel = null;
        inProgressGoButton = null;
        imageView01 = null;
        imageView1 = null;
        imageView2 = null;
        imageView3 = null;
        imageView4 = null;
        imageView5 = null;        
    }
    
    /**
     * The target is raised to at least 1 so the percentage never divides by zero, and progress is
     * capped at the target. For example, 3 of 10 gives "3 / 10" (6 characters), which fits in "XX
     * / YY" (7 characters). 150 of 1000 gives "150 / 1000" (10 characters), so it becomes 100.0 *
     * 150 / 1000 = 15.0, shown as "15%".
     */
    private String progressString() {        
        int max = Math.max(questTask.displayTarget(), 1);
        int progress = Math.min(questTask.displayProgress(), max);
        
        String result = progress + " / " + max;
        // Fall back to a percentage when the fraction is too long to fit
        if (result.length() > "XX / YY".length()) {
            double intermediate = 100.0 * progress / max;
            // "%2.0f" rounds to a whole number padded to at least two characters, and "%%" adds a
            // literal percent sign.
            result = String.format("%2.0f%%", intermediate);
        }
        
        return result;
    }
}
