/*
 * One row of the news feed: it shows a sender name, a message and a relative age, and routes taps.
 * Tapping the name or arrow dismisses the hosting ProfileActivity and opens the sender's board
 * using fromId. The optional remove button asks ProfileActivity to delete the comment by
 * messageId. Both handlers read the fields at click time, so a reused row acts on whatever setUp
 * last stored.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;

public class NewsFeedRowView extends FrameLayout {

	protected TextView nameButton;
	protected TextView messageLabel;
	protected TextView dateLabel;

	protected ImageButton removeCommentButton;
	protected ImageView arrowImage;

	protected String profileId;
	protected String fromId;
	protected String messageId;

	public NewsFeedRowView(Context context) {
		super(context);
		init();
	}

	protected void init() {
		LayoutInflater li = S8LayoutInflater.getInflater(getContext());
		// The layout comes from getLayout so a subclass can swap it; the views must exist before
		// the lookups below.
		li.inflate(getLayout(), this, true);

		nameButton = (TextView) findViewById(R.id.name_button);
		messageLabel = (TextView) findViewById(R.id.message_label);
		removeCommentButton = (ImageButton) findViewById(R.id.remove_comment_button);
		arrowImage = (ImageView) findViewById(R.id.arrow_button);
		dateLabel = (TextView) findViewById(R.id.date_label);

		OnClickListener onClickListener = getVisitListener();

		nameButton.setOnClickListener(onClickListener);

		arrowImage = (ImageView) findViewById(R.id.arrow_button);
		arrowImage.setOnClickListener(onClickListener);

		// The remove button may be absent from the layout, so its listener is attached only when
		// it is found.
		if (removeCommentButton != null) {
			removeCommentButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if (getContext() instanceof ProfileActivity) {
						((ProfileActivity) getContext()).deleteComment(messageId);
					}
				}
			});
		}
	}
	
	protected OnClickListener getVisitListener() {
		return new OnClickListener() {
			public void onClick(View view) {
				// Clicks do nothing unless the row lives inside a ProfileActivity.
				if (getContext() instanceof ProfileActivity) {
					ProfileActivity pvc = (ProfileActivity) getContext();
					
					pvc.dismissed(view);
					CallCenter.getGameActivity().gotoFriendsBoard(fromId);
				}
			}
		};
	}

	
	protected int getLayout() {
		return R.layout.news_feed_row_view;
	}
	 
	public void playTapSound() {
		AppBase.instance().playTapSound();
	}


	public void setUp(String profileId_, String name_, String fromId_, String message_, String messageId_, int serverCreatedTime) {
		profileId = profileId_;
		fromId = fromId_;

		// An empty profile id marks a placeholder row and hides name and arrow; profileId must not
		// be null.
		if (profileId.length() > 0) {
			nameButton.setVisibility(VISIBLE);
			arrowImage.setVisibility(VISIBLE);
			nameButton.setText(name_);
		} else {
			nameButton.setVisibility(INVISIBLE);
			arrowImage.setVisibility(INVISIBLE);
		}

		messageLabel.setText(message_);
		messageId = messageId_;

		// Delete is offered only on the viewer's own profile ("me") and for a message id other
		// than "-1".
		if (profileId.equals("me") && !messageId.equals("-1")) {
			removeCommentButton.setVisibility(VISIBLE);
		} else {
			removeCommentButton.setVisibility(GONE);
		}

		dateLabel.setText("");
		// The date stays blank for a zero time or a time not in the past; e.g. now 1000 and
		// created 400 format an interval of 600.
		if (serverCreatedTime > 0) {
			int timeInterval = GameContext.instance().now() - serverCreatedTime;
			if (timeInterval > 0) {
				dateLabel.setText(StringUtil.friendlyStringForTimeInterval(timeInterval));
			}
		}
	}
}
