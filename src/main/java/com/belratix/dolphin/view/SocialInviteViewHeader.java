/*
 * Builds the invite header of the social screen. init inflates the layout, finds its views and
 * wires each button, and the text field's Done action, to a handler method. The account state
 * comes from GameContext's userInfo.accountName, and refresh picks between the account and
 * no-account views from it, so call it again after the name changes. Typed invites go through
 * sendAccountInvite to SocialActivity.invite. The email and text buttons build share intents from
 * AppConstants strings and start them through the current S8Activity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.activity.SocialActivity;

public class SocialInviteViewHeader extends RelativeLayout
{
    // Elements
    protected EditText inviteTextField;

    protected View accountView;
    protected View noAccountView;
    
    protected Button inviteButton;
    protected Button inviteWithFBButton;
    protected Button inviteWithTextButton;
    protected Button inviteWithEmailButton;
    
    protected Button chooseAccountNameButton1;
    protected Button chooseAccountNameButton2;
	
	protected View storm8IDView;
	protected TextView storm8IDLabel;

    /**
     * init runs inside the constructor, so every view field and listener is set before the header
     * is returned.
     */
    public SocialInviteViewHeader(Context context)
    {
        super(context);

        init();
    }

    /**
     * Views are looked up by resource name through ResourceHelper. The inflate call attaches the
     * layout to this view, so findViewById on this finds its children.
     */
    protected void init()
    {
        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        inflater.inflate(ResourceHelper.getLayout("social_invite_view_header"), this, true);
        
        this.accountView = findViewById(ResourceHelper.getId("account_view"));
        this.noAccountView = findViewById(ResourceHelper.getId("no_account_view"));
        
        this.inviteTextField = (EditText)findViewById(ResourceHelper.getId("invite_text_field"));
        
        this.inviteWithTextButton = (Button)findViewById(ResourceHelper.getId("invite_with_text_button"));
        this.inviteWithEmailButton = (Button)findViewById(ResourceHelper.getId("invite_with_email_button"));
        this.inviteWithFBButton = (Button)findViewById(ResourceHelper.getId("invite_with_fb_button"));
        
        this.inviteButton = (Button)findViewById(ResourceHelper.getId("invite_button"));
        
        this.chooseAccountNameButton1 = (Button)findViewById(ResourceHelper.getId("choose_account_name_button1"));
        this.chooseAccountNameButton2 = (Button)findViewById(ResourceHelper.getId("choose_account_name_button2"));
        
        this.storm8IDView = findViewById(ResourceHelper.getId("storm8IDView"));
    	this.storm8IDLabel = (TextView)findViewById(ResourceHelper.getId("storm8IDLabel"));

        inviteWithTextButton.setOnClickListener(new OnClickListener () {
           @Override
           public void onClick(View v) {
               loadInviteWithTextMessageView();
           } 
        });
        inviteWithEmailButton.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                loadInviteWithEmailView();
            } 
         });
        inviteWithFBButton.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                loadInviteWithFBView();
            } 
         });
        
        this.inviteButton.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                sendAccountInvite();
            } 
         });
        // Only IME_ACTION_DONE is consumed and sends the invite. Returning false for other actions
        // leaves them to the default editor handling.
        this.inviteTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    consumed = true;
                
                    sendAccountInvite();
                }
                
                return consumed;
            }
        });
        
        // On Kindle Fire, the edit text is chopping off the 
        // bottom of text. We have to manually adjust padding.
        if ("Kindle Fire".equals(Build.MODEL))
        {
            this.inviteTextField.setPadding(4, 1, 0, 2);
        }
        
        chooseAccountNameButton1.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                chooseAccountName();
            } 
         });
        chooseAccountNameButton2.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick(View v) {
                chooseAccountName();
            } 
         });

        // Update storm8 ID
    	if (GameContext.instance().userInfo.accountName != null && GameContext.instance().userInfo.accountName.length() > 0 && storm8IDView != null)
    	{
    		if (storm8IDView != null){
	    		this.storm8IDView.setVisibility(View.VISIBLE);
	    		this.storm8IDLabel.setText(GameContext.instance().userInfo.accountName);
    		}
    	}
    	else
    	{
            if (storm8IDView != null)
                this.storm8IDView.setVisibility(View.INVISIBLE);
    	}
    }

    public void updateFacebookButtonState() {

    }
    
    /**
     * A non-empty account name shows accountView, hides noAccountView and rewrites the ID label.
     * An empty or null name swaps the two views and leaves the ID view as it was.
     */
    public void  refresh()
    {
        // No account view or account view?
        if (GameContext.instance().userInfo.accountName != null && GameContext.instance().userInfo.accountName.length() > 0)
        {
            this.accountView.setVisibility(View.VISIBLE);
            this.noAccountView.setVisibility(View.INVISIBLE);

        	if (storm8IDView != null)
	        {
        		this.storm8IDView.setVisibility(View.VISIBLE);
	    		this.storm8IDLabel.setText(GameContext.instance().userInfo.accountName);
	        }
        }
        else
        {
            this.accountView.setVisibility(View.INVISIBLE);
            this.noAccountView.setVisibility(View.VISIBLE);
        }

        // The hook has an empty body in this class, so here refresh ends after the visibility
        // switch.
        updateFacebookButtonState();
    }

    /**
     * Both choose-name buttons route here, and each call opens a new ChangeAccountNameDialogView
     * as an overlay.
     */
    public void chooseAccountName()
    {
        ChangeAccountNameDialogView view = new ChangeAccountNameDialogView(getContext());

        ViewUtil.showOverlay(view);
    }

    /**
     * Focus is cleared and the soft keyboard hidden before sending. The typed text is lowercased,
     * so "Bob" is sent as "bob". The invite is passed on only when the current activity is a
     * SocialActivity, but the field is emptied in every case.
     */
    public void sendAccountInvite()
    {
        inviteTextField.clearFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        //
        // Send an invitation.
        //
        if (AppBase.instance().currentActivity() instanceof SocialActivity)
        {
            SocialActivity.invite((SocialActivity)AppBase.instance().currentActivity(), inviteTextField.getText().toString().toLowerCase());
        }

        inviteTextField.setText("");
    }
    
    /**
     * The method always returns true after sending, so the caller treats the return key as
     * handled.
     */
    public boolean textFieldShouldReturn()
    {
        this.sendAccountInvite();
        
        return true;
    }

    public void showEmailInviteList() {
    }

    public void loadInviteWithFBView()
    {    
    }
    
    /**
     * Returns null when appConstants is not loaded. Otherwise it builds an ACTION_SEND intent
     * typed text/plain, carrying the configured invitation subject and body.
     */
    private Intent intentForEmail() {
	    GameContext gameContext = GameContext.instance();	      	     
	    AppConstants constants = gameContext.appConstants;
	    if (constants == null) return null;
	    
      	 String subject = constants.invitationEmailSubject;
   	     String body = constants.invitationEmailBody;
	
      	 Intent i = new Intent(android.content.Intent.ACTION_SEND);
		 i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		 i.putExtra(Intent.EXTRA_TEXT   , body);
		 i.setType("text/plain");
		 
		 return i;
    }
    
    /**
     * The intent is wrapped in a chooser so the user picks which app sends the mail. The cast
     * expects the current activity to be an S8Activity.
     */
    public void loadInviteWithEmailView()
    {   	
      	S8Activity activity = (S8Activity) AppBase.instance().currentActivity();	
  		activity.startExternalActivity(Intent.createChooser(intentForEmail(), "Send invite mail..."));	
    }
    
    /**
     * Returns null when appConstants is missing. The body goes under both EXTRA_TEXT and
     * "sms_body", so apps reading either key receive the text.
     */
    private Intent intentForText() {
    
	    GameContext gameContext = GameContext.instance();	
        AppConstants constants = gameContext.appConstants;
   	  if (constants == null) return null;
	
	    String body = constants.invitationTextBody;
	   
	      //SMS Intent
	      Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", ""));
	      sendIntent.putExtra(Intent.EXTRA_TEXT, body);
	      sendIntent.putExtra("sms_body", body); 
	      sendIntent.setType("vnd.android-dir/mms-sms");
     
	      return sendIntent;	     
	 }
     
    /**
     * Any exception thrown while starting the SMS intent is caught and shown to the user as a
     * failure dialog instead of propagating.
     */
    public void loadInviteWithTextMessageView()
    {
    	S8Activity activity = (S8Activity) AppBase.instance().currentActivity();	
    	
    	try {
      		 activity.startExternalActivity(intentForText());  	   			
     	   	} catch(Exception ex) {
      	   		MessageDialogView view = MessageDialogView.getViewWithFailureMessage(getContext(),
                  "SMS is not supported on this device!");
      	   		view.show();
      	       	return;
     	   	}
    }

}
