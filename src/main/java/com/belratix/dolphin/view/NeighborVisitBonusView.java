/*
 * Dialog shown after visiting a neighbor's store, listing the cash, experience and, in one form,
 * energy bonus earned. Each constructor runs an init overload. That overload calls bindViews to
 * inflate the layout and find its child views, then fills in the avatar, welcome text and amounts.
 * Zero rewards hide their icon and label, and if every reward is zero the bonus panel gives way to
 * the no-bonus panel.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class NeighborVisitBonusView extends DialogView
{
    private TextView cashLabel, energyLabel;
    private TextView experienceLabel, storeNameLabel;
    /**
     * Only one avatar view is used: init fills avatarImageView when the layout contains it and
     * falls back to avatarDisplayView otherwise.
     */
    private ImageView cashImageView, experienceImageView, energyImageView, avatarImageView;
    private AvatarDisplayView avatarDisplayView;
    private View noBonusView, showBonusView; // only 1 visible at once

    /**
     * Variant without energy: the energy views are left as the layout sets them, and only cash and
     * experience decide which panel shows.
     */
    public NeighborVisitBonusView(Context context, String storeNameLabel, int visitCash, int visitExperience, String avatarJsonString) {
        super(context);
        init(storeNameLabel, visitCash, visitExperience, avatarJsonString);
    }

    /**
     * Variant with energy, which also counts toward deciding whether any bonus was earned.
     */
    public NeighborVisitBonusView(Context context, String storeNameLabel, int visitEnergy, int visitCash, int visitExperience, String avatarJsonString) {
        super(context);
        init(storeNameLabel, visitEnergy, visitCash, visitExperience, avatarJsonString);
    }
    
    /**
     * Must run before any field is used. The avatar and store name views are found by ids resolved
     * from names at runtime, the energy views by tag, and the rest by compiled ids.
     */
    private void bindViews()
    {
        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());            
        inflater.inflate(R.layout.neighbor_visit_bonus_view, this, true);
        
        avatarImageView = (ImageView) findViewById(ResourceHelper.getId("avatar_image_view"));
        avatarDisplayView = (AvatarDisplayView) findViewById(ResourceHelper.getId("avatar_display_view"));
        storeNameLabel = (TextView) findViewById(ResourceHelper.getId("store_name_label"));

        // findViewWithTag yields null when no child has the tag, and the energy init path allows
        // for that.
        energyImageView = (ImageView)findViewWithTag("energyImageView");
        energyLabel = (TextView) findViewWithTag("energyLabel");

        cashImageView = (ImageView)findViewById(R.id.cash_image_view);
        cashLabel = (TextView) findViewById(R.id.cash_label);

        experienceImageView = (ImageView)findViewById(R.id.experience_image_view);
        experienceLabel = (TextView) findViewById(R.id.experience_label);

        noBonusView = findViewById(R.id.no_bonus_view);
        showBonusView = findViewById(R.id.show_bonus_view);

        // The okay button closes the dialog through DialogView's dismiss.
        findViewById(R.id.okay_button).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) { 
                    dismiss();
                }
            }
        );
    }

    private void init(String storeNameLabelText, int visitCash, int visitExperience, String avatarJsonString)
    {
        bindViews();

        // The image view is preferred. Otherwise the display view is set up with the avatar parsed
        // from the JSON string, and if neither view exists no avatar is shown.
        if (avatarImageView != null) { 
            avatarImageView.setImageResource(ImageUtilExtensions.avatarProfileImageWithAvatar(avatarJsonString));
        } else if(avatarDisplayView != null){
            avatarDisplayView.setupWithAvatar(ProfileAvatar.profileAvatarFromJson(avatarJsonString));
        }

        storeNameLabel.setText("Welcome to " + storeNameLabelText + "!");
        cashLabel.setText(StringUtil.stringWithAmount(visitCash));
        experienceLabel.setText(StringUtil.stringWithAmount(visitExperience));
        
        
        // A zero amount hides both its icon and its label. For example, cash 0 with experience 25
        // leaves only the experience row.
        if (visitCash == 0)                 { cashImageView.setVisibility(GONE); cashLabel.setVisibility(GONE); }
        if (visitExperience == 0)           { experienceImageView.setVisibility(GONE); experienceLabel.setVisibility(GONE); }
                
        // The panels are null-checked because a layout may lack them. With both amounts at zero,
        // the no-bonus panel replaces the bonus panel.
        if (visitCash == 0 && visitExperience == 0)
        {
            if (showBonusView != null)      showBonusView.setVisibility(GONE);
            if (noBonusView != null)        noBonusView.setVisibility(VISIBLE);
        }
        else
        {
            if (showBonusView != null)      showBonusView.setVisibility(VISIBLE);
            if (noBonusView != null)        noBonusView.setVisibility(GONE);
        }
    }

    private void init(String storeNameLabelText, int visitEnergy, int visitCash, int visitExperience, String avatarJsonString)
    {
        bindViews();

        if (avatarImageView != null) { 
            avatarImageView.setImageResource(ImageUtilExtensions.avatarProfileImageWithAvatar(avatarJsonString));
        } else if(avatarDisplayView != null){
            avatarDisplayView.setupWithAvatar(ProfileAvatar.profileAvatarFromJson(avatarJsonString));
        }

        storeNameLabel.setText("Welcome to " + storeNameLabelText + "!");

        // The energy label is set only when the tag lookup found it.
        if(energyLabel != null) {
            energyLabel.setText(StringUtil.stringWithAmount(visitEnergy));
        }
        cashLabel.setText(StringUtil.stringWithAmount(visitCash));
        experienceLabel.setText(StringUtil.stringWithAmount(visitExperience));
        
        // Both energy views are hidden only when the energy label exists.
        if (visitEnergy == 0) {
            if(energyLabel != null) {
                energyImageView.setVisibility(GONE); 
            }
            if(energyLabel != null) {
                energyLabel.setVisibility(GONE);
            }
        }
        if (visitCash == 0)                 { cashImageView.setVisibility(GONE); cashLabel.setVisibility(GONE); }
        if (visitExperience == 0)           { experienceImageView.setVisibility(GONE); experienceLabel.setVisibility(GONE); }
                
        // Energy counts here: energy 5 with cash and experience at 0 still shows the bonus panel,
        // with only the energy row visible.
        if (visitCash == 0 && visitExperience == 0 && visitEnergy == 0)
        {
            if (showBonusView != null)      showBonusView.setVisibility(GONE);
            if (noBonusView != null)        noBonusView.setVisibility(VISIBLE);
        }
        else
        {
            if (showBonusView != null)      showBonusView.setVisibility(VISIBLE);
            if (noBonusView != null)        noBonusView.setVisibility(GONE);
        }
    }
    
}
