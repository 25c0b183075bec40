/*
 * Shows one selectable recipient as a row with a level, a name, an avatar and a check button.
 * setUp fills in the row and picks which of the two avatar views is visible. Tapping the check
 * button flips the selection, redraws the button, and reports the change to the hosting activity
 * by profile id. The view's context must be a GiftRecipientActivity, or the cast fails on the
 * first tap.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.GiftRecipientActivity;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class RecipientsRowView extends RelativeLayout {

    protected S8ImageView avatarImageView;
    protected AvatarThumbDisplayView avatarDisplayView;
	protected ImageButton checkButton;
	protected TextView levelLabel;
	protected TextView nameLabel;
	protected boolean selected;

	protected String profileId;
    
    public RecipientsRowView(Context context) {
		super(context);
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(R.layout.recipients_row_view, this, true);
		
		avatarImageView =  (S8ImageView)this.findViewById(R.id.avatar_image_view);
		avatarDisplayView =  (AvatarThumbDisplayView)this.findViewById(ResourceHelper.getId("avatar_display_view"));
		levelLabel =  (TextView)this.findViewById(ResourceHelper.getId("level_label"));
		nameLabel =  (TextView)this.findViewById(ResourceHelper.getId("name_label"));
		checkButton =  (ImageButton)this.findViewById(ResourceHelper.getId("check_button"));
		// Only the check button changes the selection; tapping elsewhere in the row does not.
		checkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedStateChanged();    			
			}
		});
		
	}
    

	/**
	 * This only reads selected, so it must be called after every change to selected to keep the
	 * image in sync.
	 */
	protected void updateCheckButton()
	{
		if(selected == true)
		{
			S8Bitmap.setImageResource(checkButton, R.drawable.dialog_checkbutton_selected);    			    			
		}
		else
		{
			S8Bitmap.setImageResource(checkButton, R.drawable.dialog_checkbutton);
		}
	}
	
	/**
	 * The selected argument sets the starting state without notifying the activity; only taps
	 * report changes.
	 */
	public void setUp(String profileId, int level, String name, String avatarJSON, boolean selected)
	{
		this.profileId = profileId;
		// For example, level 12 is shown as "Level 12".
		levelLabel.setText("Level " + level);
		nameLabel.setText(name);
		this.selected = selected;
	
		this.updateCheckButton();

		if (AvatarThumbDisplayView.shouldShowAvatarThumbnail())
		{
	    	// The display view is null-checked here and below, so a layout without it still works.
	    	if(avatarDisplayView != null)
	    	{
	    		avatarDisplayView.setupWithAvatar(ProfileAvatar.profileAvatarFromJson(avatarJSON));
	    		avatarDisplayView.setVisibility(View.VISIBLE);
	    	}
	    	if(avatarImageView != null)
	    	{
	    		avatarImageView.setVisibility(View.GONE);
	    	}
		} else {
			// In this branch the avatar JSON is turned into a drawable resource id for a static
			// thumbnail.
			int imageId = ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatarJSON);
			avatarImageView.setImageResource(imageId);        
			avatarImageView.setVisibility(View.VISIBLE);
			if(avatarDisplayView != null)
	    	{
	    		avatarDisplayView.setVisibility(View.GONE);
	    	}
		}			

	}
	
	/**
	 * The order is toggle, then redraw, then notify, so the activity is told the new state.
	 */
	void selectedStateChanged()
	{
		this.selected = !this.selected;
		this.updateCheckButton();
		GiftRecipientActivity activity = (GiftRecipientActivity)this.getContext();
		
		// This uses the profileId stored by setUp; if setUp has not been called yet, it is still
		// null.
		if(this.selected == true)
			activity.selectRecipient(this.profileId);
		else
			activity.deselectRecipient(this.profileId);
	}
    
}
