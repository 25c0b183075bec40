/*
 * Dialog announcing a reached ensemble mastery rank. init inflates the layout, binds its views and
 * fills the rank text, the one reward shown, four item thumbnails and the rank badge, then plays a
 * sound. Closing the dialog through the OK button or dismiss() opens an ItemMasteryItemDialogView
 * whenever the mastery carries a nonzero reward item id.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.Ensemble;
import com.belratix.dolphin.model.EnsembleMastery;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class EnsembleMasteryDialogView extends DialogView {
	public ImageButton okButton;
	
	public TextView firstMessageLabel;
	public TextView secondMessageLabel;
	public TextView thirdMessageLabel;
	
	public View coinsView;
	public TextView coinsLabel;
	public ImageView coinsImageView;
	
	public View gemsView;
	public TextView gemsLabel;
	public ImageView gemsImageView;
	
	public View experienceView;
	public TextView experienceLabel;
	public ImageView experienceImageView;
	
	public S8ImageView itemImageView;
	public S8ImageView ensembleImageView;
	public TextView rewardItemLabel;
	public TextView itemNameLabel;
	
	public S8ImageView item1ImageView;
	public S8ImageView item2ImageView;
	public S8ImageView item3ImageView;
	public S8ImageView item4ImageView;
	
	public ImageView rankImageView;
	
	public ImageView level1MasteryImageView;
	public ImageView level2MasteryImageView;
	public ImageView level3MasteryImageView;
	public ImageView level4MasteryImageView;
	
	/**
	 * Kept so that dismiss() can read rewardItemId after init.
	 */
	public EnsembleMastery ensembleMastery;
	
	public EnsembleMasteryDialogView(Context context, EnsembleMastery ensembleMastery) {
		super(context);
		init(ensembleMastery);
	}
	
	public static EnsembleMasteryDialogView view(Context context, EnsembleMastery ensembleMastery) {
		return new EnsembleMasteryDialogView(context, ensembleMastery);
	}
	
	protected void init(EnsembleMastery ensembleMastery) {
		LayoutInflater li = S8LayoutInflater.getInflater(getContext());
		li.inflate(ResourceHelper.getLayout("ensemble_mastery_dialog_view"), this, true);

		// Most views are looked up by name through ResourceHelper; the coins, gems and experience
		// views use R.id directly.
		itemNameLabel = (TextView)findViewById(ResourceHelper.getId("item_name_label"));
		itemImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_image_view"));
		firstMessageLabel = (TextView)findViewById(ResourceHelper.getId("first_message_label"));
		secondMessageLabel = (TextView)findViewById(ResourceHelper.getId("second_message_label"));
		thirdMessageLabel = (TextView)findViewById(ResourceHelper.getId("third_message_label"));
		
		coinsView = findViewById(R.id.coins_view);
		coinsLabel = (TextView)findViewById(R.id.coins_label);
		gemsView = findViewById(R.id.gems_view);
		gemsLabel = (TextView)findViewById(R.id.gems_label);
		experienceView = findViewById(R.id.experience_view);
		experienceLabel = (TextView)findViewById(R.id.experience_label);
		
		ensembleImageView = (S8ImageView)findViewById(ResourceHelper.getId("ensemble_image_view"));
		rankImageView = (ImageView)findViewById(ResourceHelper.getId("rank_image_view"));
		
		item1ImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_1_image_view"));
		item2ImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_2_image_view"));
		item3ImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_3_image_view"));
		item4ImageView = (S8ImageView)findViewById(ResourceHelper.getId("item_4_image_view"));
		
		okButton = (ImageButton)findViewById(ResourceHelper.getId("ok_button"));
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Routes through the overridden dismiss(), so the follow-up reward dialog also
				// opens from the OK button.
				dismiss();
			}
		});
		
		// Set Mastery
		
		this.ensembleMastery = ensembleMastery;
		
		// Set Ensemble
		
		Ensemble ensemble = Ensemble.loadById(ensembleMastery.ensembleId);
		// If no ensemble matches the id, the layout keeps its defaults and no sound is played.
		if (ensemble != null) {
			int ensembleMasteryLevel = ensembleMastery.masteryLevel;
			
			// Name
			this.itemNameLabel.setText(ensemble.name);
			
            // Set Up Rank Label
			int rank = ensembleMasteryLevel + 1;
            // Ranks are one-based: mastery level 0 with a maximum mastery level of 3 reads "Rank 1
            // of 4".
            firstMessageLabel.setText("Rank " + rank + " of "
                    + (ensemble.getMasteryAtMaxLevel().masteryLevel + 1));
            // The second and third labels are null-checked, so a layout may leave them out.
            if (secondMessageLabel != null) {
                secondMessageLabel.setText("You've Earned");
            }

            // hide all rewards first
            if (thirdMessageLabel != null) {
                thirdMessageLabel.setVisibility(View.INVISIBLE);
            }

            // Every reward view is hidden first, so that only the branch chosen below becomes
            // visible.
            coinsView.setVisibility(View.INVISIBLE);
            gemsView.setVisibility(View.INVISIBLE);
            experienceView.setVisibility(View.INVISIBLE);
            itemImageView.setVisibility(View.INVISIBLE);
            if (rewardItemLabel != null) {
                rewardItemLabel.setVisibility(View.INVISIBLE);
            }

			// A reward item takes precedence: only its thumbnail is shown, with no coins, favor
			// points or XP. If the item fails to load, no reward is shown at all.
			if (ensembleMastery.rewardItemId > 0) {
				Item rewardItem = Item.loadById(ensembleMastery.rewardItemId);
                
				if (rewardItem != null) {
					itemImageView.setUsePrivateDrawable(true);
					itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(rewardItem.imagePath));
					itemImageView.setVisibility(View.VISIBLE);
				}
			} else {
				// Favor points replace cash when positive. For example, rewardFP 3 shows "+3 "
				// followed by the plural favor_points string, while 1 uses the singular form. XP
				// is shown with either.
				if (ensembleMastery.rewardFP > 0) {
					gemsView.setVisibility(View.VISIBLE);
					gemsLabel.setText(String.format("+%d %s", ensembleMastery.rewardFP, (ensembleMastery.rewardFP <= 1 ? getResources().getString(R.string.favor_point) : getResources().getString(R.string.favor_points))));
				} else {
					coinsView.setVisibility(View.VISIBLE);
                    coinsLabel.setText("+" + StringUtil.stringWithAmount(ensembleMastery.rewardCash));
				}
				experienceView.setVisibility(View.VISIBLE);
                experienceLabel.setText("+" + StringUtil.stringWithAmount(ensembleMastery.rewardExperience) + " XP");
			}
			
			S8ImageView[] itemImageViews = {this.item1ImageView, this.item2ImageView, this.item3ImageView, this.item4ImageView};

			// Fills the four thumbnails from the first four entries of ensemble.items, each parsed
			// from its string form into an item id.
			for(int i = 0; i < 4; i++){
                int pastItemId = Integer.parseInt(ensemble.items.get(i).toString());
				Item item = Item.loadById(pastItemId);
				
				itemImageViews[i].setUsePrivateDrawable(true);
				itemImageViews[i].setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
			}
			
			// Rank Image
			String imageName = String.format("collection_mastery_rank_%d.png", ensembleMasteryLevel + 1);
			S8Bitmap.setImageResource(rankImageView, ImageUtil.getResourceIdByName(imageName));
			
			// Play Sound
			SoundEffect.play("level_up");
		}
	}
	
	public void dismiss() {
		// The dialog is closed before any reward-item dialog is shown as an overlay.
		super.dismiss();

        if (ensembleMastery.rewardItemId != 0) {
            ItemMasteryItemDialogView itemMasteryItemDialogView = new ItemMasteryItemDialogView(getContext(), ensembleMastery.rewardItemId);
            ViewUtil.showOverlay(itemMasteryItemDialogView);
        }
	}
}
