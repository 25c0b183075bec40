/*
 * Displays one row for a game app: its icon, its name and an action button whose image shows play
 * or download depending on whether the app can be launched. init() builds the row once, and
 * setup() can rebind it to another description any number of times. setup() also stores the
 * description, and a later button press reads its launch URL from it.
 */
package com.belratix.dolphin.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.GameAppDescription;

public class GameAppRowView extends RelativeLayout {
    protected S8ImageView gameAppImageView;
    protected TextView gameAppNameLabel;
    protected ImageButton actionButton;
    protected GameAppDescription appDescription;

    public GameAppRowView(Context context) {
        super(context);
        this.init();
    }

    protected void init() {
        LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
        // The layout and child ids are looked up by name through ResourceHelper rather than
        // through generated R constants.
        inflater.inflate(ResourceHelper.getLayout("game_app_row_view"), this, true);

        this.gameAppImageView = (S8ImageView) this.findViewById(ResourceHelper.getId("game_app_image_view"));
        this.gameAppNameLabel = (TextView) this.findViewById(ResourceHelper.getId("game_app_name_label"));
        this.actionButton = (ImageButton) this.findViewById(ResourceHelper.getId("action_button"));
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameAppRowView.this.actionButtonPressed();
            }
        });
    }

    public void setup(GameAppDescription description) {
        this.appDescription = description;
        this.gameAppNameLabel.setText(description.name);
        this.gameAppImageView.setImageUrl(description.iconImagePath);

        // Visibility and enabled state are reset on every setup, so a row rebound after a failed
        // launchable check does not keep its disabled button.
        this.actionButton.setVisibility(VISIBLE);
        this.actionButton.setEnabled(true);

        try {
            if (description.launchable(getContext()))
                S8Bitmap.setImageResource(actionButton, R.drawable.dialog_button_play);
            else
                S8Bitmap.setImageResource(actionButton, R.drawable.dialog_button_download);
        } catch (ActivityNotFoundException e) {
            // If launchable throws, the button is disabled and keeps whatever image it showed
            // before.
            this.actionButton.setEnabled(false);
        }
    }

    /**
     * Assumes setup() has run; otherwise appDescription is null and the press throws.
     */
    protected void actionButtonPressed() {
        CallCenter.getGameActivity().startGameApp(this.appDescription.appLaunchUrl);
    }
}
