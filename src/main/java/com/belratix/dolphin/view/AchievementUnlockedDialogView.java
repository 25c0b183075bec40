/*
 * Builds the dialog content shown when an achievement rank is reached. The constructor stores the
 * achievement and rank, inflates the layout, looks up the views, wires the OK button to dismiss,
 * and fills everything in through configureView. It plays the level-up sound as soon as the view
 * is constructed. configureView writes the unlock sentence and sets the icon and badge images. It
 * then reveals only the reward slots that apply: an item in the center, or favor points or cash on
 * the left plus experience on the right. viewWithAchievement is a factory that yields null when
 * there is no achievement.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.Achievement;
import com.belratix.dolphin.model.AchievementRank;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class AchievementUnlockedDialogView extends DialogView 
{
	protected Achievement achievement;
	protected int rank;
	protected S8ImageView achievementImageView;
	protected TextView achievementDetailLabel;
	protected S8ImageView badgeImageView;	
	protected View okayButton;
	protected View rewardViewLeft;
	protected View rewardViewRight;
	protected View rewardViewCenter;

	public AchievementUnlockedDialogView(Context context, Achievement achievement_, int rank_) 
	{
		super(context);
		this.init(achievement_, rank_);
	}

	/**
	 * The fields are assigned and the views looked up before configureView runs, because
	 * configureView reads all of them.
	 */
	protected void init(Achievement achievement_, int rank_) 
	{
		this.achievement = achievement_;
		this.rank = rank_;

		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());

		inflater.inflate(ResourceHelper.getLayout("achievement_unlocked_dialog_view"), this, true);

		this.achievementDetailLabel = (TextView)this.findViewById(ResourceHelper.getId("achievement_detail_label"));
		this.achievementImageView = (S8ImageView)this.findViewById(ResourceHelper.getId("achievement_image_view"));
		this.badgeImageView = (S8ImageView)this.findViewById(ResourceHelper.getId("badge_image_view"));	
		this.okayButton = this.findViewById(R.id.okay_button);


		this.rewardViewLeft = this.findViewById(ResourceHelper.getId("reward_view_left"));
		this.rewardViewRight = this.findViewById(ResourceHelper.getId("reward_view_right"));
		this.rewardViewCenter= this.findViewById(ResourceHelper.getId("reward_view_center"));
		
		this.okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		this.configureView();

		// The sound fires at construction, not when the dialog is actually shown.
		SoundEffect.play("level_up");
	}

	/**
	 * Makes the slot visible and fills its child reward_image with a drawable and its reward_label
	 * with the text. The slot must contain both children, because the label is used without a null
	 * check here.
	 */
	public void setupRewardViewWithImage(View viewToSetup, int rewardImageResourceId, String rewardText) 
	{
		viewToSetup.setVisibility(View.VISIBLE);
		S8ImageView image = (S8ImageView)viewToSetup.findViewById(ResourceHelper.getId("reward_image"));
		image.setImageResource(rewardImageResourceId);
		TextView label = (TextView)viewToSetup.findViewById(ResourceHelper.getId("reward_label"));
		
		label.setText(rewardText);
		
	}
	
	/**
	 * Unlike the drawable variant, this one leaves the text unset when the slot has no
	 * reward_label child.
	 */
	public void setupRewardViewWithImageUrl(View viewToSetup, String imageUrl, String rewardText) 
	{
		viewToSetup.setVisibility(View.VISIBLE);
		S8ImageView image = (S8ImageView)viewToSetup.findViewById(ResourceHelper.getId("reward_image"));
		image.setImageUrl(imageUrl);
		TextView label = (TextView)viewToSetup.findViewById(ResourceHelper.getId("reward_label"));
		
		if(label != null) label.setText(rewardText);
		
	}


	/**
	 * Callers must handle a null result when no achievement is given.
	 */
	public static AchievementUnlockedDialogView viewWithAchievement(Context context, Achievement achievement_, int rank_)
	{
		return (achievement_ == null)? null: new AchievementUnlockedDialogView(context, achievement_,rank_);
	}

	private void configureView()
	{
		if (achievement != null)
		{
			// curRank supplies the threshold, the 1-based rank used for the name lookup, and the
			// reward fields read below.
			AchievementRank curRank = achievement.achievementRank(rank);
		   
			{
				// unlockText takes the formatted threshold. The full message reads "You earned the
				// <rank name> <achievement name> <achievement string> by <msg>!".
				String msg = String.format( achievement.unlockText, StringUtil.stringWithAmount(curRank.threshold));
				achievementDetailLabel.setText( String.format("You earned the %s %s %s by %s!", GameContext.instance().appConstants.achievementRankNames.get(curRank.rank - 1), achievement.name, this.getContext().getResources().getString(ResourceHelper.getString("achievement" )), msg));
				String imageFileName = String.format("icon_%d.png",achievement.type());
				achievementImageView.setImageUrl(ImageUtilExtensions.achievementImageUrl(imageFileName)); 				
				imageFileName = String.format("rank_%d.png",rank);
				badgeImageView.setImageUrl(ImageUtilExtensions.achievementImageUrl(imageFileName));  	

				// All three slots start hidden so that only the rewards actually granted appear.
				this.rewardViewLeft.setVisibility(View.INVISIBLE);
				this.rewardViewCenter.setVisibility(View.INVISIBLE);
				this.rewardViewRight.setVisibility(View.INVISIBLE);

				// An item reward takes precedence over the others: when rewardItemId is positive,
				// no currency or experience is shown even if set. If the item fails to load, no
				// reward appears at all.
				if (curRank.rewardItemId > 0)
				{
					Item item = Item.loadById(curRank.rewardItemId);
					if (item != null)
					{
						this.setupRewardViewWithImageUrl(this.rewardViewCenter,
										ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath), item.name);
										
						this.rewardViewCenter.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Favor points and cash share the left slot, and favor points win when both
					// are positive. Experience is handled on its own in the right slot.
					if (curRank.rewardFavorPoints > 0)
					{
						this.setupRewardViewWithImage(this.rewardViewLeft, R.drawable.gem_small,
										StringUtil.stringWithAmount(curRank.rewardFavorPoints));

						this.rewardViewLeft.setVisibility(View.VISIBLE);
					}
					else if (curRank.rewardCash > 0)
					{
						this.setupRewardViewWithImage(this.rewardViewLeft, R.drawable.coins_small,
										StringUtil.stringWithAmount(curRank.rewardCash));

						this.rewardViewLeft.setVisibility(View.VISIBLE);
					}

					if (curRank.rewardExperience > 0)
					{
						this.setupRewardViewWithImage(this.rewardViewRight, R.drawable.exp_small,
										StringUtil.stringWithAmount(curRank.rewardExperience));
										
						this.rewardViewRight.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

}
