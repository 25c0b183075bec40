/*
 * Shows one received gift as a list row: the sender's name, the item thumbnail, how long ago it
 * arrived, two message lines, and buttons to accept, ignore, use or gift back.
 * setWithReceivedGiftItem copies the model's fields into this view and ends with
 * updateButtonsState. That method shows the accept/ignore pair while the gift is pending and the
 * use/gift-back pair once it is accepted, and it works out canSendGift from the group member list.
 * The button handlers call the host ProfileActivity when there is one and its static methods
 * otherwise. Before a page change they stage the next page's parameters as CallCenter entries,
 * keyed by page name, and then call AppBase.jumpToPage. When pageSource is set, it chooses the
 * return pages and is told about dismissals.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.HashMap;

public class ReceivedGiftRowView extends FrameLayout {
	public String 	giftId;
	public int 		itemId;
	/**
	 * Chooses which button pair updateButtonsState shows; acceptGiftButtonPressed sets it to true
	 * as soon as the accept call has been made.
	 */
	public boolean	hasAcceptedGift;
	public String 	senderName;
	public int 		senderAccountId;
	public String 	senderProfileId;
	/**
	 * Measured in the same units as GameContext.now(); zero or less is treated as unknown, and the
	 * date label then reads "today".
	 */
	public int 		serverCreatedTime;
	/**
	 * Only updateButtonsState writes this, and only in the accepted branch; giftBackButtonPressed
	 * reads it to choose between opening a gift page and showing the "already sent" dialog.
	 */
	public boolean	canSendGift;

	/**
	 * Optional; when null, the handlers fall back to fixed page names or to the host
	 * ProfileActivity.
	 */
	public PageSource pageSource;


	protected View acceptGiftButton;
	protected View giftBackButton; 
	protected View ignoreGiftButton; 
	protected View useGiftButton; 
	protected S8ImageView itemImageView;
	protected TextView nameButton;
	protected Button arrowImage;
	protected TextView firstMessageLabel;
	protected TextView secondMessageLabel;
	protected TextView dateLabel;

	public enum ActionType {
		Use,
		GiftBack
	}

	public interface PageSource {
		public String pageNameToReturn(View sender, ActionType actionType);
		public void dismissed(View sender);
	}

	protected void init()
	{
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(R.layout.received_gift_row_view, this, true);

		acceptGiftButton = this.findViewById(R.id.accept_gift_button);	
		// Drawables loaded from the same resource share state, so mutate() gives each button its
		// own copy; without it, the later alpha changes could spread to other views that use the
		// same image.
		if(acceptGiftButton instanceof ImageView)
		{
			ImageView image = (ImageView)acceptGiftButton;
			if (image != null)
			{
				if (image.getDrawable() != null)
				{
					image.getDrawable().mutate();
				}
			}
		}

		giftBackButton = this.findViewById(R.id.gift_back_button);
		if(giftBackButton instanceof ImageView)
		{
			ImageView image = (ImageView)giftBackButton;
			if (image != null)
			{
				if (image.getDrawable() != null)
				{
					image.getDrawable().mutate();
				}
			}
		}

		ignoreGiftButton = this.findViewById(R.id.ignore_gift_button);
		if(ignoreGiftButton instanceof ImageView)
		{
			ImageView image = (ImageView)ignoreGiftButton;
			if (image != null)
			{
				if (image.getDrawable() != null)
				{
					image.getDrawable().mutate();
				}
			}
		}

		useGiftButton = this.findViewById(R.id.use_gift_button);
		if(useGiftButton instanceof ImageView)
		{
			ImageView image = (ImageView)useGiftButton;
			if (image != null)
			{
				if (image.getDrawable() != null)
				{
					image.getDrawable().mutate();
				}
			}
		}

		itemImageView =  (S8ImageView)this.findViewById(R.id.item_image);
		firstMessageLabel = (TextView)this.findViewById(R.id.gift_send_label);

		secondMessageLabel = (TextView)this.findViewById(R.id.second_message_label);
		// Looked up by name through ResourceHelper and may be absent, so every later use checks
		// for null.
		dateLabel = (TextView)this.findViewById(ResourceHelper.getId("time_label"));
		nameButton = (TextView) this.findViewById(R.id.name_button);

		nameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFriendsFarm(v);    			
			}    		
		});

		arrowImage = (Button) this.findViewById(R.id.arrow_button);    	
		// The arrow button is optional in the layout; when present, it goes to the same place as
		// the name.
		if(arrowImage != null)
		{

			arrowImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoFriendsFarm(v);    			
				}    		
			});
		}

		// The four action buttons are used without null checks, so the layout must define all of
		// them.
		acceptGiftButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				acceptGiftButtonPressed(arg0);
			}
		});
		giftBackButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				giftBackButtonPressed(arg0);
			}
		});
		ignoreGiftButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				ignoreGiftButtonPressed(arg0);
			}
		});
		useGiftButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				useGiftButtonPressed(arg0);
			}
		});

	}

	public ReceivedGiftRowView(Context context) {
		super(context);
		init();
		this.setClickable(true);
	}

	/**
	 * Fills the row from one gift record and then calls updateButtonsState, so it must run before
	 * any button is pressed.
	 */
	public void setWithReceivedGiftItem(ReceivedGiftItem receivedGiftItem)
	{
		Resources resources = this.getContext().getResources();
		this.giftId 		= receivedGiftItem.giftId;
		this.hasAcceptedGift 	= receivedGiftItem.hasAcceptedGift;
		this.itemId 		= receivedGiftItem.itemId;
		this.senderName 	= receivedGiftItem.senderName;
		this.senderAccountId	= receivedGiftItem.senderAccountId;
		this.senderProfileId	= receivedGiftItem.senderProfileId;
		this.serverCreatedTime  = receivedGiftItem.receivedTime;


		// The loaded Item supplies both the thumbnail path and, for pending gifts, the name shown
		// in the second message line.
		Item item = Item.loadById(this.itemId);
		String itemImageUrl = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath);

		itemImageView.setImageUrl(itemImageUrl); 

		// For example, received 1000 and now 4600 gives an interval of 3600, which is passed to
		// friendlyStringForTimeInterval; if now is not after the received time, the text stays
		// "today".
		String timeString = "today";
		if(this.serverCreatedTime > 0)
		{
			GameContext gameContext = GameContext.instance();
			int now = gameContext.now();
			int timeInterval = now - this.serverCreatedTime;
			if(timeInterval > 0)
			{
				timeString = StringUtil.friendlyStringForTimeInterval(timeInterval);
			}
		}

		nameButton.setText(senderName);

		if(this.hasAcceptedGift == true)
		{
			if(firstMessageLabel != null)
			{
				firstMessageLabel.setText(resources.getString(ResourceHelper.getString("gift_first_msg_use")));
			}

			if(secondMessageLabel != null)
			{
				secondMessageLabel.setText(resources.getString(ResourceHelper.getString("gift_second_msg")));	
			}
		}
		else
		{
			if(firstMessageLabel != null)
			{
				firstMessageLabel.setText(resources.getString(ResourceHelper.getString("gift_first_msg")));
			}

			if(secondMessageLabel != null)
			{
				secondMessageLabel.setText(item.name + "!");
			}
		}
		if(dateLabel != null)
		{
			dateLabel.setText(timeString);
		}

		updateButtonsState();

	}

	public void refresh() {
		updateButtonsState();
	}

	/**
	 * For a gift already accepted it only shows a failure dialog. Otherwise it accepts through the
	 * host activity or the static fallback, stages GiftActivity so that a gift page opened later
	 * closes back to ProfileActivity, and marks the gift accepted. updateButtonsState then swaps
	 * in the use/gift-back buttons.
	 */
	public void acceptGiftButtonPressed(View view)
	{

		if(this.hasAcceptedGift)
		{
			MessageDialogView msgDialog = MessageDialogView.getView(this.getContext(),"header_failure.png","You have already accepted the gift.","","","");
			msgDialog.show();

		}
		else
		{
			Context context = this.getContext();
			if(context instanceof ProfileActivity)
			{
				ProfileActivity current = (ProfileActivity)context;
				current.acceptGift(this.giftId);
			}
			else
			{    			
				ProfileActivity.staticAcceptGift(this.giftId,null);
			}
			CallCenter.set("GiftActivity", "recipientAccountId", this.senderAccountId);
			CallCenter.set("GiftActivity", "onClosePageName", "ProfileActivity");
			CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
			CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
			this.hasAcceptedGift = true;
		}

		updateButtonsState();
	} 

	/**
	 * When the sender can receive a gift and exactly one gift item exists, the chooser is skipped
	 * and that item goes straight to GiftRecipientActivity. With zero or several items,
	 * GiftActivity opens instead and later returns to the pageSource's page or to ProfileActivity.
	 */
	public void giftBackButtonPressed(View view)
	{
		Resources res = this.getContext().getResources();
		if(this.canSendGift == true)
		{    		

			GameContext gameContext = GameContext.instance();
			HashMap<String, GiftItem> giftItems = gameContext.giftItems;
			if(giftItems != null && giftItems.size() == 1)
			{
				// Stays "0" only if the single key is null, in which case item 0 is looked up.
				String itemId = "0";			

				// There is only 1 item in the hashmap, so no need to loop
				for(String giftItemKey : giftItems.keySet())
				{
					itemId = (giftItemKey != null) ? giftItemKey : itemId;
					break;
				}

				// Parses the string key; a key that is not numeric throws NumberFormatException.
				Integer itemIdNum = new Integer(itemId);
				Item item = gameContext.items.get(itemIdNum);

				// don't show the gift dialog if the item is null
				if(item != null)
				{	    			
					int accountId = this.senderAccountId;
					CallCenter.set("GiftRecipientActivity", "itemId", item.id);
					CallCenter.set("GiftRecipientActivity", "accountId",accountId);

					CallCenter.set("GiftRecipientActivity", "onClosePageName", "MessageCenterActivity");
					CallCenter.set("GiftRecipientActivity", "onCloseEnterAnimation", R.anim.slide_left);
					CallCenter.set("GiftRecipientActivity", "onCloseExitAnimation", R.anim.slide_right);
					CallCenter.set("GiftRecipientActivity", "onBackPageName", "MessageCenterActivity");
					CallCenter.set("GiftRecipientActivity", "onBackEnterAnimation", R.anim.slide_left);
					CallCenter.set("GiftRecipientActivity", "onBackExitAnimation", R.anim.slide_right);
					AppBase.jumpToPage("GiftRecipientActivity", R.anim.slide_left, R.anim.slide_right, AppBase.menuSlideInSound);
				}
			} 
			else
			{
				String dismissPageName = (this.pageSource != null) ? this.pageSource.pageNameToReturn(this, ActionType.GiftBack) : "ProfileActivity";
				CallCenter.set("GiftActivity", "recipientAccountId", this.senderAccountId);
				CallCenter.set("GiftActivity", "onClosePageName", dismissPageName);    			
				CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
				CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);

				CallCenter.set("GiftActivity", "onBackPageName", dismissPageName);    			
				CallCenter.set("GiftActivity", "onBackEnterAnimation", R.anim.slide_right);
				CallCenter.set("GiftActivity", "onBackExitAnimation", R.anim.slide_in_to_right);

				AppBase.jumpToPage("GiftActivity", R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
			}
		}
		else
		{
			// Reached when canSendGift is false; the sender's name is formatted into the
			// gift_already_sent text.
			StormHashMap dict = new StormHashMap();
			dict.put("headerImage","header_failure.png");
			dict.put("description",String.format(res.getString(ResourceHelper.getString("gift_already_sent")),this.senderName));

			MessageDialogView mdv = MessageDialogView.getView(this.getContext(),dict);	

			ViewUtil.showOverlay(mdv);
		}
	}
	public void ignoreGiftButtonPressed(View view)
	{
		// Ignoring does not change hasAcceptedGift or the buttons here; any change to the row is
		// left to the activity's ignore handling.
		if(this.hasAcceptedGift)
		{
			MessageDialogView msgDialog = MessageDialogView.getView(this.getContext(),"header_failure.png","You have already accepted the gift.","","","");
			msgDialog.show();
		}
		else
		{
			Context context = this.getContext();
			if(context instanceof ProfileActivity)
			{
				ProfileActivity current = (ProfileActivity)context;
				current.ignoreGift(this.giftId);
			}
			else
			{
				ProfileActivity.staticIgnoreGift(this.giftId,null);
			}
		}
	}

	public void useGiftButtonPressed(View v)
	{
		Resources res = this.getContext().getResources();
		HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
		String itemIdStr = String.valueOf(this.itemId);
		// storedItems is keyed by the item id as a string, so the int id is converted first.
		UserItem userItem = storedItems.get(itemIdStr);
		if(userItem != null && userItem.count >= 1)
		{
			// The return page defaults to GameActivity. A pageSource overrides it. For the
			// restaurant, bakery and fashion variants, the page stays GameActivity but the default
			// gift page is told to hide its back button. For the treasure and nightclub variants,
			// the page becomes ProfileActivity.
			String pageName = "GameActivity";
			if (this.pageSource!= null) 
				pageName = this.pageSource.pageNameToReturn(this, ActionType.Use);
			else if (AppBase.RESTAURANT_STORY() || AppBase.BAKERY_STORY() || AppBase.FASHION_STORY())
			{	
				CallCenter.set(CallCenter.getGameActivity().defaultGiftPageName(), "hideBackButton", true);
			}
			else if (AppBase.TREASURE_STORY() || AppBase.NIGHTCLUB_STORY()) // default to Profile Activity page
			{
				pageName = "ProfileActivity";
			}
			CallCenter.getGameActivity().useGift(this.itemId,pageName);		

			// Refreshes the row so the use button again reflects canUseGift after the item has
			// been spent.
			this.updateButtonsState();    		
		}
		else
		{
			Item item = Item.loadById(this.itemId);
			StormHashMap dict = new StormHashMap();
			dict.put("headerImage", "header_failure.png");
			String desc=String.format(res.getString(R.string.none_in_inventory),item.name);
			dict.put("description",desc);

			MessageDialogView mdv = MessageDialogView.getView(this.getContext(),dict);

			ViewUtil.showOverlay(mdv);
		}
	}


	/**
	 * Lets the pageSource, or a hosting ProfileActivity, close first, then opens the sender's
	 * board by profile id.
	 */
	public void gotoFriendsFarm(View sender)
	{
		if (pageSource!= null) pageSource.dismissed(sender);
		else
		{
			Context vc = this.getContext();
			if(vc instanceof ProfileActivity)
			{
				ProfileActivity pvc = (ProfileActivity)vc;
				pvc.dismissed(sender);
			}
		}

		CallCenter.getGameActivity().gotoFriendsBoard(this.senderProfileId); 
	}

	public void updateButtonsState()
	{
		Resources res = this.getContext().getResources();
		if(this.hasAcceptedGift)
		{    		
			this.acceptGiftButton.setVisibility(INVISIBLE);
			this.ignoreGiftButton.setVisibility(INVISIBLE);
			this.giftBackButton.setVisibility(VISIBLE);
			this.useGiftButton.setVisibility(VISIBLE);
			// A gift that cannot be used gets half alpha (128) and is disabled, so it stays
			// visible but cannot be tapped.
			if(CallCenter.getGameActivity().canUseGift(this.itemId) == false)
			{
				this.changeAlphaForView(this.useGiftButton, 128);
				this.useGiftButton.setEnabled(false);    			
			}
			else
			{
				this.changeAlphaForView(this.useGiftButton, 255);
				this.useGiftButton.setEnabled(true);    			
			}

			this.canSendGift = false;
			// Gift-back starts dimmed at 127. For example, senderAccountId 42 with a member entry
			// {accountId 42, canSendGift true} gives canSendGift true and alpha 255; a sender who
			// is not in the list stays false and dimmed.
			int lightUpAlpha = 127;
			GameContext gameData = GameContext.instance();    		
			ArrayList<StormHashMap> groupMembers = gameData.groupMembers;
			if(groupMembers != null)
			{
				for(StormHashMap neighborItem : gameData.groupMembers)
				{
					if(this.senderAccountId == neighborItem.getInt("accountId"))
					{
						boolean canSendGiftTemp = neighborItem.getBoolean("canSendGift");
						if(canSendGiftTemp == true)
						{
							this.canSendGift = true;
							lightUpAlpha = 255;
							// Stops at the first matching member that can receive a gift; a
							// matching entry whose flag is false does not end the loop.
							break;
						}
					}  			
				} 
			}
			this.changeAlphaForView(this.giftBackButton, lightUpAlpha);

			if(this.firstMessageLabel != null)
			{
				this.firstMessageLabel.setText(res.getString(R.string.gift_first_msg_use));
			}
			if(this.secondMessageLabel != null)
			{
				this.secondMessageLabel.setText(res.getString(R.string.gift_second_msg));	
			}    	

		}
		else
		{
			this.acceptGiftButton.setVisibility(VISIBLE);
			this.ignoreGiftButton.setVisibility(VISIBLE);
			this.giftBackButton.setVisibility(INVISIBLE);
			this.useGiftButton.setVisibility(INVISIBLE);

			Item item = Item.loadById(this.itemId);
			if(this.firstMessageLabel != null)
			{
				this.firstMessageLabel.setText(res.getString(R.string.gift_first_msg));
			}
			if(this.secondMessageLabel != null)
			{
				this.secondMessageLabel.setText(item.name + "!");
			}  
		}
	}

	/**
	 * Sets alpha on a 0–255 scale: an ImageView gets it directly, any other view gets it on a
	 * mutated background, and a view with no background stays unchanged.
	 */
	protected void changeAlphaForView(View view,int alphaValue)
	{    	
		if(view instanceof ImageView)
		{
			ImageView imageView = (ImageView)view;
			imageView.setAlpha(alphaValue);
		}
		else
		{
			Drawable background = view.getBackground();
			if(background != null)
			{
				background.mutate();
				background.setAlpha(alphaValue);
			}
		}
	}    
}
