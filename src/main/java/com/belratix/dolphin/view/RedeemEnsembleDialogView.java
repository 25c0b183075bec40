/*
 * Builds the dialog shown when an ensemble is redeemed. It inflates its layout, shows thumbnails
 * of the ensemble's first four items, and shows either a single reward item or a combination of
 * point, cash and experience rewards. All of this happens once, inside the constructor, and the
 * dialog then plays a level-up sound. The OK button only dismisses the dialog.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.Ensemble;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;

public class RedeemEnsembleDialogView extends DialogView {

	/**
	 * Factory that returns a dialog already fully populated, because the constructor runs init
	 * before returning.
	 */
	public static RedeemEnsembleDialogView view(Context context, Ensemble ensemble) {
		return new RedeemEnsembleDialogView(context, ensemble);
	}

	public TextView ensembleNameLabel;
	public S8ImageView ensemble1ImageView;
	public S8ImageView ensemble2ImageView;
	public S8ImageView ensemble3ImageView;
	public S8ImageView ensemble4ImageView;
	
	public TextView rewardCashLabel;
	public View rewardCashView;
	public TextView rewardFpLabel;
	public View rewardFpView;
	public TextView rewardXpLabel;
	public View rewardXpView;

	public TextView itemNameLabel;
	public S8ImageView itemImageView;

	public ImageButton okButton;

	/**
	 * All setup happens in init, so the ensemble must be complete when the dialog is created;
	 * nothing in this class refreshes it afterwards.
	 */
	public RedeemEnsembleDialogView(Context context, Ensemble ensemble) {
		super(context);
		
		init(ensemble);
	}

	protected void init(Ensemble ensemble) {
		LayoutInflater li = S8LayoutInflater.getInflater(getContext());
		// The layout is inflated with attachToRoot true, so the findViewById lookups below search
		// this dialog's own children and must come after this call.
		li.inflate(ResourceHelper.getLayout("redeem_ensemble_dialog_view"), this, true);
		
		ensembleNameLabel = (TextView)findViewById(ResourceHelper.getId("ensemble_name"));
		rewardCashLabel = (TextView)findViewById(R.id.coins_label);
		rewardCashView = findViewById(R.id.coins_view);
		rewardFpLabel = (TextView)findViewById(R.id.gems_label);
		rewardFpView = findViewById(R.id.gems_view);
		rewardXpLabel = (TextView)findViewById(R.id.experience_label);
		rewardXpView = findViewById(R.id.experience_view);
		
		ensemble1ImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_1_image_view"));
		ensemble2ImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_2_image_view"));
		ensemble3ImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_3_image_view"));
		ensemble4ImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_4_image_view"));
		
		itemNameLabel = (TextView)findViewById(ResourceHelper.getId("item_reward_name"));
		itemImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_reward_image"));

		// ok
		okButton = (ImageButton)findViewById(ResourceHelper.getId("ok_button"));
		okButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dismiss();
			}
		});

		// Putting the four slots in a list lets the loop address them by index, in display order.
		ArrayList<S8ImageView> ensembleImageViews = new ArrayList<S8ImageView>();
		ensembleImageViews.add(ensemble1ImageView);
		ensembleImageViews.add(ensemble2ImageView);
		ensembleImageViews.add(ensemble3ImageView);
		ensembleImageViews.add(ensemble4ImageView);
		
		
		// Expects ensemble.items to hold at least four entries whose toString is a plain integer,
		// since Integer.parseInt rejects anything else. Only the first four entries are shown and
		// any extra ones are ignored.
		for (int i=0;i<4;i++){
			int itemId = Integer.parseInt(ensemble.items.get(i).toString());
			Item item = Item.loadById(itemId);
			ensembleImageViews.get(i).setUsePrivateDrawable(true);
			ensembleImageViews.get(i).setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
			
		}		
		ensembleNameLabel.setText(ensemble.name);
		
		// update item
		if (ensemble.rewardItemId > 0) {
			// INVISIBLE rather than GONE keeps the hidden views' space, so the remaining views do
			// not move.
			rewardCashView.setVisibility(View.INVISIBLE);
			rewardFpView.setVisibility(View.INVISIBLE);
			rewardXpView.setVisibility(View.INVISIBLE);
			Item item = Item.loadById(ensemble.rewardItemId);
			itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
			itemNameLabel.setText(item.name);
		} else {
			itemImageView.setVisibility(View.INVISIBLE);
			itemNameLabel.setVisibility(View.INVISIBLE);

			// cash/gems
			if (ensemble.rewardFp > 0) { // has points first
				rewardFpLabel.setText("+" + ensemble.rewardFp);
				rewardCashView.setVisibility(View.INVISIBLE);
			} else {
				rewardFpView.setVisibility(View.INVISIBLE);

				// cash
				if (ensemble.rewardCash > 0) {
					rewardCashLabel.setText("+" + StringUtil.stringWithAmount(ensemble.rewardCash));
				} else {
					rewardCashView.setVisibility(View.INVISIBLE);
				}
			}
			
			// experience
			if (ensemble.rewardExperience > 0) {
				rewardXpLabel.setText("+" + StringUtil.stringWithAmount(ensemble.rewardExperience));
			} else {
				rewardXpView.setVisibility(View.INVISIBLE);
			}
		}
		
		// The sound plays on construction, whether or not the dialog is ever shown.
		SoundEffect.play("level_up");
	}

}
