package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * A row for one neighbor. It offers gift and visit in normal mode, and delete in editing mode.
 */
public class NeighborRowViewBase extends FrameLayout
{
    protected S8ImageView avatarImageView;
    protected TextView nameLabel;
    protected TextView levelLabel;
    protected View karmaView;
    protected TextView karmaLabel;
    protected View giftButton;
    protected Button visitButton;
    protected Button deleteButton;
    protected String profileId;
    protected int accountId;
    protected boolean canSendGift;
    protected boolean editing;

    public NeighborRowViewBase(Context context)
    {
        super(context);

        LayoutInflater li = S8LayoutInflater.getInflater(getContext());            
        li.inflate(R.layout.neighbor_row_view, this, true);
        
        avatarImageView = (S8ImageView)findViewById(R.id.avatar_image_view);
        nameLabel = (TextView)findViewById(R.id.name_label);
        levelLabel = (TextView)findViewById(R.id.level_label);
        
        karmaView = findViewById(R.id.karma_view);
        karmaLabel = (TextView)findViewById(R.id.karma_label);
        
        giftButton = findViewById(R.id.gift_button);
        // The gift listener is attached only when the layout has a gift button.
        if (giftButton != null) {
            // Mutating gives this row its own drawable state. Without it, the alpha set in setUp
            // could change the same drawable shown by other views loaded from that resource.
            if (giftButton instanceof ImageView && ((ImageView)giftButton).getDrawable() != null) {
                ((ImageView)giftButton).getDrawable().mutate();
            }
            else if (giftButton.getBackground() != null) {
                giftButton.getBackground().mutate();
            }
            
            giftButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view) {
                        giftButtonTapped();
                    }
                });
        }
        
        visitButton = (Button)findViewById(R.id.visit_button);
        visitButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    visit();
                }
            });
        
        deleteButton = (Button)findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    remove();
                }
            });
    }

    /**
     * Visiting works only when hosted in SocialActivity. Elsewhere the tap does nothing.
     */
    protected void visit() {
        if (getContext() instanceof SocialActivity) {
            SocialActivity socialActivity = (SocialActivity)getContext();
            socialActivity.visit(profileId);
        }
    }

    protected void giftButtonTapped() {
        if (canSendGift) {
            // The gift screen arguments must be stored in CallCenter before the intent is built.
            CallCenter.set("GiftActivity", "recipientAccountId", accountId);
            CallCenter.set("GiftActivity", "onClosePageName",           "SocialActivity");
            CallCenter.set("GiftActivity", "onCloseEnterAnimation",     R.anim.slide_right);
            CallCenter.set("GiftActivity", "onCloseExitAnimation",      R.anim.slide_in_to_right);
            Intent intent = CallCenter.getActivityIntent(getContext(), "GiftActivity");
            
            ((S8Activity)getContext()).transitToActivity(intent,
                          R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
        }
        else {
            // The message takes the name from the label, so it reflects the last setUp.
            MessageDialogView.getView(
                getContext(),
                "header_failure.png",
                String.format("You have already sent a gift to %s today. You can send them another gift tomorrow.", nameLabel.getText()),
                    "", "", "").show();
        }
    }

    /**
     * Like visit, removal happens only inside SocialActivity.
     */
    protected void remove() {
        if (getContext() instanceof SocialActivity) {
            SocialActivity socialActivity = (SocialActivity)getContext();
            socialActivity.removeGroupMember(profileId);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each button's space, so the row layout does not shift when
     * toggling modes.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;

        if (editing) {
            giftButton.setVisibility(View.INVISIBLE);
            visitButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
        else {
            giftButton.setVisibility(View.VISIBLE);
            visitButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setUp(StormHashMap neighborItem) {
        profileId = neighborItem.getString("profileId");
        // The account id is what the gift screen receives as its recipient.
        accountId = (Integer)neighborItem.getInt("accountId");

        String name = neighborItem.getName("name");
        int level   = (Integer)neighborItem.getInt("level");
        int karmaAmount = (Integer)neighborItem.getInt("karmaAmount");
        String avatar = neighborItem.getString("avatar");
        // This flag decides on tap whether the gift screen opens or the already-sent message is
        // shown.
        canSendGift = (Boolean)neighborItem.getBoolean("canSendGift");

        if (avatarImageView != null) {
            avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
        }
        nameLabel.setText(name);
        levelLabel.setText("Level " + level);

        if (karmaLabel != null) {
            karmaLabel.setText(String.valueOf(KarmaHelper.getKarmaLevel(karmaAmount)));
        }

        // The visibility here repeats setEditing, so a row bound after a mode change starts in the
        // right state.
        if (editing) {
            giftButton.setVisibility(INVISIBLE);
            visitButton.setVisibility(INVISIBLE);
            deleteButton.setVisibility(VISIBLE);
        }
        else {
            giftButton.setVisibility(VISIBLE);
            visitButton.setVisibility(VISIBLE);
            deleteButton.setVisibility(INVISIBLE);

            // Alpha runs from 0 to 255. 128 dims the gift button to about half opacity to mark a
            // gift as already sent today.
            if (!canSendGift) {
                if (giftButton instanceof ImageView) {
                    ((ImageView)giftButton).setAlpha(128);
                }
                else {
                    // For non-ImageView buttons the background carries the alpha, matching the
                    // drawable mutated in the constructor.
                    giftButton.getBackground().setAlpha(128);
                }
            }
            else {
                // Full alpha is restored explicitly because a recycled row may still be dimmed
                // from a previous neighbor.
                if (giftButton instanceof ImageView) {
                    ((ImageView)giftButton).setAlpha(255);
                }
                else {
                    giftButton.getBackground().setAlpha(255);
                }
            }
        }
    }
}
