/*
 * Tracks the player's quests and turns game events into task progress, quest completion, rewards
 * and observer notifications. A single shared instance subscribes to game data updates. When user
 * info or quest data arrives, start() rebuilds the completed quests and per-quest progress from
 * the user record, recomputes the current set and schedules a full task refresh. Game actions call
 * public hooks that route through incrementTasksOfType or setTasksOfType into setProgress, which
 * writes into questProgressMap and then calls tryToCompleteQuest. Completion runs later on the UI
 * thread: it grants rewards, queues change events and recomputes the current quests, while
 * notifications stay queued until blocking is turned off.
 */
package com.belratix.dolphin.model;

import android.os.Handler;

import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.utilities.PurchaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Singleton that receives post-update callbacks for game data and holds the quest state the game's
 * views query. The constructor is private, so every caller must go through instance().
 */
public class QuestManager implements PostGameDataUpdateDelegate
{
    /**
     * Created lazily by instance(). Creating it is what registers the data-update delegates, so no
     * callbacks arrive before the first call.
     */
    private static QuestManager instance;

    //Hold on to a local reference to the quest receiving the user's focus
    private Quest activeGuidedQuest;        
    //Block notifications from being sent so we can accumulate them until
    //the time is right.
    private StormHashMap queuedNotification;
    /**
     * Starts true, so every notification posted before setBlockNotifications(false) goes into
     * queuedNotification instead of reaching observers.
     */
    private boolean blockNotifications = true;
    /**
     * Observers are notified in the order they were added. addObserver ignores a duplicate, so
     * each observer gets one callback per delivered notification.
     */
    private Vector<NotificationObserver> observers = new Vector<NotificationObserver>();
    /**
     * Stays null until the installed-binary request answers; updateInstalledBinaries treats null
     * as nothing installed.
     */
    private List<Integer>installedBinaries;
    /**
     * updateCurrentQuests replaces this set with a new object. A reference taken earlier from
     * currentQuests() can therefore go stale after a level up, a completion or a data update.
     */
    private HashSet<Quest>currentQuests = new HashSet<Quest>();
    /**
     * Rebuilt from the user record's completed ids in start(). Completion, expired-quest finishing
     * and chain finishing add to it at runtime.
     */
    public HashSet<Quest>completedQuests = new HashSet<Quest>();
    /**
     * Keyed by quest id as a string. Each value is a map that may hold "startTime", "progress"
     * (task index string to count), "customTargets", "tracking" and "skippedTasks". An entry
     * exists only for a started, uncompleted quest, and completing a quest removes it.
     */
    private StormHashMap questProgressMap = new StormHashMap();
    /**
     * Refreshed from the app constants on every updateCurrentQuests call. The previous list is
     * kept only long enough to work out which quests became hidden or unhidden.
     */
    public ArrayList<Integer>hiddenQuestIds;
    /**
     * Quest id string to the game time of the last start, progress write or skip. It is held in
     * memory only, and start() does not clear it.
     */
    private StormHashMap lastTouchedTimeByQuestId = new StormHashMap();

    // For communicating with various classes' core game information
    private QuestManagerAssistant assistant;

    /**
     * Lazy singleton accessor: the first call builds the instance, and that registers it for data
     * updates.
     */
    public static QuestManager instance()
    {
        if (instance == null)
        {
            instance = new QuestManager();
        }
        return instance;
    }

    /**
     * Registers this object for five game data names. gameDataDidUpdate later dispatches on those
     * same strings, so a name added here needs a matching branch there.
     */
    private QuestManager()
    {
        GameController.instance().registerPostGameDataUpdateDelegate("groupMembers", this);
        GameController.instance().registerPostGameDataUpdateDelegate("userInfo", this);
        GameController.instance().registerPostGameDataUpdateDelegate("storedItems", this);
        GameController.instance().registerPostGameDataUpdateDelegate("quests", this);
        GameController.instance().registerPostGameDataUpdateDelegate("appConstants", this);
    }

    /**
     * Vector.contains checks equality, so adding the same observer twice leaves one entry.
     */
    public void addObserver(NotificationObserver observer)
    {
        if (!observers.contains(observer))
        {
            observers.add(observer);
        }
    }

    public void removeObserver(NotificationObserver observer)
    {
        observers.remove(observer);
    }

    
    /**
     * Replaces any earlier assistant. Passing null turns off stat quests and guided-quest
     * start-up.
     */
    public void installAssistant(QuestManagerAssistant assistant)
    {  
        this.assistant = assistant;
    }

    public void start()
    {
        // Reads the persisted completed ids and progress from the current user info; absent lists
        // are treated as empty below.
        ArrayList<Integer> completedQuestIds_ = GameContext.instance().userInfo.completedQuestIds; 
        StormHashMap questProgressMap_ = GameContext.instance().userInfo.questProgressMap;
        if (completedQuestIds_ == null)
        {
            completedQuestIds_ = new ArrayList<Integer>();
        }
        if (questProgressMap_ == null)
        {
            questProgressMap_ = new StormHashMap();
        }

        // Replaces the completed set wholesale. Ids that Quest.loadById cannot resolve are
        // dropped, so stale ids in the user record never enter the set.
        completedQuests = new HashSet<Quest>(completedQuestIds_.size());
        for (Integer questId : completedQuestIds_)
        {
            Quest quest = Quest.loadById(questId);
            if (quest != null)
            {
                completedQuests.add(quest);
            }
        }

        // Rebuilds the live progress map. Entries are copied only for quest ids that still load,
        // so progress for removed quests is discarded.
        questProgressMap = new StormHashMap();
        for (String questId : questProgressMap_.keySet())
        {
            Quest quest = Quest.loadById(Integer.valueOf(questId));
            if (quest != null)
            {
                questProgressMap.put(questId, questProgressMap_.get(questId));
            }
        }

        // Must follow the two rebuilds: updateCurrentQuests reads completedQuests, and auto-start
        // quests write their start time into questProgressMap.
        updateCurrentQuests();

        //Data set, let's now try requesting the list of installed binaries
        getInstalledBinaryList();

        //Wait about 1 second before refreshing the tasks
        final Runnable refreshRunnable = new Runnable() {
            public void run() {
                refreshTasks();                
            }
        };

        // The Handler binds to the calling thread's Looper, so refreshTasks runs on that thread
        // about 1000 ms later. The calling thread must have a Looper.
        new Handler().postDelayed(refreshRunnable,1000);
    }

    /**
     * Tutorial mode is on when the tutorial parser says so, or when any root quest flagged as
     * tutorial is not yet completed. Completing the last tutorial root ends it on the next
     * recomputation.
     */
    private boolean isTutorialMode()
    {
        boolean tutorial = TutorialParser.instance().isUserInTutorial();
        if (!tutorial)
        {
            for (Quest quest : Quest.rootQuests())
            {
                if (quest.isTutorial() && !completedQuests.contains(quest))
                {
                    tutorial = true;
                    break;
                }
            }
        }
        return tutorial;
    }

    public int currentQuestCount()
    {
        return currentQuests.size();
    }

    /**
     * Returns the live set rather than a copy, so callers see in-place removals made by completion
     * code.
     */
    public HashSet<Quest> currentQuests()
    {
        return currentQuests;
    }

