/*
 * One row for a friend's request for a part, with accept and ignore buttons. setWithRequestItem
 * copies the server entry into the public fields and the views, and hasAcceptedRequest decides
 * whether the buttons show. The row is its own StormApi delegate: accept calls sendPart and ignore
 * calls ignorePartRequest, both keyed by storyId. apiCalledWithResult then ends the processing
 * state, shows the server's dialog and, on success, marks the request handled and refreshes the
 * hosting ProfileActivity. Name and arrow taps leave the current screen and open the sender's
 * board.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class PartRequestRowView extends FrameLayout implements StormApiRequestDelegate {

	protected Button nameButton;
	protected Button arrowButton;
	protected Button acceptRequestButton;
	protected Button ignoreRequestButton;

	protected S8ImageView itemImageView;
	protected TextView requestedItemLabel;

	protected TextView dateLabel;

	/**
	 * Set from the entry's "wasProcessed" and after any successful accept or ignore; while true
	 * the buttons are hidden and both action handlers answer with an error dialog.
	 */
	public boolean hasAcceptedRequest;
	public String senderName;
	public int senderAccountId;
	public String senderProfileId;
	public int partId;
	public String storyId;
	public int serverCreatedTime;

	public PartRequestRowView(Context context) {
		super(context);
		init();
	}

	protected void init() {

		LayoutInflater li = S8LayoutInflater.getInflater(getContext());
		li.inflate(R.layout.part_request_row_view, this, true);

		acceptRequestButton = (Button) findViewById(R.id.accept_button);
		ignoreRequestButton = (Button) findViewById(R.id.decline_button);
		itemImageView = (S8ImageView) findViewById(R.id.item_image_view);
		nameButton = (Button) findViewById(R.id.name_button);
		arrowButton = (Button) findViewById(R.id.arrow_button);
		requestedItemLabel = (TextView) findViewById(R.id.requested_item_label);
		dateLabel = (TextView) findViewById(R.id.date_label);

		OnClickListener gotoFriendsFarm = new OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoFriendsFarm(view);
			}
		};
		nameButton.setOnClickListener(gotoFriendsFarm);
		arrowButton.setOnClickListener(gotoFriendsFarm);

		acceptRequestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				acceptRequestButtonPressed(view);
			}
		});
		ignoreRequestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ignoreRequestButtonPressed(view);
			}
		});

	}

	/**
	 * Send Part to server
	 */
	private void acceptRequestButtonPressed(View view) {
		// A request already handled only raises an error dialog and sends nothing.
		if (hasAcceptedRequest) {

			MessageDialogView dialog = MessageDialogView.getView(getContext(), R.drawable.header_failure, getContext().getResources().getString(R.string.error_already_accepted_request), null, 0, null);
			dialog.show();
		} else {
			// Marked processing here and cleared in apiCalledWithResult once the server answers.
			ViewUtil.setProcessing(true);
			StormApi.instance().sendPart(storyId, this);
		}
		// Right after sending, the flag is still false, so the buttons stay visible until the
		// callback.
		updateButtonsState();
	}

	/**
	 * Ignore request
	 */
	private void ignoreRequestButtonPressed(View view) {
		if (hasAcceptedRequest) {

			MessageDialogView dialog = MessageDialogView.getView(getContext(), R.drawable.header_failure, getContext().getResources().getString(R.string.error_already_accepted_request), null, 0, null);
			dialog.show();
		} else {
			ViewUtil.setProcessing(true);
			StormApi.instance().ignorePartRequest(storyId, this);
		}
		updateButtonsState();
	}

	private void gotoFriendsFarm(View sender) {
		Context context = getContext();
		// Whichever of the two activities hosts the row is dismissed first; any other host goes
		// straight to the board.
		if (context instanceof MessageCenterActivity) {
			((MessageCenterActivity) context).dismissed(sender);
		} else if (context instanceof ProfileActivity) {
			((ProfileActivity) context).dismissed(sender);
		}
		CallCenter.getGameActivity().gotoFriendsBoard(senderProfileId);
	}

	public void setWithRequestItem(StormHashMap dictionary) {

		senderName = dictionary.getString("fromName");
		partId = dictionary.getInt("partId");

		Item item = Item.loadById(partId);
		// An unknown part id shows "something!" and sets no image.
		if (item == null) {
			requestedItemLabel.setText("something!");
		} else {
			requestedItemLabel.setText(item.name + "!");
		}
		senderAccountId = dictionary.getInt("fromAccountId");

		nameButton.setText(senderName);

		// Stored before refresh below, so the button state follows the server entry.
		hasAcceptedRequest = dictionary.getBoolean("wasProcessed");
		senderProfileId = dictionary.getString("fromProfileId");
		storyId = dictionary.getString("storyId");
		if (item != null) {
			String imagePath = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath);
			itemImageView.setImageUrl(imagePath);
		}

		serverCreatedTime = dictionary.getInt("createdTime");
		// Defaults to "today" for a zero time or one not in the past.
		String when = "today";
		if (serverCreatedTime > 0) {
			int timeInterval = GameContext.instance().now() - serverCreatedTime;
			if (timeInterval > 0) {
				when = StringUtil.friendlyStringForTimeInterval(timeInterval);
			}
		}
		if (dateLabel != null) {
			dateLabel.setText(when);
		}

		acceptRequestButton.setVisibility(VISIBLE);
		ignoreRequestButton.setVisibility(VISIBLE);

		refresh();
	}

	public void refresh() {
		updateButtonsState();
	}

	public void updateButtonsState() {
		if (hasAcceptedRequest) {
			acceptRequestButton.setVisibility(INVISIBLE);
			ignoreRequestButton.setVisibility(INVISIBLE);
		} else {
			acceptRequestButton.setVisibility(VISIBLE);
			ignoreRequestButton.setVisibility(VISIBLE);
		}
	}

	public void apiCalledWithResult(StormHashMap callResult) {
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(getContext(), callResult);
		// The same path follows both sendPart and ignorePartRequest, since the row is the delegate
		// for both; the server's dialog shows whatever the outcome.
		if (callResult.getBoolean("success")) {
			hasAcceptedRequest = true;
			refresh();
			if (getContext() instanceof ProfileActivity) {
				((ProfileActivity) getContext()).refresh();
			}
		}
	}
}
