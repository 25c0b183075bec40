/*
 * Renders one row of a quest list and shows the quest in one of four layouts: expired, chained,
 * unstarted or timed. Each layout is inflated from a view stub the first time it is needed and is
 * reused after that. setQuest cancels any running countdown, stores the quest and the stamp flag,
 * and calls refresh. refresh picks the layout by checking expired, chain and new in that order,
 * then starts the countdown. The countdown is a java.util.Timer whose background ticks post a
 * runnable to the UI thread, which recomputes the seconds left and rewrites the time labels of the
 * current layout. Tapping the row's button opens the quest or finishes an expired one, and dealloc
 * drops drawables and view references when the row is discarded.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.QuestPartActivity;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.utilities.QuestHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A row is built once in the constructor and can be rebound to another quest with setQuest. The
 * per-layout fields below stay null until their layout is first shown.
 */
public class QuestMenuRowView extends FrameLayout {
    /**
     * Every setup and timer method reads this, so it must be set through setQuest before refresh,
     * setupTimer or updateTimer run.
     */
    private Quest quest;
    /**
     * Null when no countdown is running. setupTimer calls reset before creating a new one, so the
     * previous timer is cancelled rather than left ticking.
     */
    public Timer timer;
    
    /**
     * When true, the progress stamp of the shown layout is made visible. isProgresssed also
     * returns this value.
     */
    private boolean progressStampShown;
    
    private ImageView backgroundView;
    private ImageButton questMenuRowButton;
    
    /**
     * Each stub is inflated at most once, because a ViewStub replaces itself in its parent on
     * inflate and cannot be inflated again.
     */
    private ViewStub chainedQuestViewStub;
    private ViewStub unstartedQuestViewStub;
    private ViewStub expiredQuestViewStub;
    private ViewStub timedQuestViewStub;
    /**
     * Roots of the inflated layouts, null until the matching setup method first runs.
     * hideAllExcept skips any that are still null.
     */
    private ViewGroup chainedQuestView;
    private ViewGroup unstartedQuestView;
    private ViewGroup chainedQuestBubblesView;
    private ViewGroup expiredQuestView;
    private ViewGroup timedQuestView;
    /**
     * Shared by the chained and timed layouts, which both look it up by the same id across the
     * whole row. When it is absent, the chained layout falls back to QuestHelper.
     */
    private IncrementalProgressBar progressBarView;
    
    /**
     * Countdown containers, shown or hidden by setupTimer according to whether any time is left.
     */
    private View chainedQuestTimeView;
    private View unstartedQuestTimeView;
    private View timedQuestTimeView;
    private View finishButton;
    
    private ImageView chainedProgressStampImageView;
    private ImageView timedProgressStampImageView;
    private ImageView unstartedProgressStampImageView;
    private ImageView chainedQuestProgressImageView;
    
    private S8ImageView chainedQuestIconImageView;
    private S8ImageView unstartedQuestIconImageView;
    private S8ImageView expiredQuestIconImageView;
    private S8ImageView timedQuestIconImageView;
    private S8ImageView chainedQuestRewardImageView;
    
    /**
     * Countdown labels written by updateTimer: one holds the number and the other the unit word.
     */
    private TextView chainedQuestTimeLabel;
    private TextView chainedQuestTimeUnitLabel;
    private TextView chainedQuestNameLabel;
    private TextView unstartedQuestTimeLabel;
    private TextView unstartedQuestTimeUnitLabel;
    private TextView unstartedQuestNameLabel;
    private TextView expiredQuestNameLabel;
    private TextView timedQuestXPLabel;
    private TextView timedQuestCashLabel;
    private TextView timedQuestTimeLabel;
    private TextView timedQuestNameLabel;
    private TextView timedQuestTimeUnitLabel;

    private ImageView timedQuestXPImageView;
    private ImageView timedQuestCashImageView;
    
    /**
     * Lives in the base layout rather than a stub and may be absent, which is why the code checks
     * it for null before use.
     */
    private ImageView tutorialArrowImageView;
    
    
    public QuestMenuRowView(Context context) {
        super(context);
        
        init();
    }

