/*
 * Shows one quest: its title, its rewards, and a list whose first row is a header for the quest
 * and whose other rows are its tasks. onStart inflates the layout and binds views through
 * initOutlets, then refresh fills them. onResume registers for QuestManager notifications,
 * refreshes again and leaves at once if the quest is already completed; onPause and onStop undo
 * this. The quest field must be set before onStart, since refresh reads it without a null check.
 * Task progress notifications redraw the list, and a completion notification sends the player to
 * the game screen.
 */
package com.belratix.dolphin.activity;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.QuestTask;
import com.belratix.dolphin.view.QuestCompleteDialogView;
import com.belratix.dolphin.view.QuestPartHeaderView;
import com.belratix.dolphin.view.QuestPartRowView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QuestPartActivity extends S8Activity implements QuestManager.NotificationObserver
{
    /**
     * The quest on display; it is assigned from outside before the activity starts and is read by
     * the adapter, refresh and every navigation method.
     */
    public Quest quest;

    // Outlets
    private TextView questTitleLabel;
    private ListView questPartTableView;
    private TextView questRewardLabel;
    private TextView questPartCashLabel;
    private TextView questPartXPLabel;
    private ImageView questCashImageView;
    private ImageView questXPImageView;
	private ImageButton backButton;
	private ImageButton closeButton;
	private ImageView tutorialArrowImageView;


	/**
	 * Created lazily on the first completion notification, so it is bound to the looper of the
	 * thread that handles that notification.
	 */
	private Handler handler;

	/**
	 * Maps list positions to rows: position 0 is the header and positions 1..n are the quest's n
	 * tasks.
	 */
	class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			// With no quest or no task list the list still holds the header row; for example, 3
			// tasks give a count of 4.
			if (quest != null && quest.tasks != null) {
				return quest.tasks.size() + 1;
			} else {
				return 1;
			}
		}

		@Override
		public Object getItem(int index) {
			// Position 0 stands for the header, so it returns the activity rather than a task.
			if (index == 0) {
				return QuestPartActivity.this;
			}
			return quest.tasks.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View reuseView, ViewGroup parent) {
			View view = null;

			// A recycled view is reused only when it is of the same row type, otherwise a new one
			// is built, so header and task rows never take over each other's view.
			if (index == 0) {
				QuestPartHeaderView headerView = null;
				if (reuseView != null && reuseView instanceof QuestPartHeaderView) {
					headerView = (QuestPartHeaderView)reuseView;
				}
				if (headerView == null) {
					headerView = new QuestPartHeaderView(getContext());
				}
        view = headerView;
        headerView.setQuest(quest);
			}
			else {
				QuestPartRowView rowView = null;
				if (reuseView != null && reuseView instanceof QuestPartRowView) {
					rowView = (QuestPartRowView)reuseView;
				}
				if (rowView == null) {
					rowView = new QuestPartRowView(getContext());
				}
				// The list position is passed on unchanged, so the task lookup for this position
				// is left to Quest.taskAtIndex.
				QuestTask questTask = quest.taskAtIndex(index);
				rowView.setupWithQuestTask(questTask);

        view = rowView;
			}

			return view;
		}
	}


	/**
	 * Re-syncs the screen with the quest. It refreshes task state, starts a newly opened quest,
	 * fills the reward labels, redraws the list and sets the back button and tutorial arrow. It
	 * runs from both onStart and onResume, so it normally runs twice in a row when the screen
	 * appears.
	 */
	@Override
	public void refresh()
	{
		QuestManager questManager = QuestManager.instance();

		// Before anything, we might need to call refreshTasks
		questManager.refreshTasks();

		// Start the quest if it is new and is not the tutorial quest
		if (quest.isNew() && (GameContext.instance().tutorialQuest == null || quest.questId != GameContext.instance().tutorialQuest.questId))
		{
			questManager.startQuest(quest, true); // Quest has just been opened
		}

        this.questTitleLabel.setText(quest.title);
        this.questRewardLabel.setText("Rewards:");

        // Only one currency is shown, chosen in the order favor points, cash, food. For example,
        // favor 0, cash 250 and food 40 shows "+" with the formatted 250 and the coin icon, and
        // the food is ignored. When none is positive, the label and icon are hidden but keep their
        // space.
        this.questPartCashLabel.setVisibility(View.VISIBLE);
        this.questCashImageView.setVisibility(View.VISIBLE);
        if (quest.rewardFavorPoints > 0) {
            this.questPartCashLabel.setText("+" + StringUtil.stringWithAmount(quest.rewardFavorPoints));
            S8Bitmap.setImageResource(this.questCashImageView, R.drawable.gem_small);
        }
        else if (quest.rewardCash > 0) {
            this.questPartCashLabel.setText("+" + StringUtil.stringWithAmount(quest.rewardCash));
            S8Bitmap.setImageResource(this.questCashImageView, R.drawable.coins_small);
        }
        else if (quest.rewardFood > 0) {
            this.questPartCashLabel.setText("+" + StringUtil.stringWithAmount(quest.rewardFood));
            S8Bitmap.setImageResource(this.questCashImageView, ResourceHelper.getDrawable("food_small"));
        }
        else {
            this.questPartCashLabel.setVisibility(View.INVISIBLE);
            this.questCashImageView.setVisibility(View.INVISIBLE);
        }
        
        // Experience has its own label and icon and is shown or hidden independently of the
        // currency reward.
        this.questXPImageView.setVisibility(View.VISIBLE);
        this.questPartXPLabel.setVisibility(View.VISIBLE);
        if (quest.rewardExperience > 0) {
            this.questPartXPLabel.setText("+" + StringUtil.stringWithAmount(quest.rewardExperience));
        }
        else {
          this.questPartXPLabel.setVisibility(View.INVISIBLE);
          this.questXPImageView.setVisibility(View.INVISIBLE);
        }

        this.questPartTableView.scrollTo(0, 0);
        getAdapter().notifyDataSetChanged();
				
				// In the tutorial the back button is hidden and the arrow appears after 2000 ms.
				// The TimerTask runs on the timer's thread, so showing the arrow is handed to the
				// UI thread. Each refresh schedules another task on the same timer.
				if( TutorialParser.instance().isUserInTutorial() ) {
					backButton.setVisibility(View.INVISIBLE);
					if( timer == null)
						timer = new Timer();
					TimerTask timerTask = new TimerTask() {
							public void run() {
								RootAppBase.runOnUiThread(new Runnable() {
									public void run() {
										showTutorialArrow();
									}});
							}}; 
					timer.schedule(timerTask,2000);
				}
				else {
					backButton.setVisibility(View.VISIBLE);
					if( tutorialArrowImageView != null ) {
						tutorialArrowImageView.clearAnimation();
						tutorialArrowImageView.setVisibility(View.GONE);
					}
				}

				// guided quests hide the back button
				if (quest != null && quest.isGuided()) {
					backButton.setVisibility(View.INVISIBLE);
				} else {
					backButton.setVisibility(View.VISIBLE);
				}

	}
	
	/**
	 * Created on demand in refresh, then cancelled and set to null in onPause and onStop. A
	 * cancelled java.util.Timer cannot schedule new tasks, and refresh only creates a timer when
	 * this field is null.
	 */
	public Timer timer;
	/**
	 * Runs from the timer task by way of the UI thread; onStop may already have cleared the arrow,
	 * hence the null guard.
	 */
	public void showTutorialArrow(){
		if(tutorialArrowImageView!=null){
			tutorialArrowImageView.setVisibility(View.VISIBLE);
			TutorialParser.flashArrow(tutorialArrowImageView,10.0f);
		}
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Inflates the layout and binds every view and click handler, giving the list a fresh Adapter.
     * It runs on each onStart because onStop drops the list, image and button references.
     */
    private void initOutlets() {
    	setContentView(ResourceHelper.getLayout("quest_part_activity"));

        questTitleLabel = (TextView)findViewById(ResourceHelper.getId("quest_title_label"));
    	
        this.questPartTableView = (ListView)findViewById(ResourceHelper.getId("quest_part_table_view"));
        questPartTableView.setAdapter(new Adapter());
        
        this.questRewardLabel = (TextView)findViewById(ResourceHelper.getId("quest_reward_view"));
        this.questPartCashLabel = (TextView)findViewById(ResourceHelper.getId("quest_part_cash_label"));
        this.questPartXPLabel = (TextView)findViewById(ResourceHelper.getId("quest_part_xp_label"));
        this.questCashImageView = (ImageView)findViewById(ResourceHelper.getId("quest_cash_image_view"));
        this.questXPImageView = (ImageView)findViewById(ResourceHelper.getId("quest_xp_image_view"));

        this.backButton = (ImageButton)findViewById(ResourceHelper.getId("back_button"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		
        this.closeButton = (ImageButton)findViewById(ResourceHelper.getId("close_button"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissed();
			}
		});
		
		tutorialArrowImageView = (ImageView)findViewById(ResourceHelper.getId("tutorial_arrow_image_view"));
	}

	private Adapter getAdapter() {
		return (Adapter)this.questPartTableView.getAdapter();
	}

	@Override
	public void onStart() {
        // Views must be bound before refresh touches them, so initOutlets comes first.
        this.initOutlets();
        this.refresh();
        super.onStart();
	}

	@Override
	public void onResume() {
		// Registered here and removed in onPause, so notifications reach this activity only while
		// it is in the foreground.
		QuestManager.instance().addObserver(this);
		refresh();
		
		// A quest that finished while this screen was away is not shown; the player is sent on as
		// if by the back button.
		if (QuestManager.instance().isCompletedQuest(quest))
		{
			this.goBack();
		}

		TutorialParser.instance().questOpened(quest);
		super.onResume();
	}

	@Override
	public void onPause() {
        QuestManager.instance().removeObserver(this);
		if (timer != null) timer.cancel();
		timer = null;
		TutorialParser.instance().questViewed(quest);
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// getChildAt only returns views currently attached to the list, so positions past the
		// visible rows give null and the checks below skip them.
		for (int i = 0; i < questPartTableView.getCount(); i++) {
			View view = questPartTableView.getChildAt(i);
			if (view != null && view instanceof QuestPartRowView) {
				QuestPartRowView row = (QuestPartRowView)view;
				row.dealloc();
			}
			if (view != null && view instanceof QuestPartHeaderView) {
				QuestPartHeaderView header = (QuestPartHeaderView)view;
				header.dealloc();
			}
		}
		// These references are set to null here and rebuilt by initOutlets on the next onStart.
		if (questPartTableView != null) {
			questPartTableView.removeAllViewsInLayout();
			questPartTableView.setAdapter(null);
			questPartTableView = null;
		}
		if (questCashImageView != null) {
			questCashImageView.setBackgroundDrawable(null);
			questCashImageView = null;
		}
		if (questXPImageView != null) {
			questXPImageView.setBackgroundDrawable(null);
			questXPImageView = null;
		}
		if (backButton != null) {
			backButton.setBackgroundDrawable(null);
			backButton = null;
		}
		if (closeButton != null) {
			closeButton.setBackgroundDrawable(null);
			closeButton = null;
		}
		if (tutorialArrowImageView != null) {
			tutorialArrowImageView.setBackgroundDrawable(null);
			tutorialArrowImageView = null;
		}

		super.onStop();
		System.gc();
	}

    /**
     * Two notification names are handled and any other is ignored. A progress notice redraws the
     * list only if at least one progressed task belongs to this quest, compared with equals.
     */
    @Override
    public void questManagerNotification(QuestManager.Notification notification)
	{	
		if (notification.name().equals("progressedQuestTasks"))
		{
        	List<QuestTask> progressedQuestTasks = (List<QuestTask>) notification.info().getArray("progressedQuestTasks");
        	
			boolean shouldRefresh = false;
			
			for (QuestTask questTask : progressedQuestTasks){
				Quest questParent = questTask.quest();
				if (questParent.equals(this.quest)) {
					shouldRefresh = true;
	                break;
	            }
			}
			
			if (shouldRefresh)
			{
				getAdapter().notifyDataSetChanged();
			}
		}
		
		if (notification.name().equals("completedQuests"))
		{
        	List<Quest> completedQuests = (List<Quest>) notification.info().getArray("completedQuests");
        	
			// On completion the activity leaves for the game screen at once, records the collect
			// page name on QuestCompleteDialogView, and posts a second dismissed call to run 1000
			// ms later on the handler.
			if (completedQuests.contains(this.quest))
			{
				this.dismissed();

				QuestCompleteDialogView.onCollectPageName="QuestMenuActivity";
				Runnable runnable=new Runnable(){

					@Override
					public void run() {
						dismissed();
					}
					
				};
				
				if(handler==null){
					handler=new Handler();
				}
				handler.postDelayed(runnable,1000);
			}
		}
	}
    
    /**
     * Returns to the game screen; for a guided quest it first makes this quest the active guided
     * quest.
     */
    private void dismissed() {
    	if (quest.isGuided()) {
    		QuestManager.instance().setActiveGuidedQuest(quest);
    	}
    	AppBase.jumpToPage("GameActivity", 0, ResourceHelper.getAnim("slide_left"), 0);
    }
    
    /**
     * Guided quests go back to the game screen; other quests play the tap sound and flip back to
     * the quest menu.
     */
    private void goBack() {
    	if (quest.isGuided()) {
    		dismissed();
    	} else {
			AppBase.instance().playTapSound();
			AppBase.jumpToPage("QuestMenuActivity",ResourceHelper.getAnim("flip_show"),ResourceHelper.getAnim("flip_hide"),0);
    	}
    }
    
    @Override
    public void onBackPressed()
    {
		// goBack runs only when ViewUtil.handleBackPressed returns false.
		if (!ViewUtil.handleBackPressed()) {
		    this.goBack();
		}
    }

}
