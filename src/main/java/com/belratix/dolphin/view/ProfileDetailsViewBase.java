/*
 * Shows the player's profile summary: the name or a prompt to choose one, the avatar, the level,
 * the XP left to the next level, the neighbor count and the karma stars. The constructor inflates
 * the layout returned by getLayout, binds the views and wires the name and avatar buttons. refresh
 * fills these from GameContext only when the profile id is "me". Closing the name dialog calls
 * back dialogDidClose, which refreshes, while dealloc releases the images and drops the view
 * references.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.Deallocable;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.List;

public class ProfileDetailsViewBase extends RelativeLayout implements Refreshable, DialogView.Delegate, Deallocable {
	protected View scrollView;
	
	protected View noNameView;
	protected View hasNameView;
	protected TextView farmerNameLabel;

	protected TextView levelLabel;
	protected TextView experienceLabel;
	protected TextView neighborLabel;
	protected TextView karmaStarLabel;
	protected TextView gemLabel;
	protected TextView coinLabel;
	protected Button happinessInfoButton;
    protected S8ImageView avatarImageView;
    protected ImageView karmaStarsView;

	protected String profileId;
	
	public ProfileDetailsViewBase(Context context, String profileId_) {
		super(context);
		profileId = profileId_;

		LayoutInflater li = S8LayoutInflater.getInflater(getContext());
		// getLayout is called from the constructor, so a subclass override runs before that
		// subclass's own fields are initialized and must not depend on them.
		li.inflate(getLayout(), this, true);

		noNameView = findViewById(R.id.has_no_name);
		hasNameView = findViewById(R.id.has_a_name);
		farmerNameLabel = (TextView)findViewById(R.id.farmer_name_label);
		
		levelLabel = (TextView)findViewById(R.id.level_label);
		experienceLabel = (TextView)findViewById(R.id.experience_label);
		neighborLabel = (TextView)findViewById(R.id.neighbor_label);
		karmaStarLabel = (TextView)findViewById(R.id.karma_star_label);
		avatarImageView = (S8ImageView) 	findViewById(R.id.avatar_image_view);
        karmaStarsView = (ImageView) findViewById(R.id.karma_stars_view);

		// The name and avatar views are optional in the layout; these null checks let layouts
		// without them still inflate and bind.
		if (noNameView != null) {
			noNameView.findViewById(R.id.choose_name_button).setOnClickListener(new OnClickListener() {
		        public void onClick(View view) {
		        	chooseNameButtonPressed();
		        }
		    });
		}
		if (hasNameView != null) {
			hasNameView.findViewById(R.id.change_name_button).setOnClickListener(new OnClickListener() {
		        public void onClick(View view) {
		        	chooseNameButtonPressed();
		        }
		    });
		}
		
		// Set up the Avatar button. Click to Change Avatar
		View avatarButton = findViewById(R.id.avatar_button);
		if (avatarButton != null) {
			avatarButton.setOnClickListener(new OnClickListener() {
		        public void onClick(View view) {
		        	chooseAvatarButtonPressed();
		        }
		    });
		}
	}

    protected int getLayout() {
		return R.layout.profile_details_view;
	}
	
	public void refresh() {
		if ("me".equals(profileId)) {
            UserInfo userInfo = GameContext.instance().userInfo;

            List<Object> levelSchedule = GameContext.instance().levelSchedule;
            // levelSchedule holds level 1 at position 0, so level 3 reads entry 2. That value
            // minus the current experience is shown as the XP still needed, e.g. 500 minus 320
            // shows an amount of 180.
            int experienceRequired = Integer.parseInt(levelSchedule.get(userInfo.getLevel() - 1).toString());

            farmerNameLabel.setText(userInfo.name);
            // A null or empty name shows the choose-name view and hides the change-name view.
            if (userInfo.name != null && userInfo.name.length() > 0) {
                noNameView.setVisibility(View.INVISIBLE);
                hasNameView.setVisibility(View.VISIBLE);
            } else {
                noNameView.setVisibility(View.VISIBLE);
                hasNameView.setVisibility(View.INVISIBLE);
            }
            
            if (avatarImageView != null) {
                avatarImageView.setImageResource(ImageUtilExtensions.avatarProfileImageWithAvatar(userInfo.avatar));
            }

            levelLabel.setText(String.valueOf(userInfo.getLevel()));
            if (experienceLabel != null) {
            	experienceLabel.setText(StringUtil.stringWithAmount(experienceRequired - userInfo.experience)  + " XP");
            }
            // The shown count is groupSize minus one, so a group of 4 shows "3 Neighbors".
            neighborLabel.setText((userInfo.groupSize - 1) + " Neighbors");

            if (karmaStarsView != null) {
                ViewGroup.LayoutParams params = karmaStarsView.getLayoutParams();
                // The full width is 105 dp converted to pixels, then scaled by karma level over
                // the maximum level: at density 2 the full width is 210, and level 3 of 5 gives
                // 126.
                int width = (int)(105.0F * getResources().getDisplayMetrics().density);
                params.width = (int) ((float) (KarmaHelper.getKarmaLevel(userInfo.karmaAmount) * width) / KarmaHelper.getKarmaMaxLevel());
            }

            if (karmaStarLabel != null) {
                karmaStarLabel.setText(String.valueOf(KarmaHelper.getKarmaLevel(userInfo.karmaAmount)));
            }
		}
	}

	public void chooseNameButtonPressed() {
        ChangeUserNameDialogView dialog = new ChangeUserNameDialogView(getContext());
        // Passing this as the delegate makes dialogDidClose refresh the labels after the name
        // changes; the avatar dialog is shown without a delegate.
        dialog.show(this);
	}
	
    public void chooseAvatarButtonPressed() {
        ChangeAvatarDialogView dialog = new ChangeAvatarDialogView(getContext());
        dialog.show();
    }
	
	public void dialogDidClose(View sender) {
    	refresh();
	}

	/**
	 * Frees the images in the avatar and karma views before dropping the references to them.
	 */
	public void dealloc() {
		scrollView = null;

		ImageUtil.deallocImageView(avatarImageView);
		avatarImageView = null;

		ImageUtil.deallocImageView(karmaStarsView);
		karmaStarsView = null;

		noNameView = null;
		hasNameView = null;
		happinessInfoButton = null;
	}
}