    /**
     * Recomputes the current quests from scratch. It auto-starts the ones that need it and posts
     * "unstarted" and "hidden" notifications for the differences from the previous state.
     */
    private void updateCurrentQuests()
    {
        ArrayList<Quest> unstartedQuests = new ArrayList<Quest>();
        // Snapshot of the previous set, used below to tell which quests are new to the player.
        HashSet<Quest> oldCurrentQuests = new HashSet<Quest>(currentQuests);
        ArrayList<Integer> oldHiddenQuestIds = hiddenQuestIds;

        // The set is rebuilt from scratch, so quests that became completed or fell out of tutorial
        // eligibility drop out without explicit removal.
        currentQuests = new HashSet<Quest>();

        List<Integer> appConstantsHiddenQuestIds = GameContext.instance().appConstants.hiddenQuestIds;
        if (appConstantsHiddenQuestIds != null)
        {
            hiddenQuestIds = new ArrayList<Integer>(appConstantsHiddenQuestIds);
        }
        else
        {
            hiddenQuestIds = new ArrayList<Integer>();
        }

        // Evaluated once, before the loops, so quests added in this pass cannot flip the mode
        // mid-way.
        boolean tutorialMode = isTutorialMode();
        for (Quest completedQuest : completedQuests)
        {
            // Quests become current as children of completed quests. A child is taken when it is
            // not completed and its minLevel is at most the user's level.
            if (completedQuest != null && completedQuest.childIds != null)
            {
                for (Integer childId : completedQuest.childIds)
                {
                    Quest childQuest = Quest.loadById(childId);
                    if (childQuest != null)
                    {
                        // With no user info the level counts as 0, so only children with minLevel
                        // 0 or below qualify.
                        int userLevel = 0;
                        if (GameContext.instance().userInfo != null)
                        {
                            userLevel = GameContext.instance().userInfo.getLevel();
                        }

                        if (!completedQuests.contains(childQuest) && childQuest.minLevel <= userLevel)
                        {
                            // In tutorial mode only tutorial children are offered. Root quests
                            // below also accept guided ones.
                            if (!tutorialMode || childQuest.isTutorial())
                            {
                                currentQuests.add(childQuest);
                                // Auto-start quests are started at once with a change event and
                                // are never reported as unstarted. startQuest does nothing when
                                // the quest already has a start time.
                                if (childQuest.isAutoStart())
                                {
                                    startQuest(childQuest, true);
                                }
                                else if (!oldCurrentQuests.contains(childQuest) || childQuest.isNew())
                                {
                                    unstartedQuests.add(childQuest);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Root quests need no completed parent; they must still be uncompleted and within the
        // user's level.
        for (Quest rootQuest : Quest.rootQuests())
        {
            if (!completedQuests.contains(rootQuest) && rootQuest.minLevel <= GameContext.instance().userInfo.getLevel())
            {
                if (!tutorialMode || rootQuest.isTutorial() || rootQuest.isGuided())
                {
                    currentQuests.add(rootQuest);
                    if (rootQuest.isAutoStart())
                    {
                        startQuest(rootQuest, true);
                    }
                    else
                    {
                        // Unlike children, a root quest is reported as unstarted only the first
                        // time it enters the current set; its isNew flag is not consulted.
                        if (!oldCurrentQuests.contains(rootQuest))
                        {
                            unstartedQuests.add(rootQuest);
                        }
                    }
                }
            }
        }
        // An id that was hidden before but is absent from the new hidden list is reported as
        // unstarted, without duplicating a quest already listed.
        if (oldHiddenQuestIds != null)
        {
            for (Integer questId : oldHiddenQuestIds)
            {
                if (!hiddenQuestIds.contains(questId))
                {
                    Quest unHiddenQuest = Quest.loadById(questId);
                    if (unHiddenQuest != null && !unstartedQuests.contains(unHiddenQuest))
                    {
                        unstartedQuests.add(unHiddenQuest);
                    }                
                }
            }
        }

        // Newly hidden means present now but not in the previous list. On the first call the
        // previous list is null, so every hidden id counts as newly hidden.
        ArrayList<Quest> newlyHiddenQuests = new ArrayList<Quest>();
        if (hiddenQuestIds != null)
        {
            for (Integer questId : hiddenQuestIds)
            {
                if (oldHiddenQuestIds != null && oldHiddenQuestIds.contains(questId))
                {
                    continue;
                }
                Quest hiddenQuest = Quest.loadById(questId);
                if (hiddenQuest != null && !newlyHiddenQuests.contains(hiddenQuest))
                {
                    newlyHiddenQuests.add(hiddenQuest);
                }
            }
        }

        // Both notifications go through the helper, which drops empty lists and queues them while
        // notifications are blocked.
        postNotificationWithUnstartedQuests(unstartedQuests);
        postNotificationWithHiddenQuests(newlyHiddenQuests);
    }


    /**
     * Collects tasks of one type across all current quests, leaving out any task that
     * isCompleteTask reports as done (skipped, target reached, or quest completed).
     */
    private ArrayList<QuestTask> incompleteTasksForType(QuestTaskType type)
    {
        ArrayList<QuestTask> incompleteTasksForType = new ArrayList<QuestTask>();
        QuestTask task;
        for (Quest quest : currentQuests)
        {
            Collection tasks = quest.tasks.values();
            for (Object obj : tasks)
            {
                task = (QuestTask) obj;
                if (task.taskType == type)
                {
                    if (!isCompleteTask(task))
                    {
                        incompleteTasksForType.add(task);
                    }
                }
            }
        }
        return incompleteTasksForType;
    }

    /**
     * Same walk as incompleteTasksForType but keeps completed tasks too. Callers use it where
     * progress may move down as well as up, or to force tasks to their target.
     */
    private ArrayList<QuestTask> allTasksForType(QuestTaskType type)
    {
        ArrayList<QuestTask> tasksForType = new ArrayList<QuestTask>();
        for (Quest quest : currentQuests)
        {
            for (String taskIndex : quest.tasks.keySet())
            {
                QuestTask task = (QuestTask)quest.tasks.get(taskIndex);
                if (task.taskType == type)
                {
                    tasksForType.add(task);
                }
            }
        }
        return tasksForType;
    }

    /**
     * Returns the per-task value stored by setTracking under the quest's "tracking" map, or null
     * when the quest or the map is missing.
     */
    private Object trackingForTask(QuestTask task)
    {
        if (questProgressMap != null)
        {
            StormHashMap questProgress = questProgressMap.getDictionary(Integer.toString(task.questId));
            if (questProgress != null)
            {
                StormHashMap trackingMap = questProgress.getDictionary("tracking");
                if (trackingMap != null)
                {
                    return trackingMap.get(Integer.toString(task.taskIndex));
                }
            }
        }
        return null;
    }

    /**
     * Starting the quest first creates its progress entry when none exists. If the quest is
     * completed, no entry is created and the tracking value is silently not stored.
     */
    private void setTracking(Object tracking, QuestTask task)
    {
        startQuest(task.quest(), false);

        String questIdString = Integer.toString(task.questId);
        String taskIndexString = Integer.toString(task.taskIndex);

        if (questProgressMap != null)
        {
            StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
            if (questProgress != null)
            {
                StormHashMap trackingMap = questProgress.getDictionary("tracking");
                if (trackingMap == null)
                {
                    trackingMap = new StormHashMap();
                    questProgress.put("tracking",trackingMap);
                }
                trackingMap.put(taskIndexString,tracking);
            }
        }
    }

    /**
     * Reads quest id, then "progress", then the task index. It returns 0 when the task is null or
     * any map on the way is missing.
     */
    public int progressForTask(QuestTask task)
    {
        if (task != null)
        {
            if (questProgressMap != null)
            {
                StormHashMap questProgress = questProgressMap.getDictionary(Integer.toString(task.questId));
                if (questProgress != null)
                {
                    StormHashMap progressMap = questProgress.getDictionary("progress");
                    if (progressMap != null)
                    {
                        return progressMap.getInt(Integer.toString(task.taskIndex));
                    }
                }
            }
        }
        return 0;
    }


    /**
     * A per-player target from "customTargets" wins; a stored 0 or a missing entry falls back to
     * the task's static value. Example: a custom target of 5 gives 5, and no custom target with
     * task.value 3 gives 3.
     */
    public int targetForTask(QuestTask task)
    {
        int task_target = 0;
        if (task != null)
        {
            if (questProgressMap != null)
            {
                String questIdString = Integer.toString(task.questId);
                String taskIndexString = Integer.toString(task.taskIndex);
                StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
                if (questProgress != null)
                {
                    StormHashMap targetsMap = questProgress.getDictionary("customTargets");
                    if (targetsMap != null)
                    {
                        task_target = targetsMap.getInt(taskIndexString);
                    }
                }
            }
            // Because 0 means no custom target, a custom target of exactly 0 can never be used.
            if (task_target == 0)
            {
                task_target = task.value;
            }
        }
        return task_target;
    }

    //==========================================
    // Refreshing Tasks
    //==========================================

    public void refreshTasks()
    {
        // Recomputes every state-based task type from the current game state. Completion checking
        // runs last, so it sees all the progress written by the earlier steps.
        updateCitizensAlreadyOnBoard();
        updateHaveOnBoardCompleteItem();
        havePopulation();
        haveNeighbors();
        haveExpansion();
        updateHaveItem();
        updateHaveCitizen();
        autoCompleteUpgradeQuests();
        updateInstalledBinaries();
        refreshUserInfo();
        // Catches quests whose tasks were already satisfied without any call to setProgress that
        // would have tried to complete them.
        checkForCurrentQuestCompletion();
    }

    /**
     * Sets CitizenGain and AnimalBreedFinish tasks to 1 or 0 depending on how many of a matching
     * citizen type are on the board. It returns early when the board reports no citizens or no
     * such tasks exist.
     */
    public void updateCitizensAlreadyOnBoard()
    {
        HashMap<String, Integer> maxFamilySizes = BoardManager.instance().numberOfCitizensForEachCitizenType();
        if (maxFamilySizes == null || maxFamilySizes.size() == 0)
        {
            return;
        }

        ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.CitizenGain);
        if (tasks == null)
        {
            tasks = new ArrayList<QuestTask>();
        }
        ArrayList<QuestTask> breedTasks = allTasksForType(QuestTaskType.AnimalBreedFinish);
        if (breedTasks != null)
        {
            tasks.addAll(breedTasks);
        }
        if (tasks.size() == 0)
        {
            return;
        }

        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        for (QuestTask task : tasks)
        {
            // Progress is binary here. The first criterion whose item reaches the required count
            // gives 1; no match gives 0, which can lower earlier progress.
            int oldProgress = progressForTask(task);
            int newProgress = 0;
            for (StormHashMap map : task.criteria)
            {
                // Board counts are keyed by item id as a string, so the criterion's int id is
                // converted before the lookup. Example: a family of 2 satisfies CitizenGain but
                // not AnimalBreedFinish.
                String itemIdString = String.valueOf(map.getInt("itemId"));
                int familySize = maxFamilySizes.containsKey(itemIdString) ? maxFamilySizes.get(itemIdString) : 0;
                // Gaining a citizen needs two of its kind on the board, finishing a breed needs three
                if ((familySize >= 2 && task.taskType == QuestTaskType.CitizenGain)
                        || (familySize >= 3 && task.taskType == QuestTaskType.AnimalBreedFinish))
                {
                    newProgress = 1;
                    break;
                }
            }
            // Passing false for starting means unstarted quests are left alone. The write is also
            // skipped when the value is unchanged, which avoids needless notifications.
            if (newProgress != oldProgress && setProgress(newProgress, task, false, SendQuestTaskChangeEvent.NeverSendQT))
            {
                if (!progressedQuestTasks.contains(task))
                {
                    progressedQuestTasks.add(task);
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    //==========================================
    // Starting a Quest
    //==========================================

    public boolean isQuestStarted(Quest quest)
    {
        // A quest counts as started only when its stored start time is positive.
        int startTime = startTimeForQuest(quest);
        return (startTime > 0);
    }

    /**
     * Marks a quest started once by recording the game time. It is a no-op for null or completed
     * quests and for quests that already have a start time.
     */
    public void startQuest(Quest quest, boolean sendChangeEvent)
    {
        if (questProgressMap != null && quest != null && !completedQuests.contains(quest))
        {
            String questIdString = Integer.toString(quest.questId);
            StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
            if (questProgress == null)
            {
                questProgress = new StormHashMap();
                questProgressMap.put(questIdString,questProgress);
            }
            int startTime = questProgress.getInt("startTime");
            // The start time is stored before the tasks are started. Task setup that calls back
            // into setProgress with starting enabled then sees a non-zero time and does not
            // re-enter this block.
            if (startTime == 0)
            {
                startTime = GameContext.instance().now();
                questProgress.put("startTime",startTime);

                touchQuest(quest);

                if (sendChangeEvent)
                {
                    ChangeEvent.StartQuest event =
                        new ChangeEvent.StartQuest();
                    event.time = startTime;
                    event.questId = quest.questId;
                    GameContext.instance().addChangeEvent(event);
                }

                // Custom tracking starts
                if (quest.tasks != null)
                {
                    // Each task gets its start-time setup, such as custom neighbor targets or an
                    // initial daily bonus count.
                    for (String taskIndex : quest.tasks.keySet())
                    {
                        QuestTask task = (QuestTask)quest.tasks.get(taskIndex);
                        startTask(task);
                    }
                }
            }
        }
    }

    public int startTimeForQuest(Quest quest)
    {
        int startTime = 0;
        if (quest != null && questProgressMap != null)
        {
            String questIdString = Integer.toString(quest.questId);
            StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
            if (questProgress != null)
            {
                startTime = questProgress.getInt("startTime");
            }
        }
        return startTime;
    }

    /**
     * Per-task setup at quest start. It is only called from startQuest, after the quest's progress
     * entry has been created.
     */
    private void startTask(QuestTask task)
    {
        if (questProgressMap != null && task != null && task.taskType != null)
        {
            switch (task.taskType)
            {
                case NeighborHave:
                case NeighborInvite:
                    if (task.delta != 0)
                    {
                        String questIdString = Integer.toString(task.questId);
                        String taskIndexString = Integer.toString(task.taskIndex);
                        // Not null-checked, because startQuest has already stored this quest's
                        // entry before calling in.
                        StormHashMap questProgress = questProgressMap.getDictionary(questIdString);

                        StormHashMap targetsMap = questProgress.getDictionary("customTargets");
                        if (targetsMap == null)
                        {
                            targetsMap = new StormHashMap();
                            questProgress.put("customTargets",targetsMap);
                        }

                        // The target is fixed at start time relative to the current count.
                        // Example: groupSize 4 gives 3 neighbors, and a delta of 2 stores a custom
                        // target of 5.
                        int currentNeighborCount = GameContext.instance().userInfo.groupSize - 1;
                        int targetNeighborCount = currentNeighborCount + task.delta;
                        targetsMap.put(taskIndexString,targetNeighborCount);
                    }
                    break;
                // Seeds DailyBonus progress with the user's current count as soon as the quest
                // starts.
                case DailyBonus:
                    updateDailyBonusCount();
                    break;
            }
        }
    }

    //==========================================
    // Progressing a Quest
    //==========================================

    public static enum SendQuestTaskChangeEvent 
    { 
        /**
         * Controls whether setProgress queues a per-task change event: on every write, only when
         * the write completes the task, or never.
         */
        AlwaysSendQT,
        SendQTOnTaskCompletion, 
        NeverSendQT 
    }

    /**
     * Central progress write; it returns true only when the value was stored. Expired quests and
     * missing tasks are rejected. Without starting, a quest that has no progress entry is left
     * unchanged.
     */
    private boolean setProgress(int progress, QuestTask task, boolean startQuestIfNeeded, SendQuestTaskChangeEvent sendQuestTaskEvent)
    {
        if (task != null && task.quest() != null && !task.quest().isExpired() && questProgressMap != null)
        {
            String questIdString = Integer.toString(task.questId);
            String taskIndexString = Integer.toString(task.taskIndex);
            StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
            // Re-reads the entry after starting, because startQuest may have just created it. For
            // a completed quest it stays null and the write is dropped.
            if (startQuestIfNeeded)
            {
                startQuest(task.quest(), false);
                questProgress = questProgressMap.getDictionary(questIdString);
            }
            else if (questProgress == null)
            {
                return false;
            }
            if (questProgress != null)
            {
                // Every accepted write refreshes the quest's last-touched time, even when the
                // value did not change.
                touchQuest(task.quest());

                StormHashMap progressMap = questProgress.getDictionary("progress");
                if (progressMap == null)
                {
                    progressMap = new StormHashMap();
                    questProgress.put("progress",progressMap);
                }
                progressMap.put(taskIndexString,progress);

                // The completion check in SendQTOnTaskCompletion uses the value just written, so
                // only a write that meets the target sends an event.
                switch (sendQuestTaskEvent)
                {
                    case AlwaysSendQT:
                    {
                        sendChangeEventForTask(task, progress);
                        break;
                    }
                    case SendQTOnTaskCompletion:
                    {
                        if (isCompleteTask(task))
                        {
                            sendChangeEventForTask(task, progress);
                        }
                        break;
                    }    
                    default:
                    //Do nothing
                }

                // Every accepted write checks whether all tasks of the quest are now complete.
                tryToCompleteQuest(task.quest());
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to never sending a per-task change event.
     */
    private boolean setProgress(int progress, QuestTask task, boolean startQuestIfNeeded)
    {
        SendQuestTaskChangeEvent sendQuestTaskEvent = SendQuestTaskChangeEvent.NeverSendQT;

        return setProgress(progress, task, startQuestIfNeeded, sendQuestTaskEvent);
    }

    /**
     * Defaults to starting the quest if needed and sending no event; incrementProgress relies on
     * this.
     */
    private boolean setProgress(int progress, QuestTask task)
    {
        return setProgress(progress, task, true);
    }

    public boolean isCompletedQuest(Quest quest)
    {
        return (completedQuests != null && completedQuests.contains(quest));
    }

    /**
     * A task is complete when it was skipped, its progress has reached the target, or its whole
     * quest is completed. A target of 0 with progress 0 therefore counts as complete.
     */
    public boolean isCompleteTask(QuestTask task)
    {
        return (isSkippedTask(task) || targetForTask(task) <= progressForTask(task) || isCompletedQuest(task.quest()));
    }

    /**
     * Returns on the first incomplete task. When all tasks are done, the actual completion is
     * deferred to the UI thread, so callers still see the quest as current right after this call.
     */
    private void tryToCompleteQuest(Quest quest)
    {
        for (String taskIndex : quest.tasks.keySet())
        {
            QuestTask task = (QuestTask)quest.tasks.get(taskIndex);
            if (!isCompleteTask(task))
            {
                return;
            }
        }
        class DelayedQuestCompletionRunnable implements Runnable {
            Quest quest;
            DelayedQuestCompletionRunnable(Quest quest_) 
            {
                quest = quest_;
            }
            public void run() {
                delayedQuestCompletion(quest);
            }
        }

        // Several checks can post this for the same quest. The deferred method re-checks its
        // state, so rewards are granted once.
        AppBase.runOnUiThread(new DelayedQuestCompletionRunnable(quest));
    }

    /**
     * Completes a quest only if it is still current, unexpired, uncompleted and has a progress
     * entry. This guards against duplicate posts and quests changed between posting and running.
     */
    private void delayedQuestCompletion(Quest quest)
    {
        if (!isCompletedQuest(quest) && !quest.isExpired() && (currentQuests != null) && currentQuests.contains(quest))
        {
            String questIdString = Integer.toString(quest.questId);
            // A quest that was never started has no progress entry, so it cannot be completed even
            // when every task target is met.
            if ((questProgressMap != null) && questProgressMap.containsKey(questIdString))
            {
                questProgressMap.remove(questIdString);
                completedQuests.add(quest);
                currentQuests.remove(quest);

                UserInfo user = GameContext.instance().userInfo;
                user.cash += quest.rewardCash;

                user.setExperience(user.experience + quest.rewardExperience);

                user.favorAmount += quest.rewardFavorPoints;
                user.food += quest.rewardFood;

                if (quest.rewardItemId != 0)
                {
                    // Item rewards give at least one copy. Example: a quantity of 0 stores 1 item
                    // and a quantity of 3 stores 3.
                    int count = Math.max(1, quest.rewardItemQuantity);
                    BoardManager.instance().storeItem(quest.rewardItemId, count);
                }
                // The unlock reward only acts on items that are not yet unlocked.
                if (quest.rewardUnlockItemId != 0)
                {
                    Item item = Item.loadById(quest.rewardUnlockItemId);
                    if (item != null && !item.isUnlocked())
                    {
                        item.forceUnlock();
                    }
                }

                GameContext gc = GameContext.instance();
                ChangeEvent.QuestCompleted event = new ChangeEvent.QuestCompleted();
                event.time = gc.now();
                event.questId = quest.questId;
                gc.addChangeEvent(event);

                ArrayList<Quest> notificationQuests = new ArrayList<Quest>();
                notificationQuests.add(quest);
                postNotificationWithCompletedQuests(notificationQuests);
                // Clears the guided quest and its hint when the finished quest was the one being
                // guided.
                if (activeGuidedQuest() == quest)
                {
                    setActiveGuidedQuest(null);
                    CallCenter.getGameActivity().hideHint();
                }
                // Recomputing last lets the completed quest's children become current and be
                // reported as unstarted.
                updateCurrentQuests();
            }
        }      
    }

    /**
     * Adds to the stored progress and writes through the overload that starts the quest if needed.
     * Example: progress 2 plus a delta of 3 writes 5.
     */
    private boolean incrementProgress(int delta, QuestTask task)
    {
        int totalProgress = delta + progressForTask(task);
        return setProgress(totalProgress, task);
    }

    /**
     * Closes out an expired quest. Unless it is costless, it optionally charges for and grants the
     * chain reward item, marks the quest and its chain successors completed, and queues a change
     * event.
     */
    public void finishExpiredQuest(Quest quest, boolean buyReward)
    {
        if (quest != null)
        {
            if (!quest.isCostlessExpiredQuest())
            {
                if (buyReward)
                {
                    // The affordability check gets the quest id and the chain reward item id; a
                    // failed check returns before anything changes.
                    int questExpiredChainRewardCost = quest.expiredChainRewardCost();

                    ArrayList<Integer> questAndChainList = new ArrayList<Integer>();
                    questAndChainList.add(quest.questId);
                    questAndChainList.add(quest.chainRewardItemId());

                    if (!PurchaseManager.instance().checkIfUserCanAfford(PurchaseManager.PurchaseType.FINISH_EXPIRED_QUEST, questExpiredChainRewardCost, PurchaseManager.CurrencyType.FAVORPOINTS, questAndChainList)) 
                    { return; }

                    GameContext.instance().userInfo.adjustFavorAmount(questExpiredChainRewardCost);

                    Item item = Item.loadById(quest.chainRewardItemId());
                    if (item != null)
                    {
                        HashMap<String,UserItem> userItems = GameContext.instance().storedItems();
                        // Stored items are keyed by the unrotated item id. The count of an
                        // existing entry is bumped; otherwise an entry with count 1 is created.
                        int unrotatedItemId = item.getUnrotatedItemId();
                        UserItem ui = userItems.get(Integer.toString(unrotatedItemId));
                        if (ui != null)
                        {
                            ui.count += 1;
                            ui.lastStoredTime = GameContext.instance().now();
                        }
                        else
                        {
                            ui = new UserItem();
                            ui.itemId = unrotatedItemId;
                            ui.count = 1;
                            ui.giftName = "";
                            ui.lastStoredTime = GameContext.instance().now();
                            userItems.put(Integer.toString(unrotatedItemId),ui);
                        }
                    }
                }

                // Costless expired quests skip this whole block. They still get the expired
                // notification and the current-quest recomputation below, but they are not marked
                // completed here.
                GameContext gc = GameContext.instance();
                ChangeEvent.FinishExpiredQuest event = new ChangeEvent.FinishExpiredQuest();
                event.time = gc.now();
                event.questId = quest.questId;
                event.buyReward = buyReward;
                gc.addChangeEvent(event);

                String questIdString = Integer.toString(quest.questId);
                questProgressMap.remove(questIdString);
                completedQuests.add(quest);
                currentQuests.remove(quest);

                // Special handling for quest chains
                if (quest.chainName != null)
                {
                    // Walks down the chain: at each step the first child with the same chain name
                    // is completed too, until a quest has no such child. Example: A to B to C with
                    // one chain name completes B and C after A.
                    boolean foundMatchingChild = true;
                    Quest currentQuest = quest;
                    while (foundMatchingChild)
                    {
                        foundMatchingChild = false;
                        if (currentQuest.childIds != null)
                        {
                            for (Integer childId : currentQuest.childIds)
                            {
                                Quest childQuest = Quest.loadById(childId);
                                if ((childQuest != null) && (quest.chainName.equals(childQuest.chainName)))
                                {
                                    foundMatchingChild = true;
                                    currentQuest = childQuest;

                                    String chainQuestIdString = Integer.toString(currentQuest.questId);
                                    questProgressMap.remove(chainQuestIdString);
                                    completedQuests.add(currentQuest);
                                    currentQuests.remove(currentQuest);

                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Posted for any non-null quest, whether or not it was costless or bought.
            ArrayList<Quest> expiredQuests = new ArrayList<Quest>();
            expiredQuests.add(quest);
            postNotificationWithExpiredQuests(expiredQuests);

            updateCurrentQuests();
        }
    }

    /**
     * Stamps the quest with the current game time; lastTouchedTimeForQuest reads it back.
     */
    private void touchQuest(Quest quest)
    {
        lastTouchedTimeByQuestId.put(Integer.toString(quest.questId),GameContext.instance().now());
    }

    /**
     * Returns the last time the quest was started, progressed or skipped in this session.
     */
    public int lastTouchedTimeForQuest(Quest quest)
    {
        return lastTouchedTimeByQuestId.getInt(Integer.toString(quest.questId));
    }

    /**
     * Dispatches on the data names registered in the constructor. A user info or quest reload
     * restarts everything and then re-checks the gift, user-name and S8Id quests.
     */
    public void gameDataDidUpdate(String updatedDataName) 
    {
        if (updatedDataName.equals("userInfo") || updatedDataName.equals("quests"))
        {
            start();
            updateGiftQuests();
            updateUserNameQuests();
            updateS8IdQuests();
        }
        else if (updatedDataName.equals("groupMembers"))
        {
            haveNeighbors();
        }
        else if (updatedDataName.equals("storedItems"))
        {
            updateHaveItem();
        }
        else if (updatedDataName.equals("appConstants"))
        {
            //New constants loaded, let's refresh our quest setup
            updateCurrentQuests();
        }
    }

    /**
     * Queues a QuestTask change event carrying the quest id, task index, numeric task type and the
     * new value.
     */
    private void sendChangeEventForTask(QuestTask task, int value)
    {
        GameContext gc = GameContext.instance();
        ChangeEvent.QuestTask event = new ChangeEvent.QuestTask();
        event.time = gc.now();
        event.value = value;
        event.questId = task.questId;
        event.taskIndex = task.taskIndex;
        event.taskType = task.taskType.value();
        gc.addChangeEvent(event);
    }

    /**
     * Scales the base skip cost by the remaining work and rounds up; it is 0 for free or already
     * complete tasks. With a delta, the remainder is measured against the delta and capped at the
     * base cost. Example: cost 10, target 20, progress 17, delta 5 gives 10 times 3/5, so 6.
     * Without a delta, cost 10, target 3, progress 1 gives 10 times 2/3, rounded up to 7.
     */
    public int skipCostForTask(QuestTask task)
    {
        int skipCost = 0;
        if (task.skipCost > 0 && !isCompleteTask(task))
        {
            int progress = progressForTask(task);
            int target = targetForTask(task);
            double adjustedCost;

            if (task.delta > 0)
            {
                adjustedCost = task.skipCost * (((double)(target - progress))/task.delta);
                if (adjustedCost > task.skipCost)
                {
                    adjustedCost = task.skipCost;
                }
            }
            else
            {
                adjustedCost = task.skipCost * (((double)(target - progress))/target);
            }
            skipCost = (int)java.lang.Math.ceil(adjustedCost);
        }
        return skipCost;
    }

    /**
     * A skipped task is listed by index in its quest's "skippedTasks" array. Without a progress
     * entry, nothing is skipped.
     */
    public boolean isSkippedTask(QuestTask task)
    {
        if (questProgressMap != null)
        {
            StormHashMap questProgress = questProgressMap.getDictionary(Integer.toString(task.questId));
            if (questProgress != null)
            {
                ArrayList<Integer> skippedTasks = (ArrayList<Integer>)questProgress.getArray("skippedTasks");
                if (skippedTasks != null)
                {
                    return skippedTasks.contains(task.taskIndex);
                }
            }
        }
        return false;
    }

    /**
     * Skipping needs a positive cost that the user's favor amount covers, on a task that is not
     * already complete.
     */
    public boolean canSkipTask(QuestTask task)
    {
        int skipCost = skipCostForTask(task);
        return (skipCost > 0 && skipCost <= GameContext.instance().userInfo.favorAmount && !isCompleteTask(task));
    }

    /**
     * Charges the skip cost, records the task index as skipped and queues a skip change event. It
     * then reports the task as progressed and checks the quest for completion.
     */
    public void skipTask(QuestTask task)
    {
        if (canSkipTask(task))
        {
            int skipCost = skipCostForTask(task);

            ChangeEvent.SkipQuestTask event = new ChangeEvent.SkipQuestTask();
            event.time = GameContext.instance().now();
            event.questId = task.questId;
            event.taskIndex = task.taskIndex;
            event.skipCost = skipCost;
            GameContext.instance().addChangeEvent(event);

            GameContext.instance().userInfo.adjustFavorAmount(skipCost);

            String questIdString = Integer.toString(task.questId);
            StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
            // Creates the progress entry if it is missing, so the skip is recorded even for a
            // quest that has not been started.
            if (questProgress == null)
            {
                questProgress = new StormHashMap();
                questProgressMap.put(questIdString, questProgress);
            }
            ArrayList<Integer> skippedTasks = (ArrayList<Integer>)questProgress.getArray("skippedTasks");
            if (skippedTasks == null)
            {
                skippedTasks = new ArrayList<Integer>();
                questProgress.put("skippedTasks", skippedTasks);
            }
            skippedTasks.add(task.taskIndex);

            touchQuest(task.quest());

            ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
            progressedQuestTasks.add(task);
            postNotificationWithProgressedQuestTasks(progressedQuestTasks);

            // Since isCompleteTask counts skipped tasks as done, skipping the last open task can
            // complete the quest.
            tryToCompleteQuest(task.quest());
        }
    }

    //==========================================
    // Notifications
    //==========================================

    public void setBlockNotifications(boolean blockNotifications_)
    {
        // Turning blocking off flushes the queue: each queued name is re-posted while unblocked,
        // so each name reaches observers at once. The queue is then cleared. Turning blocking on
        // only affects later posts.
        blockNotifications = blockNotifications_;
        if (!blockNotifications && queuedNotification != null)
        {
            for (String name : queuedNotification.keySet())
            {
                ArrayList queuedItems = (ArrayList)queuedNotification.getArray(name);
                postNotificationHelper(name, queuedItems);
            }
            queuedNotification = null;
        }
    }

    /**
     * Empty lists are dropped. While blocked, items merge into the queued list for the name and
     * duplicates are skipped; otherwise each observer gets its own Notification wrapping one
     * shared map of the name to the list.
     */
    private void postNotificationHelper(String name, ArrayList array)
    {
        if (!array.isEmpty())
        {
            if (blockNotifications)
            {
                if (queuedNotification == null)
                {
                    queuedNotification = new StormHashMap();
                }

                ArrayList queuedItems = (ArrayList)queuedNotification.getArray(name);
                if (queuedItems == null)
                {
                    queuedItems = new ArrayList();
                    queuedNotification.put(name, queuedItems);
                }

                for (Object item : array)
                {
                    if (!queuedItems.contains(item))
                    {
                        queuedItems.add(item);
                    }
                }
            }
            else
            {
                StormHashMap data = new StormHashMap();
                data.put(name, array);

                // Iterates by index over the live Vector, so an observer removed during delivery
                // can shift later observers past the loop.
                for (int index = 0; index < observers.size(); ++index)
                {
                    NotificationObserver observer = observers.get(index);
                    observer.questManagerNotification( new Notification(name, data) );
                }
            }
        }
    }

    /**
     * Name plus info map. The info map holds one key, the same name, mapped to the list of quests
     * or tasks.
     */
    public static class Notification
    {
        private String name;
        private StormHashMap info;

        public Notification(String name, StormHashMap info)
        {
            this.name = name;
            this.info = info;
        }

        public static final String PROGRESSED_QUEST_TASKS = "progressedQuestTasks";
        public static final String UNSTARTED_QUESTS = "unstartedQuests";
        public static final String COMPLETED_QUESTS = "completedQuests";
        public static final String HIDDEN_QUESTS = "hiddenQuests";
        public static final String EXPIRED_QUESTS = "expiredQuests";

        public StormHashMap info()
        {
            return info;
        }

        public String name()
        {
            return name;
        }

    }

    /**
     * Implemented by anything that reacts to quest changes; register it with addObserver.
     */
    public interface NotificationObserver
    {
        public void questManagerNotification(Notification notification);
    }

    /**
     * Supplies what the quest code cannot compute itself: launching a guided quest and the offense
     * and defense stats used by stat tasks.
     */
    public interface QuestManagerAssistant
    {
        public void startGuidedQuest(Quest quest);

        public int userStatDefense();

        public int userStatOffense();
    }

    /**
     * Drops tasks whose quest is already completed. Because completion is deferred, a task that
     * just finished its quest is usually still reported.
     */
    private void postNotificationWithProgressedQuestTasks(ArrayList<QuestTask> progressedQuestTasks)
    {
        ArrayList<Object> filteredArray = new ArrayList<Object>(progressedQuestTasks.size());
        for (QuestTask questTask : progressedQuestTasks)
        {
            if (!completedQuests.contains(questTask.quest()))
            {
                filteredArray.add(questTask);
            }
        }
        postNotificationHelper(Notification.PROGRESSED_QUEST_TASKS, filteredArray);
    }

    private void postNotificationWithUnstartedQuests(ArrayList<Quest> unstartedQuests)
    {
        postNotificationHelper(Notification.UNSTARTED_QUESTS, unstartedQuests);
    }

    private void postNotificationWithCompletedQuests(ArrayList<Quest> completedQuests_)
    {
        postNotificationHelper(Notification.COMPLETED_QUESTS, completedQuests_);
    }

    private void postNotificationWithExpiredQuests(ArrayList<Quest> expiredQuests)
    {
        postNotificationHelper(Notification.EXPIRED_QUESTS, expiredQuests);
    }

    private void postNotificationWithHiddenQuests(ArrayList<Quest> hiddenQuests)
    {
        postNotificationHelper(Notification.HIDDEN_QUESTS, hiddenQuests);
    }

    //==========================================
    // Event Tracking
    //==========================================

    public void requestRefreshingCurrentQuests() 
    {
        // Lets outside code force the same recomputation that a level up or the end of the
        // tutorial triggers.
        updateCurrentQuests();
    }

    public void levelUp()
    {
        updateCurrentQuests();
    }

    public void tutorialEnded()
    {
        updateCurrentQuests();
    }

    /**
     * Collects, for each incomplete MissionFinish task, the first criterion item id above zero.
     * Tasks with no positive id contribute nothing.
     */
    public HashSet<Integer> currentMissionIds()
    {
        HashSet<Integer> missionTasks = new HashSet<Integer>();
        ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.MissionFinish);
        for (QuestTask task : tasks)
        {
            ArrayList<StormHashMap> taskCriteria = task.criteria;
            if (taskCriteria != null && taskCriteria.size() != 0)
            {
                for (StormHashMap map : taskCriteria)
                {
                    int itemId = map.getInt("itemId");
                    if (itemId > 0)
                    {
                        missionTasks.add(itemId);
                        break;
                    }
                }
            }
        }
        return missionTasks;
    }

    /**
     * Counts the gain toward ItemGain tasks, then recounts ItemHave tasks and stats, since owning
     * more can change both.
     */
    public void gainItem(Item item, int quantity)
    {
        incrementTasksOfType(QuestTaskType.ItemGain, item, quantity);
        haveItem(item);
        refreshStats();
    }

    /**
     * A loss is not counted as progress of its own; it only triggers the recounts, which can lower
     * ItemHave progress.
     */
    public void loseItem(Item item, int quantity)
    {
        //Some of the quests are dependant on us having or no longer having items
        haveItem(item);
        refreshStats();
    }
    
    /**
     * Recounts only the ItemHave tasks whose criteria match this item. Each such task gets the
     * total on and off board count of every item its criteria match.
     */
    public void haveItem(Item item)
    {
        HashMap<Integer, Integer> itemCounts = BoardManager.instance().onAndOffBoardItemCounts();
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        // Criteria are matched against the unrotated form, so a rotated variant counts as its base
        // item.
        Item unrotatedItem = Item.loadById(item.getUnrotatedItemId());

        ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ItemHave);
        if (!tasks.isEmpty())
        {
            for (QuestTask task : tasks)
            {
                if (task.criteriaMatchesItem(unrotatedItem, true))
                {
                    int oldProgress = progressForTask(task);
                    int totalCounts = 0;
                    for (Integer itemId : itemCounts.keySet())
                    {
                        Item tempItem = Item.loadById(itemId);
                        if (task.criteriaMatchesItem(tempItem, true))
                        {
                            totalCounts += itemCounts.get(itemId);
                        }
                    }
                    // The task is not started here. A decrease is stored but only increases are
                    // reported.
                    if (totalCounts != oldProgress && setProgress(totalCounts, task, false))
                    {
                        if (totalCounts > oldProgress && !progressedQuestTasks.contains(task))
                        {
                            progressedQuestTasks.add(task);
                        }
                    }
                }
            }
            postNotificationWithProgressedQuestTasks(progressedQuestTasks);
        }
    }

    
    /**
     * For each OnBoardCompleteItemHave task, counts board cells whose unrotated item matches its
     * criteria and that are complete and not under construction. That count is stored as progress.
     */
    private void updateHaveOnBoardCompleteItem()
    { 
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.OnBoardCompleteItemHave);
        if (tasks == null || tasks.size() == 0)
        {
            return;
        }
        
        for (QuestTask task : tasks)
        {
            int taskProgress = 0;
            for (Cell cell : GameContext.instance().board.getCells())
            {
                // The item is looked up for every cell, but only cells that are complete and not
                // being built are counted.
                Item onBoardItem = Item.loadById(cell.getItem().getUnrotatedItemId());
                if (cell.stateIsComplete() && !cell.isUnderConstruction())
                {
                   
                    if (task.criteriaMatchesItem(onBoardItem, true))
                    {
                        taskProgress += 1;
                    }
                }
            }
            
            int oldProgress = progressForTask(task);
            if (taskProgress == oldProgress)
                continue;
            
            if (setProgress(taskProgress, task, false))
            {
                if (taskProgress != oldProgress && !progressedQuestTasks.contains(task))
                {
                    progressedQuestTasks.add(task);
                }
            }
        }
        
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }
    /**
     * Counts only cells holding exactly this unrotated item, then writes that one count into every
     * task whose criteria match the item.
     */
    public void haveOnBoardCompleteItem(Item item)
    {              
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        Item unrotatedItem = Item.loadById(item.getUnrotatedItemId());
        ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.OnBoardCompleteItemHave);
        if (tasks == null || tasks.size() == 0)
            return; 
        
        int itemCount = 0;
        for (Cell cell : GameContext.instance().board.getCells())
        {
            Item onBoardItem = Item.loadById(cell.getItem().getUnrotatedItemId());
            if (onBoardItem.id == unrotatedItem.id && cell.stateIsComplete() && !cell.isUnderConstruction())
            {
                itemCount += 1;
            }
        }
        
        for (QuestTask task : tasks)
        {
            if (task.criteriaMatchesItem(unrotatedItem, true))
            {
                int oldProgress = progressForTask(task);
                if (itemCount == oldProgress)
                    continue;
                if (setProgress(itemCount, task, false))
                {
                    if (itemCount != oldProgress && !progressedQuestTasks.contains(task))
                    {
                        progressedQuestTasks.add(task);
                    }
                }
            }
        }
        
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    /**
     * Iterates a copy so that changes to currentQuests made while checking do not disturb the
     * loop. Quests flagged new or expired are skipped.
     */
    private void checkForCurrentQuestCompletion()
    {
        HashSet<Quest> questsCopy = new HashSet(currentQuests);
        for (Quest quest : questsCopy)
        {
            if (!quest.isNew() &&!quest.isExpired())
            {
                tryToCompleteQuest(quest);
            }
        }
    }

    /**
     * Recounts ItemHave and GiftReceive tasks from all owned items, then forces breeding tasks to
     * their target once enough of the bred item is owned.
     */
    public void updateHaveItem()
    {
        HashMap<Integer, Integer> itemCounts = BoardManager.instance().onAndOffBoardItemCounts();

        ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ItemHave);
        ArrayList<QuestTask> giftTasks = allTasksForType(QuestTaskType.GiftReceive);        
        tasks.addAll(giftTasks);
        
        if (!tasks.isEmpty())
        {
            ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
            for (QuestTask task : tasks)
            {
                int oldProgress = progressForTask(task);
                int totalCount = 0;
                for (Integer itemId : itemCounts.keySet())
                {
                    Item tempItem = Item.loadById(itemId);
                    if (task.criteriaMatchesItem(tempItem, true))
                    {
                        totalCount += itemCounts.get(itemId);
                    }
                }
                
                // Only a write that completes the task sends a change event, and only increases
                // are reported to observers.
                if (totalCount != oldProgress && setProgress(totalCount, task, false, SendQuestTaskChangeEvent.SendQTOnTaskCompletion))
                {
                    if (totalCount > oldProgress && !progressedQuestTasks.contains(task))
                    {
                        progressedQuestTasks.add(task);
                    }
                }
            }
            //Check quests that depend on baby and adult animals together and see if they are complete
            ArrayList<QuestTask> breedingTasks = new ArrayList<QuestTask>();
            breedingTasks.addAll( incompleteTasksForType(QuestTaskType.AnimalBreedStart) );
            breedingTasks.addAll( incompleteTasksForType(QuestTaskType.AnimalBreedFinish) );
            breedingTasks.addAll( incompleteTasksForType(QuestTaskType.AnimalCrossbreedStart) );
            breedingTasks.addAll( incompleteTasksForType(QuestTaskType.AnimalCrossbreedFinish) );
            
            for (QuestTask task : breedingTasks)
            {
                boolean crossbreedFlag = (task.taskType == QuestTaskType.AnimalCrossbreedStart || task.taskType == QuestTaskType.AnimalCrossbreedFinish) ? true : false; 
                if (task.criteria == null || (task.criteria.size() != 1))
                {
                    continue;
                }  
                
                // Breeding tasks are checked only when they have exactly one criterion with a
                // positive item id that the player owns at least one of.
                int childId = task.criteria.get(0).getInt("itemId");

                //safety check
                if (childId <= 0)
                {
                    continue;
                }
                
                if (itemCounts.get(childId) == null)
                {
                    continue;
                }
                int childCount = itemCounts.get(childId);
                //Breeding needs at least 4 of the child item, crossbreeding at least 2
                if (childCount < 4 && (!crossbreedFlag||(crossbreedFlag && childCount < 2)))
                {
                    continue;
                }
                // Sets the task straight to its target rather than to the owned count. Example: a
                // breed task with 4 of the child owned is completed, and a crossbreed task needs
                // only 2.
                int target = targetForTask(task);
                if (setProgress(target, task, false, SendQuestTaskChangeEvent.SendQTOnTaskCompletion))
                {
                    progressedQuestTasks.add(task);
                }
            }
            
            postNotificationWithProgressedQuestTasks(progressedQuestTasks);
        }
    }

    //Checks for binary install quests
    private void updateInstalledBinaries()
    {
        // A task is met when its value, used as the binary id, is in the installed list. Its
        // progress is then set to that value, which meets the target unless a custom one is
        // stored.
        ArrayList<QuestTask> installTasks = incompleteTasksForType(QuestTaskType.InstallBinary);
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        for (QuestTask task : installTasks)
        {    
            //We found a task for this binary, let's see if it's installed
            if ( (installedBinaries != null) && ( installedBinaries.contains(task.value) ))
            {
                if (setProgress(task.value, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
                {
                    progressedQuestTasks.add(task);
                }
            }
        }   

        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    //Requests the list of installed binary ids
    public void getInstalledBinaryList()
    {    

        // The request is made only when some current quest still has an incomplete InstallBinary
        // task; otherwise the list stays as it was.
        ArrayList<QuestTask> incompleteTasks = incompleteTasksForType(QuestTaskType.InstallBinary); 
        if ( (incompleteTasks !=null) && (incompleteTasks.size() > 0) )
        {
            //There are tasks for binary installs, so request the installed binaries
            StormApi.instance().getInstalledBinaryList(
            //Called when we have a response
            new StormApiRequestDelegate()
            {
                public void apiCalledWithResult(StormHashMap callResult)
                {        
                    didReceiveInstalledBinaryList(callResult);
                }
            });
        }//Else there's no incomplete quest based on binaries so we don't need the list
    }

    //Called in response to the request
    private void didReceiveInstalledBinaryList(StormHashMap result)
    {
        // Stores the reply's id array and re-evaluates the install tasks at once.
        installedBinaries = (List<Integer>)result.getArray("ids");
        updateInstalledBinaries();
    }

    /**
     * Tries completion for every started, unexpired quest that has a task of this type. It writes
     * no progress, so it only helps when the tasks are already satisfied.
     */
    public void tryToCompleteQuestsOfType(QuestTaskType type)
    {
        ArrayList<QuestTask> tasks = allTasksForType(type);
        if (!tasks.isEmpty())
        {
            for (QuestTask task : tasks)
            {
                if (task.quest() != null && !task.quest().isExpired())
                {
                    String questIdString = Integer.toString(task.questId);
                    StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
                    if (questProgress != null)
                    {
                        tryToCompleteQuest(task.quest());
                    }
                }
            }
        }
    }

    //==========================================
    // Quest Type: Gift quests
    //==========================================

    public void updateGiftQuests()
    {
        tryToCompleteQuestsOfType(QuestTaskType.GiftSend);
    }

    public void updateUserNameQuests()
    {
        tryToCompleteQuestsOfType(QuestTaskType.UserHaveName); 
    }

    public void updateS8IdQuests()
    {   
        tryToCompleteQuestsOfType(QuestTaskType.UserHaveS8Id); 
    }

    //==========================================
    // Quest Type: Orders
    //==========================================    

    public void placeItem(Item item)
    {
        incrementTasksOfType(QuestTaskType.ItemPlace, item, 1);
    }

    public void upgradeItem(Item item)
    {
        incrementTasksOfType(QuestTaskType.ItemUpgrade, item, 1);
    }

    public void startContract(Item item)        // order start
    {
        incrementTasksOfType(QuestTaskType.ContractStart, item, 1);
    }

    /**
     * Skipped only when the user is in the tutorial and the FARM_STORY() check is true; either one
     * failing lets the harvest count.
     */
    public void harvestContract(Item item)      // order end
    {
        if (!TutorialParser.instance().isUserInTutorial() || !AppBase.FARM_STORY())
        {
            incrementTasksOfType(QuestTaskType.ContractHarvest, item, 1);
            harvestContractUnique(item);
        }
    }
    /**
     * Counts each distinct harvested item once per task. Seen item ids are kept in the task's
     * tracking string, separated by semicolons.
     */
    public void harvestContractUnique(Item item)
    {
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<>();
        ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.ContractHarvestUnique);
        for (QuestTask task : tasks)
        {
            String trackingData = (String)trackingForTask(task);
            if (trackingData == null)
            {
                trackingData = "";
            }
            // Example: an empty tracking string becomes ";42" after item 42 and ";42;57" after
            // item 57. Splitting ";42" yields an empty part and "42", so only real ids match.
            List<String> uniqueItemsHarvested = Arrays.asList(trackingData.split(";"));
            String itemId = String.valueOf(item.id);
            if (!uniqueItemsHarvested.contains(itemId))
            {
                StringBuffer trackingDataBuffer = new StringBuffer(trackingData);
                trackingDataBuffer.append(";");
                trackingDataBuffer.append(itemId);
                trackingData = trackingDataBuffer.toString();
                setTracking(trackingData, task);
                
                // Tracking is stored before the increment. Both calls start the quest if needed,
                // so the first harvest also creates the progress entry.
                boolean madeProgress = incrementProgress(1, task);
                if (madeProgress && !progressedQuestTasks.contains(task))
                {
                    progressedQuestTasks.add(task);
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    //==========================================
    // Quest Type: Neighbors
    //==========================================

    public void waterItem(Item item, ProfileInfo profile)
    {
        // With a null profile nothing is counted. A neighbor's profile counts toward both
        // WaterNeighbor and Water tasks; any other profile counts only toward Water.
        if (profile != null)
        {
            if (GameContext.instance().userInfo.isNeighborProfile(profile))
            {
                waterNeighborItem(item);
            }
            waterItem(item);
        }
    }

    public void waterNeighborItem(Item item)
    {
        incrementTasksOfType(QuestTaskType.WaterNeighbor, item, 1);
    }

    public void waterItem(Item item)
    {
        incrementTasksOfType(QuestTaskType.Water, item, 1);
    }

    /**
     * The whole sent count is added in one step, so tasks that need several items can be met by
     * one send.
     */
    public void sendItem(Item item, int sentCount)
    {
        //Count is added for request and send quests where you must send or request X number of items in one action
        if (item != null)
        {
            incrementTasksOfType(QuestTaskType.GiftSend, item, sentCount);
        }
    }

    public void receiveItem(Item item)
    {
        if (item != null)
        {
            incrementTasksOfType(QuestTaskType.GiftReceive, item, 1);
        }
    }

    public void requestItem(Item item)
    {
        if (item != null)
        {
            incrementTasksOfType(QuestTaskType.GiftRequest, item, 1);
        }
    }

    public void fertilizeItem(Item item)
    {
        if (item != null)
        {
            incrementTasksOfType(QuestTaskType.Fertilize, item, 1);
        }
    }

    //==========================================
    // Quests: Country Quest Support Methods
    //==========================================

    public void spendCash( int cash, Item item )
    {
        if (item != null)
        {
            incrementTasksOfType(QuestTaskType.SpendItems, item, cash);
        }
    }

    //==========================================
    // Quest Type: Change Avatar
    //==========================================

    public void changeAvatarItem(Item item)
    {
        if (item != null)
        {
            incrementTasksOfType(QuestTaskType.AvatarChange, item, 1);
        }
    }

    /**
     * Spends cash toward one quest task. It writes the amount as the task's progress, starting the
     * quest and always sending a task event, then deducts the cash and reports the task.
     */
    public void spendCash(int cash, int questId, int taskIndex)
    {
        Quest quest = Quest.loadById(questId);
        if (quest != null)
        {
            QuestTask task = quest.taskAtIndex(taskIndex);
            if (task != null)
            {
                ArrayList<Integer> questAndTaskTypeList = new ArrayList<Integer>();
                questAndTaskTypeList.add(task.questId);
                questAndTaskTypeList.add(task.taskType.value());

                // The affordability check gets the quest id and the numeric task type; a failed
                // check leaves everything unchanged.
                if (!PurchaseManager.instance().checkIfUserCanAfford(PurchaseManager.PurchaseType.COMPLETE_QUEST_TASK, cash, PurchaseManager.CurrencyType.CASH, questAndTaskTypeList)) 
                { 
                    return; 
                }

                // The amount replaces the progress rather than adding to it, so each payment sets
                // the progress to the amount just paid.
                if (setProgress(cash, task, true, SendQuestTaskChangeEvent.AlwaysSendQT))
                {
                    // We need to flush cached cash changes before we adjust the cash of the user in
                    // order to avoid duplicating the changes.
                    if (cash > GameContext.instance().userInfo.cash - BoardManager.instance().cachedCashDelta())
                    {
                        BoardManager.instance().flushCachedQuantityChanges();
                    }

                    // The cash is deducted only after the progress write succeeds, so a rejected
                    // write, such as for an expired quest, costs nothing.
                    GameContext.instance().userInfo.cash -= cash;
                    ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
                    progressedQuestTasks.add(task);
                    postNotificationWithProgressedQuestTasks(progressedQuestTasks);
                }
            }
        }
    }

    /**
     * Adds one to each incomplete NeighborInvite task without starting its quest; tasks of
     * unstarted quests are left unchanged.
     */
    public void inviteNeighbor()
    {
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.NeighborInvite);
        for (QuestTask task : tasks)
        {
            int progress = progressForTask(task);
            ++progress;     // progress is set to itself + 1
            if (setProgress(progress, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
            {
                progressedQuestTasks.add(task);
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    //==========================================
    // Quest Type: Neighbors
    //==========================================

    public void haveNeighbors()
    {
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        if (GameContext.instance().userInfo != null)
        {
            // The neighbor count is groupSize minus one, the same figure startTask uses when it
            // fixes custom neighbor targets.
            int currentNeighborCount = GameContext.instance().userInfo.groupSize - 1;
            ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.NeighborHave);

            if (tasks != null)
            {
                for (QuestTask task : tasks)
                {
                    int oldProgress = progressForTask(task);
                    if (currentNeighborCount == oldProgress)
                        continue;
                    if (setProgress(currentNeighborCount, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
                    {
                        if (currentNeighborCount > oldProgress && !progressedQuestTasks.contains(task))
                        {
                            progressedQuestTasks.add(task);
                        }
                    }
                }
                postNotificationWithProgressedQuestTasks(progressedQuestTasks);
            }
        }
    }

    //==========================================
    // Quest Type: User level
    //==========================================

    private void haveUserXP()
    {
        // XP tasks mirror the user's total experience. Tasks already at that value are skipped,
        // and quests are not started.
        setTasksOfType(QuestTaskType.UserHaveXP, null, GameContext.instance().userInfo.experience, false);
    }

    //==========================================
    // Quest Type: User population
    //==========================================

    private void havePopulation()
    {
        if (GameContext.instance().userInfo != null)
        {
            // Population tasks mirror the current population when user info is present; tasks
            // already at that value are skipped.
            setTasksOfType(QuestTaskType.PopulationHave, null, GameContext.instance().userInfo.population, false);
        }
    }

    //==========================================
    // Quest Type: Visit
    //==========================================

    public void visitCommunity()
    {
        incrementTasksOfType(QuestTaskType.VisitCommunity, null, 1);
    }

    public void visitNeighbor(String profileIdLong)
    {
        if (profileIdLong != null)
        {
            // Only the part before the first slash identifies the neighbor. Example: "123/456"
            // becomes "123", so both forms count as the same visit.
            String profileId = profileIdLong.split("/")[0];
            ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

            ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.VisitNeighbor);
            for (QuestTask task : tasks)
            {
                String trackingData = (String)trackingForTask(task);
                if (trackingData == null)
                {
                    trackingData = "";
                }
                // Each neighbor counts once per task. Visited ids are kept in the tracking string
                // with semicolons, the same scheme as unique harvests.
                String[] visitedNeighbors = trackingData.split(";");
                if (!Arrays.asList(visitedNeighbors).contains(profileId))
                {
                    trackingData =  trackingData + ";" + profileId;
                    setTracking(trackingData,task);
                    boolean madeProgress = incrementProgress(1,task);
                    if (madeProgress && !progressedQuestTasks.contains(task))
                    {
                        progressedQuestTasks.add(task);
                    }
                }                
            }
            postNotificationWithProgressedQuestTasks(progressedQuestTasks);
        }
    }

    /**
     * Profiles that isNeighborProfile accepts count as neighbor visits; every other profile counts
     * as a community visit.
     */
    public void visitProfile(ProfileInfo profile)
    {
        if (GameContext.instance().userInfo.isNeighborProfile(profile))
        {
            visitNeighbor(profile.profileId);
        }
        else
        {
            visitCommunity();
        }
    }

    //==========================================
    // Quest Type: User info setup
    //==========================================

    public void refreshUserInfo()
    {
        // Sets the account and name tasks to 1 once the matching user fields are non-empty,
        // without starting quests, then refreshes XP and stat tasks.
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        UserInfo user = GameContext.instance().userInfo;

        // Has Storm8 ID?
        boolean hasStorm8Id = (user.accountName != null && user.accountName.length() > 0);
        if (hasStorm8Id)
        {
            for (QuestTask task : incompleteTasksForType(QuestTaskType.UserHaveS8Id))
            {
                if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
                {
                    progressedQuestTasks.add(task);
                }
            }
        }

        // Has user name?
        boolean hasUserName = (user.name != null && user.name.length() > 0);
        if (hasUserName)
        {
            for (QuestTask task : incompleteTasksForType(QuestTaskType.UserHaveName))
            {
                if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
                {
                    progressedQuestTasks.add(task);
                }
            }
        }

        boolean connectedToFacebook = true; 
        if (connectedToFacebook)
        {
            for (QuestTask task : incompleteTasksForType(QuestTaskType.UserFbConnect))
            {
                if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
                {
                    progressedQuestTasks.add(task);
                }
            }
        }

        postNotificationWithProgressedQuestTasks(progressedQuestTasks);

        // Runs after the notification above, so XP and stat progress are reported in their own
        // notifications.
        haveUserXP();

        refreshStats();
    }

    //==========================================
    // Quest Type: User stats
    //==========================================

    private void refreshStats()
    {
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

        // Without an assistant there are no stat values, and nothing is written. Stats can fall;
        // lower values are stored but only increases are reported.
        if (assistant != null)
        {
            int offense = assistant.userStatOffense();
            for (QuestTask task : incompleteTasksForType(QuestTaskType.StatOffense))
            {
                int oldOffense = progressForTask(task);
                if (setProgress(offense, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
                {
                    if (offense > oldOffense)
                    {
                        progressedQuestTasks.add(task);
                    }
                }
            }
            
            int defense = assistant.userStatDefense();
            for (QuestTask task : incompleteTasksForType(QuestTaskType.StatDefense))
            {
                int oldDefense = progressForTask(task);
                if (setProgress(defense, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
                {
                    if (defense > oldDefense)
                    {
                        progressedQuestTasks.add(task);
                    }
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    //==========================================
    // Quests: Animal support Methods
    //==========================================

    public void startCrossbreeding(Item childItem)
    {
        if (childItem != null)
        {
            incrementTasksOfType(QuestTaskType.AnimalCrossbreedStart, childItem, 1);
        }
    }

    /**
     * Finishing also calls gainItem, so the child counts toward item gain and item ownership tasks
     * as well.
     */
    public void finishCrossbreeding(Item childItem)
    {
        if (childItem != null)
        {
            incrementTasksOfType(QuestTaskType.AnimalCrossbreedFinish, childItem, 1);
            gainItem(childItem, 1);
        }
    }

    public void startBreeding(Item item)
    {
        if (item != null)
        {
            incrementTasksOfType(QuestTaskType.AnimalBreedStart, item, 1);
        }
    }

    public void finishBreeding(Item childItem)
    {
        if (childItem != null)
        {
            incrementTasksOfType(QuestTaskType.AnimalBreedFinish, childItem, 1);
            gainItem(childItem, 1);
        }
    }

    //==========================================
    // Quests: Generic Method
    //==========================================

    public void incrementTasksOfType(QuestTaskType taskType, int missionId, int value)
    {
        // Overload keyed by mission id rather than item: adds the value to each incomplete task
        // whose criteria match the mission and reports the ones written.
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        ArrayList<QuestTask> tasks = incompleteTasksForType(taskType);
        for (QuestTask task : tasks)
        {
            if (task.criteriaMatchesMissionId(missionId))
            {
                boolean madeProgress = incrementProgress(value, task);
                if (madeProgress)
                {
                    progressedQuestTasks.add(task);
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    /**
     * Adds the value to each incomplete task of the type, starting quests as needed. A null item
     * matches every task; otherwise the item is reduced to its unrotated form before matching.
     */
    private ArrayList<QuestTask> incrementTasksOfType(QuestTaskType taskType, Item optionalItem, int value)
    {
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

        if (optionalItem != null)
        {
            optionalItem = Item.loadById(optionalItem.getUnrotatedItemId());
        }
        ArrayList<QuestTask> tasks = incompleteTasksForType(taskType);
        for (QuestTask task : tasks)
        {
            if (optionalItem != null && !task.criteriaMatchesItem(optionalItem, false))
            {
                continue;
            }
            boolean madeProgress = incrementProgress(value, task);
            if (madeProgress)
            {
                progressedQuestTasks.add(task);
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);

        return progressedQuestTasks;
    }

    /**
     * Like incrementTasksOfType but overwrites progress with an absolute value and skips tasks
     * already at that value. Whether quests start is left to the caller.
     */
    private void setTasksOfType(QuestTaskType taskType, Item optionalItem, int value, boolean startQuestIfNeeded)
    {
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

        if (optionalItem != null)
        {
            optionalItem = Item.loadById(optionalItem.getUnrotatedItemId());
        }
        ArrayList<QuestTask> tasks = incompleteTasksForType(taskType);
        for (QuestTask task : tasks)
        {
            if (optionalItem != null && !task.criteriaMatchesItem(optionalItem, false))
            {
                continue;
            }
            int oldProgress = progressForTask(task);
            if (oldProgress == value)
                continue;
            boolean didProgress = setProgress(value, task, startQuestIfNeeded);
            if (didProgress)
            {
                progressedQuestTasks.add(task);
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    //==========================================
    // Quests: Mission support Methods
    //==========================================

    public void startMission(int missionId)
    {
        incrementTasksOfType(QuestTaskType.MissionStart, missionId, 1);
    }

    public void finishMission(int missionId)
    {
        incrementTasksOfType(QuestTaskType.MissionFinish, missionId, 1);
    }

    //==========================================
    // Quests: Fight Methods
    //==========================================

    public void incrementTasksOfType(QuestTaskType taskType, int victimLevel)
    {
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        // A victory counts when the victim is at or above the user's level plus the task's delta.
        // Example: level 10 with delta -2 accepts victims of level 8 or more.
        int userLevel = GameContext.instance().userInfo.getLevel();

        ArrayList<QuestTask> tasks = incompleteTasksForType(taskType);
        for (QuestTask task : tasks)
        {
            int targetLevel = userLevel + task.delta;
            if (victimLevel >= targetLevel)
            {
                boolean didProgress = incrementProgress(1, task);
                if (didProgress)
                {
                    progressedQuestTasks.add(task);
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    public void fightVictory(int victimLevel)
    {
        incrementTasksOfType(QuestTaskType.FightVictory, victimLevel);
    }

    public void fightRob(int victimLevel)
    {
        incrementTasksOfType(QuestTaskType.FightRob, victimLevel);
    }

    //==========================================
    // Quests: Board Expansion support
    //==========================================

    public void expandBlock()
    {
        incrementTasksOfType(QuestTaskType.ExpandBlock, null, 1);
    }

    /**
     * Forces every ExpandBlock task to its target, including already complete ones. It is used
     * when the board has no further expansion to buy.
     */
    private void autoCompleteBlockExpansionQuests()
    {
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();   
        ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ExpandBlock);
        if ((tasks == null) || (tasks.size() == 0))
        {
            return;
        }

        for (QuestTask task : tasks)
        {
            int target = targetForTask(task);
            if (setProgress(target, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
            {
                progressedQuestTasks.add(task);
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    /**
     * Completes upgrade tasks for animal items that have no upgrade available, so they cannot
     * block their quest.
     */
    private void autoCompleteUpgradeQuests()
    {
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();   
        ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ItemUpgrade);
        if ((tasks == null) || (tasks.size() == 0))
        {
            return;
        }

        for (QuestTask task : tasks)
        {
            if (task == null || task.criteria == null || task.criteria.size() == 0)
            {
                continue;
            }

            int itemId = task.criteria.get(0).getInt("itemId");
            if (itemId <= 0)
            {
                continue;
            }

            Item item = Item.loadById(itemId);  
            if (item != null && item.isAnimal() && !item.isItemUpgradeAvailable())
            {
                int target = targetForTask(task);
                if (setProgress(target, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
                {
                    progressedQuestTasks.add(task);
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }

    /**
     * Runs only on the home board. With no next expansion, block tasks are forced to their target.
     * Expand tasks whose item has reward type 1 compare the board size to that item's two reward
     * values.
     */
    public void haveExpansion()
    {
        if (GameContext.instance().isCurrentBoardHome())
        {
            ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

            Board board = GameContext.instance().board;
            if (board.nextExpansion() == null)
            {
                autoCompleteBlockExpansionQuests();
            }
            int width = board.width;
            int height = board.height;

            ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.Expand);
            for (QuestTask task : tasks)
            {
                int itemId = task.criteria.get(0).getInt("itemId");
                Item item = Item.loadById(itemId);

                if (item != null)
                {
                    // Example: reward values of 20 and 18 are met by a board 20 wide and 20 high,
                    // which sets progress to 1.
                    if (item.rewardType == 1)
                    {
                        int targetWidth = item.rewardValue;
                        int targetHeight = item.rewardValue2;

                        if (width >= targetWidth && height >= targetHeight)
                        {
                            if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT))
                            {
                                progressedQuestTasks.add(task);
                            }
                        }
                    }
                }
            }

            postNotificationWithProgressedQuestTasks(progressedQuestTasks);
        }
    }

    //==========================================
    // Quests: Types of Quests
    //==========================================

    public HashSet<Quest> currentQuestsWithCustomType(Quest.CustomType type)
    {
        HashSet<Quest> result = new HashSet<Quest>();
        for (Quest quest : currentQuests)
        {
            if (quest.customType == type)
            {
                result.add(quest);
            }
        }
        return result;
    }

    public HashSet<Quest> completedQuestsWithCustomType(Quest.CustomType type)
    {
        HashSet<Quest> result = new HashSet<Quest>();
        for (Quest quest : completedQuests)
        {
            if (quest.customType == type)
            {
                result.add(quest);
            }
        }
        return result;
    }

    /**
     * Merges current and completed quests of one custom type, keyed by quest id string. Completed
     * entries are inserted last, so they win on a shared id.
     */
    public HashMap<String, Quest> allQuestsWithCustomType(Quest.CustomType type)
    {
        HashSet<Quest> _currentQuests = currentQuestsWithCustomType(type);
        HashSet<Quest> _completedQuests = completedQuestsWithCustomType(type);

        HashMap<String, Quest> allQuestsDictionary = new HashMap<String, Quest>();
        for (Quest quest : _currentQuests)
        {
            allQuestsDictionary.put(String.valueOf(quest.questId), quest);
        }
        for (Quest quest : _completedQuests)
        {
            allQuestsDictionary.put(String.valueOf(quest.questId), quest);
        }
        return allQuestsDictionary;
    }

    //==========================================
    // Quests: Mega Microtappable
    //==========================================

    public void collectMicroTappable()
    {
        incrementTasksOfType(QuestTaskType.CollectMicrotappable, null, 1);
    }

    //==========================================
    // Quests: Citizen support Methods
    //==========================================

    public void gainCitizen(Item item)
    {
        incrementTasksOfType(QuestTaskType.CitizenGain, item, 1);
    }

    public void movedCitizenTo(Item item)
    {
        incrementTasksOfType(QuestTaskType.CitizenMove, item, 1);
    }

    private void movedSpecificCitizenToFunRoom(Item item)
    {
        incrementTasksOfType(QuestTaskType.SpecificCitizenToFunRoom, item, 1);
    }

    public void feedAnimal(Item item)
    {
        incrementTasksOfType(QuestTaskType.AnimalFeed, item, 1);
    }

    //==========================================
    // Quest guided system
    //==========================================

    public void setActiveGuidedQuest(Quest activeGuidedQuest_)
    {
        // Without an assistant only the field changes. With one, a non-null quest is handed to it
        // to start guiding and null hides the game hint.
        Quest activeGuidedQuest = this.activeGuidedQuest;

        //Keep track of the guided quest
        this.activeGuidedQuest = activeGuidedQuest_;
        if (assistant != null)
        {
            if (this.activeGuidedQuest != null)
                assistant.startGuidedQuest(this.activeGuidedQuest);
            else 
                CallCenter.getGameActivity().hideHint();
        }
    }

    public Quest activeGuidedQuest()
    {
        return activeGuidedQuest;
    }

    //==========================================
    // Additional Circumstance Specific Updates
    //==========================================

    public void updateDailyBonusCount() 
    {
        // Mirrors the user's daily bonus count into each incomplete DailyBonus task, starting
        // quests and sending task events.
        ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.DailyBonus);
        for (QuestTask task : tasks)
        {
            setProgress(GameContext.instance().userInfo.dailyBonusCount, task, true, SendQuestTaskChangeEvent.AlwaysSendQT);
        }
    }

    /**
     * Each StatRating task reads the "category" of its first criterion as an index into the
     * ratings list and stores that rating as an int.
     */
    public void updateBoardRating(List<Float> ratings)
    {
        ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.StatRating);
        for (QuestTask task : tasks)
        {
            // The first criterion selects which rating category the task tracks
            int ratingCategory = 0;
            if (task != null && task.criteria != null && task.criteria.size() > 0)
            {
                StormHashMap firstCriteria = task.criteria.get(0);
                if (firstCriteria != null)
                {
                    ratingCategory = firstCriteria.getInt("category");
                }
            }
            int categoryValue = 0;
            // A category outside the list yields 0. Example: with two ratings, category 2 writes 0
            // and category 1 writes the second rating truncated.
            if (ratingCategory < ratings.size())
            {
                categoryValue = ratings.get(ratingCategory).intValue();
            }
            setProgress(categoryValue, task, true, SendQuestTaskChangeEvent.NeverSendQT);
        }
    }

    public void updateHaveCitizen()
    {
    }
    
    public void haveCitizen(Item item, int level) 
    {
    }

    /**
     * Refreshes stats after a citizen reaches a level, since stat tasks depend on citizens.
     */
    public void updateCitizenAtLevel(int level, Item item)
    {
        haveCitizen(item, level);
        refreshStats();
    }

    //==========================================
    // Quests: CleanUp support Methods
    //==========================================

    public void clearFoliage(Item item)
    {
        incrementTasksOfType(QuestTaskType.ClearFoliage, item, 1);
    }

    //==========================================
    // Quest Type: Complete an Animal/Mega Animal's Evolution
    //==========================================
    
    public void completeEvolution(Item item, int level)
    {   
        // Adds one to each incomplete CitizenCompleteEvolution task whose criteria match the
        // unrotated item at this level. A null item matches every such task.
        ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
        if (item != null)
        {
            item = Item.loadById(item.getUnrotatedItemId());
        }

        ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.CitizenCompleteEvolution);
        for (QuestTask task : tasks)
        {
            if (item == null || task.criteriaMatchesItem(item, level))
            {   
                boolean madeProgress = incrementProgress(1, task);
                if (madeProgress)
                {
                    progressedQuestTasks.add(task);
                }
            }
        }
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
    }
}
