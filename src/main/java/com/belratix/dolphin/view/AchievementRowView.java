/*
 * Renders one achievement row: the icon, the name, a detail sentence, an optional count and the
 * current rank badge. The constructor inflates the layout and caches the child views.
 * setWithAchievement then fills them from an Achievement and the user's rank held in GameContext.
 * At the maximum rank it shows a congratulation and hides the count. Below that rank it shows how
 * much more is needed for the next rank, plus a current/next count. Both images are loaded by URL
 * from file names built from the type and the rank.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.model.Achievement;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class AchievementRowView extends FrameLayout
{
 	protected S8ImageView achievementImageView;
   	protected TextView nameLabel;
 	protected TextView detailLabel;
    protected TextView statusLabel;
    protected S8ImageView badgeImageView;
    protected ImageView separatorView;

    public AchievementRowView(Context context) 
	{
		super(context);

		this.init();
	}

	/**
	 * Runs from the constructor and assigns every view field that setWithAchievement uses. Some
	 * ids are looked up by name through ResourceHelper and others come from R.id.
	 */
	protected void init()
	{
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(ResourceHelper.getLayout("achievement_row_view"), this, true);

		//init data
		this.achievementImageView = (S8ImageView)this.findViewById(ResourceHelper.getId("achievement_image_view"));
		this.nameLabel = (TextView)this.findViewById(R.id.name_label);
		this.detailLabel = (TextView)this.findViewById(R.id.detail_label);
 		this.statusLabel = (TextView)this.findViewById(R.id.status_label);
		this.badgeImageView = (S8ImageView)this.findViewById(ResourceHelper.getId("badge_image_view"));

		separatorView = (ImageView)this.findViewById(R.id.separator_view);
	}

	public void setWithAchievement( Achievement achievement )
	{
    	int type = achievement.type();
		// The rank is 1-based. It indexes the rank names as rank - 1, and the next rank is looked
		// up as rank + 1.
		int rank = GameContext.instance().userAchievements().rankForType(type);
		
		String imageFileName = String.format("icon_%d.png",type);
		achievementImageView.setImageUrl(ImageUtilExtensions.achievementImageUrl(imageFileName));    			
		nameLabel.setText(achievement.name);
		ScreenMetrics.adjustTextSizeToFitString(nameLabel, 150.0f * ScreenMetrics.density, achievement.name, 18);
		int maxRank = achievement.maxRank();
		// At the top rank there is no next threshold, so the count label is hidden instead of
		// filled.
		if(maxRank == rank)
		{
			String st = "Congrats! You've earned the " + GameContext.instance().appConstants.achievementRankNames.get(rank - 1) +" badge!";
			detailLabel.setText(st);
			this.statusLabel.setVisibility(View.INVISIBLE);
		}
		else
		{
			int nextThreshold = achievement.achievementRank(rank + 1).threshold;
			int curValue = GameContext.instance().userAchievements.currentValueForType(type);
			// For example, a next threshold of 10 and a current value of 7 give a delta of 3.
			int delta = nextThreshold - curValue;

			// statusText is a format string that takes the formatted amount. Its plural endings
			// are written in parentheses and resolved just below.
			String s = String.format( achievement.statusText, StringUtil.stringWithAmount(delta) );
			// For one remaining unit the whole "(s)" or "(es)" marker is dropped; for example,
			// "race(s)" becomes "race".
			if(delta == 1)
			{
				String br = "(s)";
				String er = "(es)";
				s = s.replace(br, "");	
				s = s.replace(er, "");	
			}
			else
			{
				// For any other delta only the parentheses are stripped, so the plural ending
				// stays; for example, "race(s)" becomes "races".
				String br = "(";
				String er = ")";
				s = s.replace(br, "");	
				s = s.replace(er, "");	
			}
 
		    s = s + " to earn your next " + this.getContext().getResources().getString(ResourceHelper.getString("achievement" )) + ".";
			detailLabel.setText(s);		
			// Fits the detail text into 280 density-scaled pixels.
			ScreenMetrics.adjustTextSizeToFitString(detailLabel, 280.0f * ScreenMetrics.density, s, 13);
 
			this.statusLabel.setVisibility(View.VISIBLE);
			
			String format = StringUtil.stringWithAmount(curValue);
			String stString = StringUtil.stringWithAmount(nextThreshold);
			// For example, it reads "(7/10)" for the values above.
			String t = "(" + format+ "/" +  stString+ ")";
			this.statusLabel.setText(t);
		}
    	
    	// The badge always shows the current rank, in both branches.
    	imageFileName = String.format("rank_%d.png",rank);
		this.badgeImageView.setImageUrl(ImageUtilExtensions.achievementImageUrl(imageFileName));    
	}
}