    /**
     * Inflates the base layout and caches the stubs. The four quest layouts themselves are not
     * inflated here.
     */
    protected void init() {
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        // With attachToRoot set to true, the inflated views become children of this FrameLayout,
        // so findViewById on the row can reach them.
        li.inflate(ResourceHelper.getLayout("quest_menu_row_view"), this, true);
        
        backgroundView = (ImageView) this.findViewById(ResourceHelper.getId("background_view"));
        questMenuRowButton = (ImageButton) this.findViewById(ResourceHelper.getId("quest_menu_row_botton"));
        
        unstartedQuestViewStub = (ViewStub) this.findViewById(ResourceHelper.getId("unstarted_quest_view_stub"));
        chainedQuestViewStub = (ViewStub) this.findViewById(ResourceHelper.getId("chained_quest_view_stub"));
        timedQuestViewStub = (ViewStub) this.findViewById(ResourceHelper.getId("timed_quest_view_stub"));
        expiredQuestViewStub = (ViewStub) this.findViewById(ResourceHelper.getId("expired_quest_view_stub"));
        
        tutorialArrowImageView = (ImageView) this.findViewById(ResourceHelper.getId("tutorial_arrow_image_view"));
        
    }

    /**
     * The old timer is cancelled first so it cannot tick against the new quest. refresh then
     * rebuilds the layout and starts a fresh countdown if one is needed.
     */
    public void setQuest(Quest quest_, boolean progressStampShown_) {
        reset();
        
        quest = quest_;
        progressStampShown = progressStampShown_;
        
        refresh();
    }

    public void reset() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The order of checks decides the layout: an expired chain quest gets the expired layout, and
     * a chained quest that is also new gets the chained layout. setupTimer must run after the
     * setup call because it uses the time views that the setup inflates.
     */
    public void refresh() {
        if (quest.isExpired()) {
            setupExpiredQuest();
        } else if (quest.isChain()) {
            setupChainQuest();
        } else if (quest.isNew()){
            setupNewQuest();
        } else {
            setupNormalQuest();
        }
        
        setupTimer();
    }
    
    /**
     * File names starting with "thumb" resolve to an item thumbnail URL and anything else to a
     * quest thumbnail URL. The chain reward image in setupChainQuest follows the same rule.
     */
    private String iconUrl() {
        String icon = quest.icon();
        return icon.startsWith("thumb") ? ImageUtilExtensions.itemThumbnailImageUrlWithFileName(icon) : ImageUtilExtensions.questThumbnailImageUrlWithFileName(icon);
    }
    
