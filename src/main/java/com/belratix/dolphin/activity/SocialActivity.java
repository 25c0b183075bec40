/*
 * Drives a social screen with three tabs (karma board, neighbor list, invite friends) shown one at
 * a time inside a single container, and gates invite actions on the player having both an account
 * name and a user name. When a name is missing, the requested invite or accept is parked in
 * pending fields, the matching name dialog opens, and dialogDidClose resumes or drops the action
 * once the dialog closes. Server calls show a processing indicator that their callbacks turn off,
 * then show the result dialog and refresh the current activity. Static helpers take a possibly
 * null SocialActivity and read shared state from GameContext, so they can run from other screens.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserAchievement;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ChangeAccountNameDialogView;
import com.belratix.dolphin.view.ChangeUserNameDialogView;
import com.belratix.dolphin.view.FriendListView;
import com.belratix.dolphin.view.KarmaBoardView;
import com.belratix.dolphin.view.NeighborListView;

import java.util.ArrayList;

public class SocialActivity extends S8Activity implements DialogView.Delegate {

    /**
     * Section keys kept in currentSection and matched by jumpToSection; any other value, including
     * null, falls back to the karma board.
     */
    public static final String KARMABOARD = "karmaBoard";
    public static final String NEIGHBORLIST = "neighborList";
    public static final String INVITEFRIEND = "inviteFriend";
    
    /**
     * The karma board button may be absent from the layout, so each tab loader checks it for null;
     * the other two buttons are used without a check.
     */
    protected Button       karmaBoardButton;
    protected Button       myNeighborsButton;
    protected Button       inviteFriendsButton;
    
    protected View         storm8IDView;
    protected TextView     storm8IDLabel;
    
    protected ViewGroup xibContainer;
    
    public String currentSection;
    protected Refreshable currentView;
    
    /**
     * Target page name and enter/exit animations that goBack uses when it leaves this screen.
     */
    public String onBackPageName       = "MainMenuActivity";
    public int    onBackEnterAnimation = R.anim.flip_show;
    public int    onBackExitAnimation  = R.anim.flip_hide;
    
    protected ArrayList<Object> socialList;
    /**
     * Set while the matching name dialog is open, so dialogDidClose knows which name it should
     * expect to be filled in.
     */
    protected boolean isChangingUserName;
    protected boolean isChangingAccountName;
    /**
     * Invite or accept action waiting for the missing names to be set; it is replayed or discarded
     * in dialogDidClose.
     */
    protected String pendingAccountName;
    protected String pendingProfileId;

    @Override protected void onCreate(){
        super.onCreate();
        
        setContentView(R.layout.social_activity);
        
        xibContainer = (ViewGroup)findViewById(R.id.xib_container);
        
        karmaBoardButton = (Button)findViewById(R.id.karma_board_button);
        myNeighborsButton = (Button)findViewById(R.id.my_neighbors_button);
        inviteFriendsButton = (Button)findViewById(R.id.invite_friends_button);
        
        storm8IDView = findViewById(ResourceHelper.getId("storm8IDView"));
        storm8IDLabel = (TextView)findViewById(ResourceHelper.getId("storm8IDLabel"));
        
        // currentView is still null here, so refresh only updates the ID label; jumpToSection then
        // builds the section view and refreshes it.
        refresh();
        
        jumpToSection(currentSection);
    }
    public void refresh(){
        if(currentView != null) {
            currentView.refresh();
        }
        
        // The ID row is shown only for a non-empty account name; INVISIBLE rather than GONE keeps
        // its layout space when hidden.
        if(GameContext.instance().userInfo != null && GameContext.instance().userInfo.accountName != null && GameContext.instance().userInfo.accountName.length() > 0){
            if(storm8IDView !=null){
                storm8IDView.setVisibility(View.VISIBLE);
                storm8IDLabel.setText(GameContext.instance().userInfo.accountName);
            }
        }
        else{
            if(storm8IDView != null){
                storm8IDView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * The flag is set before the dialog opens, so dialogDidClose can tell that this dialog was the
     * one that closed.
     */
    public static void loadUserNameView(SocialActivity socialActivity){
        if(socialActivity != null){
            socialActivity.isChangingUserName = true;
        }
        ChangeUserNameDialogView theDialog = new ChangeUserNameDialogView(AppBase.instance().currentActivity(),socialActivity);
        ViewUtil.showOverlay(theDialog);
    }

    public static void loadAccountNameView(SocialActivity socialActivity){
        if(socialActivity != null){
            socialActivity.isChangingAccountName = true;
        }
        ChangeAccountNameDialogView theDialog = new ChangeAccountNameDialogView(AppBase.instance().currentActivity());
        theDialog.show(socialActivity);
    }

    /**
     * Checks account name before user name, so at most one dialog opens per call; with both
     * missing, the user-name dialog comes only after the account name is set and dialogDidClose
     * calls this again.
     */
    private static boolean checkAllNames(SocialActivity socialActivity){
        
        UserInfo ui = GameContext.instance().userInfo;
        if(ui.accountName == null || ui.accountName.length() == 0){
            loadAccountNameView(socialActivity);
            return false;
        }
        else if (ui.name == null || ui.name.length() == 0){
            loadUserNameView(socialActivity);
            return false;
        }
        return true;
    }
    
    /**
     * An empty profile id does nothing. Otherwise a change event is queued with the current game
     * time, and the matching invite is moved into the group members list.
     */
    static void callAcceptGroupInviteApi(String profileId){
        if(profileId.length() > 0){
            GameContext gc = GameContext.instance();
            ChangeEvent.AcceptGroupInvite gie = new ChangeEvent.AcceptGroupInvite();
            gie.time = gc.now();
            gie.profileId = profileId;
            gc.addChangeEvent(gie);
            // Removing from groupInvites during the loop is followed straight away by break, so
            // the iterator never advances past the removal.
            for (Object object : gc.groupInvites) {
                StormHashMap inviter = (StormHashMap)object;
                if(inviter.getString("profileId").equals(profileId)){
                   // The members list is created lazily on the first accepted invite.
                   if(gc.groupMembers == null){
                        gc.groupMembers = new ArrayList<StormHashMap>();
                    }
                    gc.groupMembers.add(inviter);
                    gc.groupInvites.remove(inviter);
                    inviter.put("canSendGift", true);
                    gc.userInfo.groupSize++;
                    QuestManager.instance().haveNeighbors();
                    UserAchievement.increaseRankIfNeeded(20, true, true);
                    break;
                }
            } 
            
            // Refreshes whichever screen is in front; on this screen, child 0 of the container is
            // the current tab view, which is refreshed along with the ID label.
            S8Activity context = (S8Activity) AppBase.instance().currentActivity();
            if(context instanceof MessageCenterActivity){
                ((MessageCenterActivity)context).refresh();
            }
            else if(context instanceof SocialActivity){
                SocialActivity sa = (SocialActivity)context;
                if(sa.xibContainer != null){
                    ((Refreshable)sa.xibContainer.getChildAt(0)).refresh();
                }
                sa.refresh();
            }
        }
    }
    
    /**
     * Null or empty names are ignored, so no request is sent and the indicator is never switched
     * on.
     */
    static void callInviteWithAccountNameApi(String accountName){
        if(accountName != null && accountName.length() > 0){
            ViewUtil.setProcessing(true);  // show activity indicator, it's turned off in the callback below
            
            StormApi.instance().inviteWithAccountName(accountName, new StormApiRequestDelegate() {
                public void apiCalledWithResult(StormHashMap callResult) {
                    ViewUtil.setProcessing(false); 
                    receiveSendAccountInviteResponse(callResult);
                }
            });
        }
   }
    
    /**
     * Each tab loader replaces the container's only child with a new view, marks its own tab
     * button as selected and the others as plain, and keeps the view as currentView so refresh can
     * reach it.
     */
    public void loadInviteFriendView(View view){
        currentSection = INVITEFRIEND;
        FriendListView v = new FriendListView(this);
        xibContainer.removeAllViews();
        xibContainer.addView(v);
        if (karmaBoardButton != null) {
            S8Bitmap.setBackgroundResource(karmaBoardButton,R.drawable.dialog_tab_karma_board);
        }
        S8Bitmap.setBackgroundResource(myNeighborsButton, R.drawable.dialog_tab_my_neighbors);
        S8Bitmap.setBackgroundResource(inviteFriendsButton, R.drawable.dialog_tab_invite_friends_selected);
        currentView = v;
        currentView.refresh();
        
        // Perform a heap collection
        System.gc();
    }

    public void loadNeighborListView(View view){
        currentSection = NEIGHBORLIST;
        NeighborListView v = new NeighborListView(this);
        xibContainer.removeAllViews();
        xibContainer.addView(v);
        if (karmaBoardButton != null) {
            S8Bitmap.setBackgroundResource(karmaBoardButton, R.drawable.dialog_tab_karma_board);
        }
        S8Bitmap.setBackgroundResource(myNeighborsButton, R.drawable.dialog_tab_my_neighbors_selected);
        S8Bitmap.setBackgroundResource(inviteFriendsButton, R.drawable.dialog_tab_invite_friends);
        currentView = v;
        currentView.refresh();
        
        // Perform a heap collection
        System.gc();
    }

    public void loadKarmaBoardView(View view){
        currentSection = KARMABOARD;
        KarmaBoardView v = new KarmaBoardView(this);
        xibContainer.removeAllViews();
        xibContainer.addView(v);
        if (karmaBoardButton != null) {
            S8Bitmap.setBackgroundResource(karmaBoardButton, R.drawable.dialog_tab_karma_board_selected);
        }
        S8Bitmap.setBackgroundResource(myNeighborsButton, R.drawable.dialog_tab_my_neighbors);
        S8Bitmap.setBackgroundResource(inviteFriendsButton, R.drawable.dialog_tab_invite_friends);
        currentView = v;
        currentView.refresh();
        
        // Perform a heap collection
        System.gc();
    }
    
    /**
     * An open overlay handles the back press first; the screen is left only if nothing consumed
     * it.
     */
    @Override public void onBackPressed() {
        if (ViewUtil.handleBackPressed()) {
            return;
        }

        goBack(null);
    }

    public void goBack (View view){
        AppBase.instance().playTapSound();
        // Navigation is blocked only when the user is in the tutorial and the market is allowed;
        // in every other case the back page opens.
        if(!TutorialParser.instance().isUserInTutorial() || !TutorialParser.instance().marketAllowed()){
            Intent intent = CallCenter.getActivityIntent(this, onBackPageName);
            transitToActivity(intent, onBackEnterAnimation, onBackExitAnimation, AppBase.menuFlipOverSound);
        }
       
    }
    
    /**
     * A successful invite advances the quest counter; the server's result is shown as a dialog
     * whether it succeeded or not, and achievements are rechecked.
     */
    private static void receiveSendAccountInviteResponse (StormHashMap callResult)
    {
     
        if(callResult.getBoolean("success")){
            QuestManager.instance().inviteNeighbor();
        }
        
        S8Activity currentActivity = ((S8Activity) AppBase.instance().currentActivity());
        DialogManager.instance().showDialog(currentActivity, callResult);
        
        // check for achievement updates
        currentActivity.refresh();
        GameContext.instance().userAchievements().checkForServerUpdate(true);
        
        
    }  
    
    /**
     * Shared callback for reject and remove requests; it turns off the indicator that those
     * methods switched on after sending.
     */
    private static void receiveProcessInviteResponse(StormHashMap callResult){

        
        S8Activity currentActivity = ((S8Activity) AppBase.instance().currentActivity());
        
        ViewUtil.setProcessing(false);
        
        DialogManager.instance().showDialog(currentActivity, callResult);
        
        // check for achievement updates
        currentActivity.refresh();
        GameContext.instance().userAchievements().checkForServerUpdate(true);
        
    }

    /**
     * The flags are cleared before checkAllNames, because a missing name reopens a dialog that
     * sets its own flag again. The pending name is cleared only when the request goes out at once;
     * otherwise it waits for dialogDidClose.
     */
    public static void invite(SocialActivity socialActivity, String accountName) {
        socialActivity.pendingAccountName = accountName;
        socialActivity.isChangingUserName = false;
        socialActivity.isChangingAccountName = false;
        if(checkAllNames(socialActivity)){
            callInviteWithAccountNameApi(accountName);
            if(socialActivity != null){
                socialActivity.pendingAccountName = null;
            }
        }
    }
    
    public void invite(String accountName) {
        SocialActivity.invite(this,accountName);
    }
    
    /**
     * Expects the caller to have stored pendingProfileId already; it is cleared once the accept
     * runs directly.
     */
    public static void acceptInvite(SocialActivity socialActivity, String profileId) {
        if(checkAllNames(socialActivity)){
            callAcceptGroupInviteApi(profileId);
            if(socialActivity != null){
                socialActivity.pendingProfileId = null;
            }
        }
    }
    
    /**
     * Stores the id and resets the flags before the static check, the same way the static invite
     * does for account names.
     */
    public void acceptInvite(String profileId) {
        pendingProfileId = profileId;
        isChangingUserName = false;
        isChangingAccountName = false;
        SocialActivity.acceptInvite(this,profileId);
    }

    public static void rejectInvite(SocialActivity socialActivity, String profileId){
        StormApi.instance().rejectGroupInvite(profileId, new StormApiRequestDelegate(){
            public void apiCalledWithResult(StormHashMap callResult) {
                SocialActivity.receiveProcessInviteResponse(callResult);
            }
        });
        
        // The indicator is turned on after the request is handed off; the delegate turns it off
        // when the result arrives.
        ViewUtil.setProcessing(true); // gets turned off in the callback above
    }
    public void rejectInvite(String profileId){
        SocialActivity.rejectInvite(this,profileId);
    }

    /**
     * Jumps back to the game page first, then asks the game activity to show the given player's
     * board.
     */
    public void visit(String profileId) {
        dismissed(null);
        CallCenter.getGameActivity().gotoFriendsBoard(profileId);
    }
    
    public void removeGroupMember(String profileId) {
        StormApi.instance().removeGroupMember(profileId, new StormApiRequestDelegate(){
            public void apiCalledWithResult(StormHashMap callResult) {
                SocialActivity.receiveProcessInviteResponse(callResult);
            }
        });
        
        ViewUtil.setProcessing(true); // gets turned off in the callback above
    }

    /**
     * Always returns to the game page; the view argument is not read, so it may be null.
     */
    public void dismissed(View view) {
        AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
    }

    public void jumpToSection(String section) {
        if (NEIGHBORLIST.equals(section)) loadNeighborListView(null);
        else if (INVITEFRIEND.equals(section)) loadInviteFriendView(null);
        else loadKarmaBoardView(null);
    }
    
    /**
     * Fires when any dialog closes. If the dialog being tracked now has its name filled in, the
     * flags are reset and checkAllNames runs again; that may open the other name dialog, or else
     * replay the pending accept and then the pending invite.
     */
    public void dialogDidClose (View sender){
        GameContext gcontext = GameContext.instance();
        
        // Example: an account-name dialog closes with a name set, but the user name is still
        // empty, so checkAllNames opens the user-name dialog and both pending values stay for its
        // close.
        if(isChangingAccountName && gcontext.userInfo.accountName != null && gcontext.userInfo.accountName.length() > 0){
            isChangingUserName = false;
            isChangingAccountName = false;
            if(checkAllNames(this)){
                if(pendingProfileId != null){
                    callAcceptGroupInviteApi(pendingProfileId);
                    pendingProfileId = null;
                }
                if(pendingAccountName != null){
                    callInviteWithAccountNameApi(pendingAccountName);
                    pendingAccountName = null;
                }
            }
        }
        else if(isChangingUserName && gcontext.userInfo.name != null && gcontext.userInfo.name.length() > 0){
            isChangingUserName = false;
            isChangingAccountName = false;
            if(checkAllNames(this)){
                if(pendingProfileId != null){
                    callAcceptGroupInviteApi(pendingProfileId);
                    pendingProfileId = null;
                }
                if(pendingAccountName != null){
                    callInviteWithAccountNameApi(pendingAccountName);
                    pendingAccountName = null;
                }
            }
        }
        else{
            isChangingUserName = false;
            isChangingAccountName = false;
            pendingAccountName = null;
            pendingProfileId = null;
        }
    }
}
