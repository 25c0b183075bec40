/*
 * Shows a limited-time item offer as a dialog with a countdown, the item's image and name, its
 * price in either a gem or a coin panel, and buy and close buttons. Both constructors run init
 * first, which inflates the layout, binds the child views and wires the buttons. The notice
 * constructor then fills those views from the notice and the item it names. Tapping buy asks
 * DialogManager to buy that item and then closes the dialog.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.LimitedTimeItemNotice;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class LimitedTimeItemDialogView extends DialogView {
	
	protected TimerView timerView;
	protected S8ImageView itemImageView;
	protected View gemView;
	protected TextView gemCostLabel;
	protected TextView gemDetailLabel;
	protected View coinView;
	protected TextView coinCostLabel;
	protected TextView coinDetailLabel;
	protected Button buyButton;
	protected ImageButton closeButton;
	protected TextView itemNameLabel;
	
	/**
	 * Stays null when the context-only constructor is used; buyButtonTapped then only dismisses.
	 */
	protected LimitedTimeItemNotice notice;
	
	public LimitedTimeItemDialogView(Context context) {
		super(context);
		init();
	}
	
	public LimitedTimeItemDialogView(Context context, LimitedTimeItemNotice notice_) {
		super(context);
		init();
		
		notice = notice_;
		// Set before the item lookup, so the countdown runs even when no item is found.
		timerView.setExpiredTime(notice.expiredTime);
		
		// When no item matches the id, the price panels, image and name keep whatever the layout
		// gives them.
		Item item = Item.loadById(notice.itemId);
		if (item != null) {
			// Hiding both panels first leaves exactly one of them visible after the branch.
			gemView.setVisibility(View.INVISIBLE);
			coinView.setVisibility(View.INVISIBLE);
			// A favorCost of 5 shows the gem panel with "5". A favorCost of 0 or less shows the
			// coin panel with item.cost instead.
			if (item.favorCost > 0) {
				gemView.setVisibility(View.VISIBLE);
				gemCostLabel.setText(String.valueOf(item.favorCost));
				gemDetailLabel.setText(notice.details);
			} else {
				coinView.setVisibility(View.VISIBLE);
				coinCostLabel.setText(String.valueOf(item.cost));
				coinDetailLabel.setText(notice.details);
			}
			itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
			itemNameLabel.setText(item.name);
		}
	}
	
	/**
	 * Must run before any field is read, since every view field is null until it is looked up
	 * here.
	 */
	protected void init() {
		System.gc();
		
		LayoutInflater li = S8LayoutInflater.getInflater(this.getContext());
		li.inflate(ResourceHelper.getLayout("limited_time_item_dialog_view"), this, true);
		
		timerView = (TimerView)this.findViewById(ResourceHelper.getId("timer_view"));
		itemImageView = (S8ImageView)this.findViewById(ResourceHelper.getId("item_image_view"));
		gemView = this.findViewById(ResourceHelper.getId("gem_view"));
		gemCostLabel = (TextView)this.findViewById(ResourceHelper.getId("gem_cost_label"));
		gemDetailLabel = (TextView)this.findViewById(ResourceHelper.getId("gem_detail_label"));
		coinView = this.findViewById(ResourceHelper.getId("coin_view"));
		coinCostLabel = (TextView)this.findViewById(ResourceHelper.getId("coin_cost_label"));
		coinDetailLabel = (TextView)this.findViewById(ResourceHelper.getId("coin_detail_label"));
		buyButton = (Button)this.findViewById(ResourceHelper.getId("buy_button"));
		closeButton = (ImageButton)this.findViewById(ResourceHelper.getId("close_button"));
		itemNameLabel = (TextView)this.findViewById(ResourceHelper.getId("item_name_label"));
				
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LimitedTimeItemDialogView.this.dismiss();
			}
		});
		buyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LimitedTimeItemDialogView.this.buyButtonTapped();
			}
		});
	}
	
	protected void buyButtonTapped() {
		if (notice != null) {
			DialogManager.instance().buyItem(notice.itemId);
		}
		
		// Dismisses even when there is no notice and so no purchase is made.
		this.dismiss();
	}
}
