/*
 * Fills one row of a social list from a map of player data: name, level, avatar and a stars bar
 * whose width grows with karma. init inflates the row layout and binds its views, and
 * setWithKarmaItem fills them and keeps the profile id for the visit button. Pressing that button
 * asks the hosting SocialActivity to visit that profile. Three accessors expose the visit button,
 * background and avatar to the promotion row protocol.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.promotion.view.PromotionAdSocialRowViewBase;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class KarmaRowViewBase extends LinearLayout implements PromotionAdSocialRowViewBase.SocialModelRowProtocol {
    /**
     * Set by setWithKarmaItem and used later by visit.
     */
    String profileId;
    TextView nameLabel;
    TextView levelLabel;
    ImageView karmaStarsView;
    protected S8ImageView avatarImageView;
    View goToFarmButton;
    private ImageView backgroundImageView; 
    
    public KarmaRowViewBase(Context context) {
        super(context);
        init();
    }

    public KarmaRowViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from both constructors, so rows created in code and rows inflated from XML are wired
     * the same way.
     */
    protected void init() {
        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        inflater.inflate(R.layout.karma_row_view, this, true);

        avatarImageView = (S8ImageView) findViewById(R.id.avatar_image_view);
        nameLabel = (TextView)findViewById(R.id.name_label);
        levelLabel = (TextView)findViewById(R.id.level_label);
        karmaStarsView = (ImageView)findViewById(R.id.karma_stars_view);
        goToFarmButton = findViewById(R.id.go_to_farm_button);
        goToFarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                visit(v);
            }
        });

        backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
    }

    public void setWithKarmaItem(StormHashMap karmaItem) {
        // Reads profileId, name, level, karma and avatar from the map; the avatar string is turned
        // into a thumbnail resource id.
        profileId = karmaItem.getString("profileId");
        String name = karmaItem.getString("name");
        final int level = karmaItem.getInt("level");
        final int karma = karmaItem.getInt("karma");
        String avatar = karmaItem.getString("avatar");

        if (avatarImageView != null) {
            avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
        }

        nameLabel.setText(name);
        levelLabel.setText("Level "+level);

        float scale = this.getResources().getDisplayMetrics().density;
        if(karmaStarsView!=null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)karmaStarsView.getLayoutParams();
            // The star bar's full width is 105 dp, scaled by the ratio of karma level to the
            // maximum level: at density 2 with level 3 of 5 it is 105 × 2 × 0.6 = 126 px. Float
            // division keeps partial levels from rounding to zero.
            params.width = (int) (105.0f * scale * ((float)KarmaHelper.getKarmaLevel(karma) / (float)KarmaHelper.getKarmaMaxLevel()));
            karmaStarsView.setLayoutParams(params);
        }
    }

    public void visit(View view) {
        // The row must be shown inside a SocialActivity, since its context is cast to one.
        SocialActivity activity = (SocialActivity)getContext();
        activity.visit(profileId);
    }
    
    // social protocol
    public View visitButton() { return goToFarmButton; }
    public ImageView backgroundImage() { return backgroundImageView; }
    public S8ImageView avatarImageView() { return avatarImageView; }

}
