/*
 * Shows one promotion entry as a row. init inflates the layout and finds the child views, and
 * setup binds a PromotionAdMenuItem to them. A tap on the action button runs the item's touch
 * action and then tells actionDelegate, so setup must run before any tap.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;

public class PromotionMenuItemView extends FrameLayout {

    private PromotionAdMenuItem ad;

    /**
     * Must be assigned before the action button is tapped, because actionButtonPressed calls it
     * without a null check.
     */
    public PromotionMenuItemViewActionDelegate actionDelegate;

    protected TextView gameAppNameLabel;
    protected S8ImageView gameAppImageView;
    protected Button actionButton;
    protected Button rowViewButton;
    protected Button notificationButton;
    protected TextView descriptionLabel;

    public PromotionMenuItemView(Context context) {
        super(context);
        init();
    }

    public void init() {
        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        inflater.inflate(R.layout.promotion_menu_item_view, this, true);
        gameAppImageView = (S8ImageView) findViewById(R.id.game_app_image_view);
        gameAppNameLabel = (TextView) findViewById(R.id.game_app_name_label);
        actionButton = (Button) findViewById(R.id.action_button);
        // This is the same Button object as actionButton, not a separate view.
        rowViewButton = actionButton;
        notificationButton = (Button) findViewById(R.id.notification_button);
        descriptionLabel = (TextView) findViewById(R.id.description_label);

        actionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                actionButtonPressed();
            }
        });
    }

    public void setup(PromotionAdMenuItem menuItem) {
        ad = menuItem;
        gameAppNameLabel.setText(ad.title);
        gameAppImageView.setImageUrl(ad.iconImageUrl);
        // Visibility is reset on every call, so a view bound again to another item does not keep
        // the previous badge.
        actionButton.setVisibility(View.VISIBLE);
        notificationButton.setVisibility(View.INVISIBLE);
        descriptionLabel.setText(ad.description);
        if (menuItem.launchable()) {
            actionButton.setText(ad.playButtonText);
            // The badge appears only for launchable items with a positive count: 3 shows "3",
            // while 0 or less leaves it invisible.
            if (ad.notificationBubble > 0) {
                notificationButton.setVisibility(View.VISIBLE);
                notificationButton.setText(String.valueOf(ad.notificationBubble));
            }
        } else {
            actionButton.setText(ad.installButtonText);
        }
    }

    public void actionButtonPressed() {
        // The ad's action runs before the delegate is told, so a delegate that closes the menu
        // does so only after this call returns.
        ad.executeTouchAction();
        actionDelegate.actionButtonPressed(this);
    }

    public static interface PromotionMenuItemViewActionDelegate {
        void actionButtonPressed(View sender);
    }
}
