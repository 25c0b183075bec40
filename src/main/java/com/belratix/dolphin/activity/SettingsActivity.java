/*
 * Settings screen with five toggles: music, sound effects and three notification options. Each
 * toggle is an ImageButton whose checked or unchecked image mirrors a flag on the shared UserInfo
 * in GameContext. onCreate binds the buttons and calls updateSettings to draw the current state.
 * Each click sends the inverted flag through ClientApi.setUserInfo and redraws only that button
 * from the flag as read after the call. Back returns to the main menu with a flip, and dismissed
 * jumps straight to the game screen.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ClientApi;

public class SettingsActivity extends S8Activity
{
    @Override
    protected void onCreate()
    {
        super.onCreate();

        // Uses compile-time R ids directly, unlike the name lookup through ResourceHelper used for
        // the IAP debug view below.
        this.setContentView(R.layout.settings_activity);

        this.musicSwitch = (ImageButton)this.findViewById(R.id.music_switch);
        musicSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeMusicState(v);
			}
		});
        this.effectsSwitch = (ImageButton)this.findViewById(R.id.effects_switch);
        effectsSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeEffectsState(v);
			}
		});
        this.notifyCropSwitch = (ImageButton)this.findViewById(R.id.notify_crop_switch);
        notifyCropSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeNotifyCropState(v);
			}
		});
        this.notifyWaterSwitch = (ImageButton)this.findViewById(R.id.notify_water_switch);
        notifyWaterSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeNotifyWaterState(v);
			}
		});
        this.notifyCommentsSwitch = (ImageButton)this.findViewById(R.id.notify_comments_switch);
        notifyCommentsSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeNotifyCommentsState(v);
			}
		});

        // On API level 7 and below there are no notification options; the whole group is removed
        // from the layout.
        if (Build.VERSION.SDK_INT <= 7) {
        	findViewById(R.id.notification_view).setVisibility(View.GONE);
        }

        // The reset button stays in the layout but is hidden and gets no click handler.
        this.resetButton = (Button)this.findViewById(R.id.reset_button);
        resetButton.setVisibility(View.INVISIBLE);
        
        // Must run after all five switches are bound, since it sets an image on each of them.
        updateSettings();
        
        // Looked up by name and may be absent from the layout, hence the null check before hiding
        // it.
        iapDebugView = findViewById(ResourceHelper.getId("iap_debug_view"));
        
        if (iapDebugView != null)
        	iapDebugView.setVisibility(View.GONE);
    }

    /**
     * Shows the checked image when a flag is true and the unchecked image when it is false. The
     * comments line writes the test negated with the images swapped, which gives the same mapping.
     */
    public void updateSettings() {
    	UserInfo userInfo = GameContext.instance().userInfo;
    	
        S8Bitmap.setImageResource(musicSwitch, userInfo.isMusicSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
    	S8Bitmap.setImageResource(effectsSwitch, userInfo.isEffectsSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);

        S8Bitmap.setImageResource(notifyCropSwitch, userInfo.isNotifyCropsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
        S8Bitmap.setImageResource(notifyWaterSwitch, userInfo.isNotifyCropsWateredEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
        S8Bitmap.setImageResource(notifyCommentsSwitch,!userInfo.isNotifyCommentsEnabled ? R.drawable.dialog_checkbutton : R.drawable.dialog_checkbutton_selected);
    	
    }

    /**
     * Flips the music flag, asks MusicController to apply it, then picks the image from
     * isMusicSoundEnabled as read after the call. The button therefore shows whatever value
     * setUserInfo left on the shared UserInfo.
     */
    void changeMusicState(View v) {
    	UserInfo userInfo = GameContext.instance().userInfo;
        ClientApi.instance().setUserInfo(!userInfo.isMusicSoundEnabled, "isMusicSoundEnabled");
        
        MusicController.instance().syncMusicSettings();
        
        S8Bitmap.setImageResource(musicSwitch, userInfo.isMusicSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
    }
    
    /**
     * Follows the same flip-and-redraw pattern as changeMusicState, without the music sync.
     */
    void changeEffectsState(View v) {
    	UserInfo userInfo = GameContext.instance().userInfo;
        ClientApi.instance().setUserInfo(!userInfo.isEffectsSoundEnabled, "isEffectsSoundEnabled");
        S8Bitmap.setImageResource(effectsSwitch, userInfo.isEffectsSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
    }

    protected ImageButton musicSwitch;

    protected ImageButton effectsSwitch;
    
    protected ImageButton notifyCropSwitch;

    protected ImageButton notifyWaterSwitch;
    
    protected ImageButton notifyCommentsSwitch;

    private CheckBox blockOurServerSwitch;

    private CheckBox blockOnstartPingSwitch;

    private CheckBox blockConfirmationSwitch;

	private View iapDebugView;
    
    /**
     * The three notification toggles follow the same pattern, each passing its own flag name as
     * the key to setUserInfo.
     */
    void changeNotifyCropState(View notifySwitch) {
		UserInfo userInfo = GameContext.instance().userInfo;
        ClientApi.instance().setUserInfo(!userInfo.isNotifyCropsEnabled, "isNotifyCropsEnabled");
        S8Bitmap.setImageResource(notifyCropSwitch, userInfo.isNotifyCropsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
    }
    
    void changeNotifyWaterState(View notifySwitch) {
		UserInfo userInfo = GameContext.instance().userInfo;
        ClientApi.instance().setUserInfo(!userInfo.isNotifyCropsWateredEnabled, "isNotifyCropsWateredEnabled");
        S8Bitmap.setImageResource(notifyWaterSwitch, userInfo.isNotifyCropsWateredEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
    }
    
    void changeNotifyCommentsState(View notifySwitch) {
		UserInfo userInfo = GameContext.instance().userInfo;
        ClientApi.instance().setUserInfo(!userInfo.isNotifyCommentsEnabled, "isNotifyCommentsEnabled");
        S8Bitmap.setImageResource(notifyCommentsSwitch, userInfo.isNotifyCommentsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton);
    }

    protected Button		resetButton;
    
    @Override
    public void onBackPressed()
    {
		// goBack runs only when ViewUtil.handleBackPressed returns false.
		if (!ViewUtil.handleBackPressed()) {
		    goBack(null);
		}
    }
    
    /**
     * Opens MainMenuActivity through CallCenter with flip animations and the menu flip sound. The
     * view argument is never read, so onBackPressed passes null.
     */
    public void goBack(View view)
	{		
    	Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
        transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
    
    /**
     * Jumps to the game screen with the slide animation and the slide-in sound; the view argument
     * is never read.
     */
    public void dismissed(View view)
    {		
    	AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
	}
}
