package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * A row for one pending neighbor invite, with accept and decline buttons acting on the bound
 * profileId.
 */
public class NeighborRequestRowViewBase extends FrameLayout{
    protected TextView levelLabel;
    protected TextView nameLabel;
    protected Button acceptButton;
    protected Button declineButton;
    protected View karmaView;
    protected TextView karmaLabel;
    protected S8ImageView avatarImageView;
    protected String profileId;

    public NeighborRequestRowViewBase(Context context)
    {
        super(context);
        init();
    }

    /**
     * Inside SocialActivity the instance method is used. From any other context the static form is
     * called with null in place of the activity.
     */
    void acceptInvite(View view) {
        Context currentContext = getContext();
        if (currentContext instanceof SocialActivity) {
            SocialActivity socialActivity = (SocialActivity)currentContext;
            socialActivity.acceptInvite(profileId);
        }
        else {
            SocialActivity.acceptInvite(null, profileId);
        }
    }

    void rejectInvite(View view) {
        Context currentContext = getContext();
        if (currentContext instanceof SocialActivity) {
            SocialActivity socialActivity = (SocialActivity)currentContext;
            socialActivity.rejectInvite(profileId);
        }
        else {
            SocialActivity.rejectInvite(null, profileId);
        }
    }

    public void setWithRequestItem(StormHashMap requestItem) {
        // The id is kept so the button handlers act on the invite last bound. Rebinding a recycled
        // row replaces it.
        profileId = requestItem.getString("profileId");

        String name = requestItem.getName("name");
        int level   = (Integer)requestItem.getInt("level");

        nameLabel.setText(name);
        levelLabel.setText("Level " + level);
        
        int karmaAmount = (Integer)requestItem.getInt("karmaAmount");
        String avatar = requestItem.getString("avatar");

        // The avatar and karma views may be absent from the layout. Rows without them still bind
        // name and level.
        if (avatarImageView != null)
            avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));

        if (karmaLabel != null) {
            karmaLabel.setText(String.valueOf(KarmaHelper.getKarmaLevel(karmaAmount)));
        }
    }

    protected void init() {
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());            
        li.inflate(R.layout.neighbor_request_row_view, this, true);
        
        nameLabel = (TextView)findViewById(R.id.name_label);
        levelLabel = (TextView)findViewById(R.id.level_label);
        // Both buttons must exist in the layout, since listeners are set on them without a null
        // check.
        acceptButton = (Button)findViewById(R.id.accept_button);
        declineButton = (Button)findViewById(R.id.decline_button);
        
        acceptButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    acceptInvite(v);
                }
            });
        declineButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    rejectInvite(v);
                }
            });
        
        avatarImageView = (S8ImageView)findViewById(R.id.avatar_image_view);
        karmaLabel = (TextView)findViewById(R.id.karma_label);
    }
}
