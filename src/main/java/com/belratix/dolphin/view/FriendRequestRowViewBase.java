/*
 * One row in a friend-request list, showing a player's avatar, name, karma level and either an
 * invite button or a pending marker. All of these come from a server dictionary passed to setup().
 * The account name and profile id from that dictionary are kept in fields so the invite and visit
 * buttons wired in init() can forward them to the social activity. setup() must therefore run
 * before those buttons are pressed.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class FriendRequestRowViewBase extends RelativeLayout {
    protected S8ImageView avatarImageView;
    protected Button inviteButton;
    protected Button visitButton;
    protected TextView pendingLabel;
    protected TextView karmaLabel;
    protected TextView nameLabel;

    String accountName;
    String profileId;

    public FriendRequestRowViewBase(Context context) {
        super(context);
        this.init();
    }

    protected void init() {
        LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
        inflater.inflate(R.layout.friend_request_row_view, this, true);

        avatarImageView = (S8ImageView)this.findViewById(R.id.avatar_image_view);
        inviteButton = (Button)this.findViewById(R.id.invite_button);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FriendRequestRowViewBase.this.invite();
            }
        });
        visitButton = (Button)this.findViewById(R.id.visit_button);
        visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FriendRequestRowViewBase.this.visit();
            }
        });
        karmaLabel = (TextView)this.findViewById(R.id.karma_label);
        nameLabel = (TextView)this.findViewById(R.id.name_label);
        pendingLabel = (TextView)this.findViewById(R.id.pending_label);
    }

    public void setup(StormHashMap dict) {
        boolean isPending = dict.getBoolean("isPending");
        long fbuid = dict.getLong("fbuid");
        int karmaAmount = dict.getInt("karmaAmount");
        String avatarPath = dict.getString("avatar");
        // An empty or missing avatar path falls back to the app's default avatar.
        if (avatarPath == null || avatarPath.length() == 0)
            avatarPath = GameContext.instance().appConstants.defaultAvatar;

        this.accountName = dict.getString("accountName");
        this.profileId = dict.getString("profileId");
        
        String userName = dict.getName("userName");

        // The user name wins over the account name; when both are empty the label keeps whatever
        // text it already had.
        if (userName.length() > 0)
            nameLabel.setText(userName);
        else if (accountName.length() > 0)
            nameLabel.setText(accountName);


        // Pending rows swap the invite button for the pending label; INVISIBLE rather than GONE
        // keeps both slots in the layout.
        if (isPending) {
            inviteButton.setVisibility(View.INVISIBLE);
            pendingLabel.setVisibility(View.VISIBLE);
        } else {
            inviteButton.setVisibility(View.VISIBLE);
            pendingLabel.setVisibility(View.INVISIBLE);
        }
        
        /*we should use profile image first*/
        if (fbuid > 0) {
        	avatarImageView.setImageUrl(String.format("http://graph.facebook.com/%d/picture", fbuid));
        } else {
	        int imageId = ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatarPath);
	        avatarImageView.setImageResource(imageId);
        }

        // The karma label is optional in the layout, so it is null-checked; the raw karma amount
        // is converted to a level before display.
        if (karmaLabel != null)
            karmaLabel.setText(String.valueOf(KarmaHelper.getKarmaLevel(karmaAmount)));
    }
    

    /**
     * Does nothing unless hosted by the social activity; accountName holds the value from the last
     * setup().
     */
    protected void invite() {
        if (this.getContext() instanceof SocialActivity) {
            SocialActivity activity = (SocialActivity) this.getContext();
            activity.invite(accountName);
        }
    }

    protected void visit() {
        if (this.getContext() instanceof SocialActivity) {
            SocialActivity activity = (SocialActivity) this.getContext();
            activity.visit(profileId);
        }
    }
}