    /**
     * Using INVISIBLE rather than GONE keeps the stamp's space in the layout, so the row does not
     * shift when the stamp toggles.
     */
    private void showProgressStamp(View view) {
        if (this.progressStampShown) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Picks the stamp of the layout the current quest uses. An expired quest has no stamp, so view
     * stays null and nothing changes.
     */
    public void fadeOutProgressStamp() {
        ImageView view = null;
        
        if (!quest.isExpired()) {
            if (quest.isChain()) {
                view = chainedProgressStampImageView;
            } else if (quest.isNew()) {
                view = unstartedProgressStampImageView;
            } else {
                view = timedProgressStampImageView;
            }
        }
        
        fadeOutProgressStamp(view);
    }
    
    /**
     * Hides the view at once by making it INVISIBLE, with no animation. A null view is ignored.
     */
    public void fadeOutProgressStamp(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Scans only direct children and returns the first Button or ImageButton in child order. A
     * button nested deeper is not found, and null is returned when there is none.
     */
    private View findButtonView(ViewGroup view) {
        View child;
        
        for (int i = 0; i < view.getChildCount(); i++) {
            child = view.getChildAt(i);
            if (child instanceof ImageButton || child instanceof Button) {
                return child;
            }
        }
        
        return null;
    }
    
    /**
     * Makes unhiddenView visible and every other inflated layout GONE, so only the chosen layout
     * takes space. Layouts not yet inflated are skipped.
     */
    private void hideAllExcept(View unhiddenView) {
        View[] views = { unstartedQuestView, chainedQuestView, timedQuestView, expiredQuestView };
        
        for (View view : views) {
            if (view != null) {
                if (view == unhiddenView) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }
    
    private void setupNewQuest() {
        // The first call inflates the unstarted layout and caches its children. Later calls only
        // update the content.
        if (unstartedQuestView == null) {
            // inflate returns the root of the layout the stub pointed to, and that root takes the
            // stub's place in the hierarchy.
            unstartedQuestView = (ViewGroup) unstartedQuestViewStub.inflate();
            
            // Looked up on the whole row, so each id must be unique across the row's layouts for
            // the right view to be found.
            unstartedQuestIconImageView = (S8ImageView) this.findViewById(ResourceHelper.getId("unstarted_quest_icon_image_view"));
            unstartedQuestNameLabel = (TextView) this.findViewById(ResourceHelper.getId("unstarted_quest_name_label"));
            unstartedQuestTimeLabel = (TextView) this.findViewById(ResourceHelper.getId("unstarted_quest_time_label"));
            unstartedQuestTimeUnitLabel = (TextView) this.findViewById(ResourceHelper.getId("unstarted_quest_time_unit_label"));
            unstartedQuestTimeView = this.findViewById(ResourceHelper.getId("unstarted_quest_time_view"));
            unstartedProgressStampImageView = (ImageView) this.findViewById(ResourceHelper.getId("unstarted_progress_stamp_image_view"));
        }
        
        hideAllExcept(unstartedQuestView);
        
        unstartedQuestNameLabel.setText(quest.title);
        unstartedQuestIconImageView.setImageUrl(iconUrl());
        
        // The click listener is set again on every refresh and replaces the previous one.
        View button = findButtonView(unstartedQuestView);
        ViewUtil.addTouchFeedback(button);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuestPartView();
                }
            });
        }
        
        showProgressStamp(unstartedProgressStampImageView);
        
        // The row can be rebound from a tutorial quest to another quest, so in that case the
        // arrow's flashing animation is cleared and the arrow hidden.
        if (tutorialArrowImageView != null) {
            if (quest != null && quest.isTutorial()) {
                tutorialArrowImageView.setVisibility(View.VISIBLE);
                TutorialParser.flashArrow(tutorialArrowImageView, 10);
            } else {
                tutorialArrowImageView.clearAnimation();
                tutorialArrowImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In the expired layout, tapping the button finishes the quest instead of opening it, and
     * there is no countdown or progress stamp.
     */
    private void setupExpiredQuest() {
        if (expiredQuestView == null) {
            expiredQuestView = (ViewGroup) expiredQuestViewStub.inflate();
            
            expiredQuestIconImageView = (S8ImageView) this.findViewById(ResourceHelper.getId("expired_quest_icon_image_view"));
            expiredQuestNameLabel = (TextView) this.findViewById(ResourceHelper.getId("expired_quest_name_label"));
            
            finishButton = this.findViewById(ResourceHelper.getId("finish_button"));
        }
        
        hideAllExcept(expiredQuestView);
        
        expiredQuestNameLabel.setText(quest.title);
        expiredQuestIconImageView.setImageUrl(iconUrl());
        
        View button = findButtonView(expiredQuestView);
        ViewUtil.addTouchFeedback(button);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishExpiredQuest();
                }
            });
        }
    }

    private void setupChainQuest() {
        // The first call inflates the chained layout and caches its children, including the
        // progress views.
        if (chainedQuestView == null) {
            chainedQuestView = (ViewGroup) chainedQuestViewStub.inflate();
            
            chainedQuestIconImageView = (S8ImageView) this.findViewById(ResourceHelper.getId("chained_quest_icon_image_view"));
            chainedQuestRewardImageView = (S8ImageView) this.findViewById(ResourceHelper.getId("chained_quest_reward_image_view"));
            chainedQuestProgressImageView = (ImageView) this.findViewById(ResourceHelper.getId("chained_quest_progress_image_view"));
            chainedQuestBubblesView = (ViewGroup) this.findViewById(ResourceHelper.getId("chained_quest_bubbles_view"));
            chainedQuestNameLabel = (TextView) this.findViewById(ResourceHelper.getId("chained_quest_name_label"));
            chainedQuestTimeLabel = (TextView) this.findViewById(ResourceHelper.getId("chained_quest_time_label"));
            chainedQuestTimeUnitLabel = (TextView) this.findViewById(ResourceHelper.getId("chained_quest_time_unit_label"));
            chainedQuestTimeView = this.findViewById(ResourceHelper.getId("chained_quest_time_view"));
            chainedProgressStampImageView = (ImageView) this.findViewById(ResourceHelper.getId("chained_progress_stamp_image_view"));
            progressBarView = (IncrementalProgressBar) this.findViewById(ResourceHelper.getId("progress_bar_view"));
        }
        
        hideAllExcept(chainedQuestView);
        
        chainedQuestNameLabel.setText(quest.title);
        chainedQuestIconImageView.setImageUrl(iconUrl());
        
        View button = findButtonView(chainedQuestView);
        ViewUtil.addTouchFeedback(button);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuestPartView();
                }
            });
        }
        
        String rewardImage = quest.chainRewardImageName();
        if (rewardImage.startsWith("thumb")) {
            rewardImage = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(rewardImage);
        } else {
            rewardImage = ImageUtilExtensions.questThumbnailImageUrlWithFileName(rewardImage);
        }
        chainedQuestRewardImageView.setImageUrl(rewardImage);
        
        // Progress is given as chain length and current part. An IncrementalProgressBar draws it
        // when the layout has one; otherwise QuestHelper fills the progress image and bubble
        // views.
        if (progressBarView != null) {
            progressBarView.setBarProgress(quest.chainLength(), quest.chainPart());
        } else {
            QuestHelper.setBarProgress(quest.chainLength(), quest.chainPart(), chainedQuestProgressImageView, chainedQuestBubblesView);
        }
        
        showProgressStamp(chainedProgressStampImageView);
    }

    private void setupNormalQuest() {
        // The first call inflates the timed layout and caches its children, including the reward
        // and XP views.
        if (timedQuestView == null) {
            timedQuestView = (ViewGroup) timedQuestViewStub.inflate();
            
            timedQuestIconImageView = (S8ImageView) this.findViewById(ResourceHelper.getId("timed_quest_icon_image_view"));
            timedQuestNameLabel = (TextView) this.findViewById(ResourceHelper.getId("timed_quest_name_label"));
            timedQuestTimeLabel = (TextView) this.findViewById(ResourceHelper.getId("timed_quest_time_label"));
            timedQuestTimeUnitLabel = (TextView) this.findViewById(ResourceHelper.getId("timed_quest_time_unit_label"));
            timedQuestTimeView = this.findViewById(ResourceHelper.getId("timed_quest_time_view"));
            timedQuestXPLabel = (TextView) this.findViewById(ResourceHelper.getId("timed_quest_xp_label"));
            timedQuestCashLabel = (TextView) this.findViewById(ResourceHelper.getId("timed_quest_cash_label"));
            timedQuestXPImageView = (ImageView) this.findViewById(ResourceHelper.getId("timed_quest_xp_image_view"));
            timedQuestCashImageView = (ImageView) this.findViewById(ResourceHelper.getId("timed_quest_cash_image_view"));
            timedProgressStampImageView = (ImageView) this.findViewById(ResourceHelper.getId("timed_progress_stamp_image_view"));
            progressBarView = (IncrementalProgressBar) this.findViewById(ResourceHelper.getId("progress_bar_view"));
        }
        
        hideAllExcept(timedQuestView);
        
        timedQuestNameLabel.setText(quest.title);
        timedQuestIconImageView.setImageUrl(iconUrl());
        
        View button = findButtonView(timedQuestView);
        ViewUtil.addTouchFeedback(button);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuestPartView();
                }
            });
        }
        
        // Both reward views are made visible first so that a row reused from a quest with no
        // reward does not stay hidden.
        timedQuestCashImageView.setVisibility(View.VISIBLE);
        timedQuestCashLabel.setVisibility(View.VISIBLE);
        // Only one currency is shown, chosen in the order favor points, cash, food. For example,
        // favor 0 and cash 250 shows the coins icon and "+" followed by 250 as formatted by
        // StringUtil. When none is above zero, both views are hidden.
        if (quest.rewardFavorPoints > 0) {
            S8Bitmap.setImageResource(timedQuestCashImageView, R.drawable.gem_small);
            timedQuestCashLabel.setText("+" + StringUtil.stringWithAmount(quest.rewardFavorPoints));
        } else if (quest.rewardCash > 0) {
            S8Bitmap.setImageResource(timedQuestCashImageView, R.drawable.coins_small);
            timedQuestCashLabel.setText("+" + StringUtil.stringWithAmount(quest.rewardCash));
        } else if (quest.rewardFood > 0) {
            S8Bitmap.setImageResource(timedQuestCashImageView, ResourceHelper.getDrawable("food_small"));
            timedQuestCashLabel.setText("+" + StringUtil.stringWithAmount(quest.rewardFood));
        } else {
            timedQuestCashImageView.setVisibility(View.INVISIBLE);
            timedQuestCashLabel.setVisibility(View.INVISIBLE);
        }
        
        timedQuestXPImageView.setVisibility(View.VISIBLE);
        timedQuestXPLabel.setVisibility(View.VISIBLE);
        // Experience is written as a plain number without amount formatting. It is hidden together
        // with its icon when it is zero or less.
        if (quest.rewardExperience > 0) {
            timedQuestXPLabel.setText("+" + quest.rewardExperience);
        } else {
            timedQuestXPLabel.setVisibility(View.INVISIBLE);
            timedQuestXPImageView.setVisibility(View.INVISIBLE);
        }
        
        showProgressStamp(timedProgressStampImageView);
    }

    /**
     * Shows the current layout's time view only when timeLeft is positive, and starts a ticker
     * only in that case; an expired quest never gets one. It reads the time view fields, so the
     * matching setup method must have run first.
     */
    public void setupTimer() {
        boolean setTimer = false;
        
        // Cancels any earlier timer so repeated calls never leave two timers updating this row.
        reset();
        
        if (!quest.isExpired()) {
            if (quest.isChain()) {
                if (this.timeLeft() > 0) {
                    chainedQuestTimeView.setVisibility(View.VISIBLE);
                    setTimer = true;
                } else {
                    chainedQuestTimeView.setVisibility(View.INVISIBLE);
                }
            } else if (quest.isNew()) {
                if (this.timeLeft() > 0) {
                    unstartedQuestTimeView.setVisibility(View.VISIBLE);
                    setTimer = true;
                } else {
                    unstartedQuestTimeView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (this.timeLeft() > 0) {
                    timedQuestTimeView.setVisibility(View.VISIBLE);
                    setTimer = true;
                } else {
                    timedQuestTimeView.setVisibility(View.INVISIBLE);
                }
            }
        }
        
        // A java.util.Timer runs its task on its own background thread. Each tick, every 100 ms
        // after a 100 ms delay, therefore only posts the update to the UI thread, where views may
        // be touched.
        if (setTimer) { 
            timer = new Timer("QuestMenuRowView.setupTimer with Quest" + quest.title);
            QuestRunnable actualTask = new QuestRunnable(this);
            timer.scheduleAtFixedRate(new TimerTask() {
                private final QuestRunnable task = actualTask;

                @Override
                public void run() {
                    AppBase.runOnUiThread(task);
                }
            }, 100, 100);
        }
    }
    
    /**
     * Runnable posted to the UI thread on each tick. It forwards to updateTimer on the row it was
     * created for.
     */
    class QuestRunnable implements Runnable {
        private final QuestMenuRowView itemView;

        public QuestRunnable(QuestMenuRowView itemView) {
            this.itemView = itemView;
        }
        
        public void run() {
            itemView.updateTimer();
        }
    }
    
    /**
     * Runs on the UI thread about ten times a second. When time has run out and the quest reports
     * expired, it switches the row to the expired layout. Otherwise it turns the seconds left into
     * a number and a unit word.
     */
    public void updateTimer() {
        String timeAmount;
        String timeUnit;
        
        int timeLeft = this.timeLeft();
        if (timeLeft <= 0) {
            if (quest != null && quest.isExpired()) {
                this.setupExpiredQuest();
            }
        } else {
            // Each unit rounds up, so the shown value never understates the time left. For
            // example, 90 s gives ceil(1.5) = 2 mins, 3599 s gives 60 mins, 3600 s gives 1 hour,
            // and 86401 s gives 2 days.
            if (timeLeft < 60) {
                // seconds
                timeAmount = String.valueOf(timeLeft);
                // The singular word is used only when the shown amount is exactly 1.
                timeUnit = timeLeft != 1 ? "secs" : "sec";
            } else if (timeLeft < 3600) {
                // minutes
                int time = (int) Math.ceil(timeLeft / 60.0f);
                timeAmount = String.valueOf(time);
                timeUnit = time != 1 ? "mins" : "min";
            } else if (timeLeft < 86400) {
                // hours
                int time = (int) Math.ceil(timeLeft / 3600.0f);
                timeAmount = String.valueOf(time);
                timeUnit = time != 1 ? "hrs" : "hour";
            } else {
                // days
                int time = (int) Math.ceil(timeLeft / 86400.0f);
                timeAmount = String.valueOf(time);
                timeUnit = time != 1 ? "days" : "day";
            }
            
            // Only the labels of the current layout are written, and only when their text differs,
            // so identical text is not set again on every 100 ms tick.
            if (quest != null && !quest.isExpired()) {
                if (quest.isChain()) {
                    if (chainedQuestTimeLabel != null && !chainedQuestTimeLabel.getText().equals(timeAmount)) {
                        chainedQuestTimeLabel.setText(timeAmount);
                    }
                    if (chainedQuestTimeUnitLabel != null && !chainedQuestTimeUnitLabel.getText().equals(timeUnit)) {
                        chainedQuestTimeUnitLabel.setText(timeUnit);
                    }
                } else if (quest.isNew()) {
                    if (unstartedQuestTimeLabel != null && !unstartedQuestTimeLabel.getText().equals(timeAmount)) {
                        unstartedQuestTimeLabel.setText(timeAmount);
                    }
                    if (unstartedQuestTimeUnitLabel != null && !unstartedQuestTimeUnitLabel.getText().equals(timeUnit)) {
                        unstartedQuestTimeUnitLabel.setText(timeUnit);
                    }
                } else {
                    if (timedQuestTimeLabel != null && !timedQuestTimeLabel.getText().equals(timeAmount)) {
                        timedQuestTimeLabel.setText(timeAmount);
                    }
                    if (timedQuestTimeUnitLabel != null && !timedQuestTimeUnitLabel.getText().equals(timeUnit)) {
                        timedQuestTimeUnitLabel.setText(timeUnit);
                    }
                }    
            }
        }
    }

    /**
     * Returns the seconds left, or 0 when the quest has no deadline or has not started. An
     * absolute expirationTime takes precedence; otherwise timeLimit counts from the quest's start
     * time, so a 600 s limit started at 1000 gives 300 when now is 1300. Once the deadline passes
     * the result can be negative, which callers treat like zero.
     */
    private int timeLeft() {
        int timeLeft = 0;
        
        if (quest.expirationTime > 0) {
            timeLeft = quest.expirationTime - GameContext.instance().now();
        } else if (quest.timeLimit > 0) {
            int startTime = QuestManager.instance().startTimeForQuest(quest);
            // A start time of 0 or less means the quest has not started, so its limit is not
            // counting down yet.
            if (startTime > 0) {
                timeLeft = quest.timeLimit + startTime - GameContext.instance().now();
            }
        }
        
        return timeLeft;
    }
    
    /**
     * Tells the tutorial parser about the tap before anything else, then opens the quest unless it
     * has expired. A new quest with an intro view gets the alert dialog; any other quest opens the
     * part screen.
     */
    private void showQuestPartView() {
        TutorialParser.instance().tappedOnTutorialQuest();
        
        if (!quest.isExpired()) {
            if (quest.isNew() && quest.introView != null) {
                new QuestAlertDialogView(getContext(), quest).display();
            } else {
                // The quest is handed over by setting the field on the instance obtained from
                // S8Activity. The page is then opened with flip animations and the instance
                // released.
                QuestPartActivity questPartActivity = S8Activity.instance(QuestPartActivity.class);
                questPartActivity.quest = quest;
                AppBase.jumpToPage("QuestPartActivity", ResourceHelper.getAnim("flip_show"), ResourceHelper.getAnim("flip_hide"), 0);
                S8Activity.releaseInstance(questPartActivity);
            }
            
            // Redraws the row and restarts its countdown after the tap.
            refresh();
        }
    }
    
    /**
     * An expired quest with a chain reward item id above zero goes through the alert dialog.
     * Otherwise QuestManager finishes it directly, with false as the second argument.
     */
    private void finishExpiredQuest() {
        if (quest.chainRewardItemId() > 0) {
            new QuestAlertDialogView(getContext(), quest).display();
        } else {
            QuestManager.instance().finishExpiredQuest(quest, false);
        }
    }
    
    /**
     * Returns the stamp flag last passed to setQuest.
     */
    public boolean isProgresssed() {
        return progressStampShown;
    }
    
    /**
     * Cancels the countdown when the row leaves the window, so its timer stops posting updates for
     * a view that is no longer shown.
     */
    @Override
    public void onDetachedFromWindow() {
        reset();
    }

    /**
     * Releases drawables and drops view references when the row is discarded. Each layout is
     * released before its stub field is cleared. Afterwards the stub and layout fields are null,
     * so the row must not be given a quest again.
     */
    public void dealloc() {
        if (backgroundView != null) {
            // Clearing the background detaches its drawable from this view before the reference is
            // dropped.
            this.backgroundView.setBackgroundDrawable(null);
            this.backgroundView = null;
        }
        
        if (questMenuRowButton != null) {
            S8ActivityBase.unbindDrawables(questMenuRowButton);
            questMenuRowButton.setBackgroundDrawable(null);
            questMenuRowButton = null;
        }
        
        if (unstartedQuestViewStub != null) {
            deallocNewQuest();
            S8ActivityBase.unbindDrawables(unstartedQuestViewStub);
            unstartedQuestViewStub.setBackgroundDrawable(null);
            unstartedQuestViewStub = null;
        }
        
        if (chainedQuestViewStub != null) {
            deallocChainedQuest();
            S8ActivityBase.unbindDrawables(chainedQuestViewStub);
            chainedQuestViewStub.setBackgroundDrawable(null);
            chainedQuestViewStub = null;
        }
        
        if (timedQuestViewStub != null) {
            deallocTimedQuest();
            S8ActivityBase.unbindDrawables(timedQuestViewStub);
            timedQuestViewStub.setBackgroundDrawable(null);
            timedQuestViewStub = null;
        }
        
        if (expiredQuestViewStub != null) {
            deallocExpiredQuest();
            S8ActivityBase.unbindDrawables(expiredQuestViewStub);
            expiredQuestViewStub.setBackgroundDrawable(null);
            expiredQuestViewStub = null;
        }
        
        if (tutorialArrowImageView != null) {
            S8ActivityBase.unbindDrawables(tutorialArrowImageView);
            tutorialArrowImageView.setBackgroundDrawable(null);
            tutorialArrowImageView = null;
        }
    }

    /**
     * Unbinds the drawables of the expired layout, its icon and its button, and clears the icon's
     * loaded image through its holder, then nulls the fields.
     */
    private void deallocExpiredQuest() {
        S8ActivityBase.unbindDrawables(expiredQuestView);
        
        S8ActivityBase.unbindDrawables(expiredQuestIconImageView);
        
        S8ActivityBase.unbindDrawables(finishButton);
        
        if (expiredQuestIconImageView != null) {
            expiredQuestIconImageView.getHolder().clearImageNow();
        }
        
        expiredQuestView = null;
        expiredQuestIconImageView = null;
        finishButton = null;
    }

    /**
     * Unbinds the drawables of every cached child of the chained layout before nulling the fields.
     * The two image holders are cleared only when both image views exist.
     */
    private void deallocChainedQuest() {
        S8ActivityBase.unbindDrawables(chainedQuestView);
        
        S8ActivityBase.unbindDrawables(chainedQuestIconImageView);
        S8ActivityBase.unbindDrawables(chainedQuestRewardImageView);
        S8ActivityBase.unbindDrawables(chainedQuestProgressImageView);
        S8ActivityBase.unbindDrawables(chainedQuestBubblesView);
        
        S8ActivityBase.unbindDrawables(chainedQuestTimeView);
        
        S8ActivityBase.unbindDrawables(chainedProgressStampImageView);
        
        // progressBarView is shared with the timed layout, so this clears it for that layout too.
        S8ActivityBase.unbindDrawables(progressBarView);
        
        if (chainedQuestIconImageView != null && chainedQuestRewardImageView != null) {
            chainedQuestIconImageView.getHolder().clearImageNow();
            chainedQuestRewardImageView.getHolder().clearImageNow();
        }
        
        chainedQuestView = null;
        
        chainedQuestIconImageView = null;
        chainedQuestRewardImageView = null;
        chainedQuestProgressImageView = null;
        chainedQuestBubblesView = null;
        
        chainedQuestTimeView = null;
        
        chainedProgressStampImageView = null;
        
        progressBarView = null;
    }

    /**
     * Unbinds the drawables of the timed layout's cached views and clears the icon's loaded image,
     * then nulls the fields, including the shared progress bar.
     */
    private void deallocTimedQuest() {
        S8ActivityBase.unbindDrawables(timedQuestView);
        
        S8ActivityBase.unbindDrawables(timedQuestIconImageView);
        
        S8ActivityBase.unbindDrawables(timedQuestTimeView);
        
        S8ActivityBase.unbindDrawables(timedQuestXPImageView);
        S8ActivityBase.unbindDrawables(timedQuestCashImageView);
        
        S8ActivityBase.unbindDrawables(timedProgressStampImageView);
        
        S8ActivityBase.unbindDrawables(progressBarView);
        
        if (timedQuestIconImageView != null) {
            timedQuestIconImageView.getHolder().clearImageNow();
            timedQuestIconImageView = null;
        }
        
        timedQuestView = null;
        
        timedQuestIconImageView = null;
        
        timedQuestTimeView = null;
        
        timedQuestXPImageView = null;
        timedQuestCashImageView = null;
        
        timedProgressStampImageView = null;
        
        progressBarView = null;
    }

    /**
     * Unbinds the drawables of the unstarted layout's cached views and clears the icon's loaded
     * image, then nulls the fields.
     */
    private void deallocNewQuest() {
        S8ActivityBase.unbindDrawables(unstartedQuestView);
        
        S8ActivityBase.unbindDrawables(unstartedQuestIconImageView);
        
        S8ActivityBase.unbindDrawables(unstartedQuestTimeView);
        
        S8ActivityBase.unbindDrawables(unstartedProgressStampImageView);
        
        if (unstartedQuestIconImageView != null) {
            unstartedQuestIconImageView.getHolder().clearImageNow();
        }
        
        unstartedQuestView = null;
        
        unstartedQuestIconImageView = null;
        
        unstartedQuestTimeView = null;
        
        unstartedProgressStampImageView = null;
    }
}
