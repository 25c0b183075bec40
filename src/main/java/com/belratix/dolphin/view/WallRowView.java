/*
 * Shows one wall comment row: the author's name, the message, how long ago it was posted, and in
 * some rows a delete button. setWithProfileId fills the row and stores the ids that the click
 * handlers need later. Tapping the name or the arrow calls the host activity's dismissed and then
 * opens the board for fromId. The delete button asks a ProfileActivity host to delete the stored
 * message id and then refresh.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.VisitingActivity;

public class WallRowView extends RelativeLayout {

    TextView nameLabel;
    TextView messageLabel;
    TextView dateLabel;
    ImageButton removeCommentButton;
    ImageView arrowImage;

    String profileId;
    String messageId;
    String fromId;

    public WallRowView(Context context) {
        super(context);
        S8LayoutInflater.getInflater(getContext()).inflate(R.layout.wall_row_view, this, true);

        this.nameLabel = (TextView) this.findViewById(R.id.name_label);
        this.nameLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToFriendsFarm(v);
            }
        });
        this.messageLabel = (TextView) this.findViewById(R.id.message_label);
        this.dateLabel = (TextView) this.findViewById(R.id.date_label);
        this.removeCommentButton = (ImageButton) this.findViewById(R.id.remove_comment_button);
        this.arrowImage = (ImageView) this.findViewById(R.id.small_right_arrow);
        // The arrow starts hidden and is shown only for rows whose profile id is not empty.
        this.arrowImage.setVisibility(View.INVISIBLE);
        this.arrowImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToFriendsFarm(v);
            }
        });
        this.removeCommentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeComment(v);
            }
        });
    }

    /**
     * The host's dismissed runs only for the two known activity types, but the board switch runs
     * for any host.
     */
    protected void goToFriendsFarm(View v) {
        if (getContext() instanceof ProfileActivity) {
            ProfileActivity p = (ProfileActivity)getContext();
            p.dismissed(v);
        } else if (getContext() instanceof VisitingActivity) {
           VisitingActivity p = (VisitingActivity)getContext();
           p.dismissed(v);
        }
        CallCenter.getGameActivity().gotoFriendsBoard(fromId);
    }

    public void setWithProfileId(String profileId, String name, String fromId, String message, String messageId, int serverCreatedTime) {
        this.profileId = profileId;
        this.fromId = fromId;

        // An empty profile id hides both the name and the arrow, so such a row offers no tap to
        // navigate.
        if (profileId.length() > 0) {
            this.nameLabel.setVisibility(View.VISIBLE);
            this.arrowImage.setVisibility(View.VISIBLE);
            this.nameLabel.setText(name);
        } else {
            this.nameLabel.setVisibility(View.INVISIBLE);
            this.arrowImage.setVisibility(View.INVISIBLE);
        }

        this.messageLabel.setText(message);
        this.messageId = messageId;

        // Delete is offered only when the profile id is the literal "me" and the message id is not
        // "-1".
        if (profileId.equals("me") && !messageId.equals("-1")) {
            this.removeCommentButton.setVisibility(View.VISIBLE);
        } else {
            this.removeCommentButton.setVisibility(View.GONE);
        }

        // The date is cleared first, so a refilled row never keeps an old age.
        this.dateLabel.setText("");

        if(serverCreatedTime>0){
            // The age is in the same unit as GameContext.now(): now 1000 and created 940 give 60.
            // A negative interval leaves the date blank.
            int timeInterval = GameContext.instance().now() - serverCreatedTime;
            if(timeInterval >= 0)
                this.dateLabel.setText(StringUtil.friendlyStringForTimeInterval(timeInterval));
        }
    }

    /**
     * Only a ProfileActivity host handles deletion; under any other host the tap does nothing.
     */
    protected void removeComment(View v) {
        if (getContext() instanceof ProfileActivity) {
            ProfileActivity p = (ProfileActivity)getContext();
            p.deleteComment(messageId);
            p.refresh();
        }
    }
}
