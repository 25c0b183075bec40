/*
 * Shows the daily login bonus. The constructor inflates the layout, finds the bonus label and,
 * when the game has a four-day bonus, the four day images, wires the okay button to dismiss, then
 * calls init to fill the views from a LoginInfo. Each day image marks a past, current or upcoming
 * day.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8StrokedLabel;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.LoginInfo;

public class DailyBonusView extends DialogView {
    
    /**
     * Neither this nor ratingBarImageView is assigned in this class, so init skips their sections
     * while they stay null.
     */
    S8StrokedLabel baseBonusLabel = null;
    RatingView ratingBarImageView = null;
    TextView bonusLabel;
    ImageView day1ImageView;
    ImageView day2ImageView;
    ImageView day3ImageView;
    ImageView day4ImageView;
   
    public DailyBonusView(Context context, LoginInfo loginInfo) {
        super(context);
        LayoutInflater li = S8LayoutInflater.getInflater(context);
        li.inflate(R.layout.daily_bonus_view, this, true);

        bonusLabel = (TextView) findViewById(R.id.bonus_label);
        
        if (AppBase.HAS_4DAY_DAILY_BONUS()) {
        	day1ImageView = (ImageView) findViewById(R.id.day1_image_view);
            day2ImageView = (ImageView) findViewById(R.id.day2_image_view);
            day3ImageView = (ImageView) findViewById(R.id.day3_image_view);
            day4ImageView = (ImageView) findViewById(R.id.day4_image_view);
        }
        
        View okayButton = findViewById(R.id.okay_button);
        okayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DailyBonusView.this.dismiss();
            }
        });
        
        this.init(loginInfo);
    }
    
    public void init(LoginInfo loginInfo) {
    	
        if (baseBonusLabel != null) {
            baseBonusLabel.setText(String.valueOf(loginInfo.baseBonusCash));
        }
    	bonusLabel.setText(String.valueOf(loginInfo.bonusCash));
        
        // Day images are chosen by comparing index i with dailyBonusCount - 1: with a count of 2,
        // day 1 gets the past background, day 2 the current one, and days 3 and 4 the upcoming
        // one.
        ImageView[] imageViews = { day1ImageView, day2ImageView, day3ImageView, day4ImageView };
        
        // The loop always covers four days, so it relies on the four day images found in the
        // constructor.
        for (int i = 0; i < 4; i++) {
            if (i < loginInfo.dailyBonusCount - 1) {
                S8Bitmap.setImageResource(imageViews[i], R.drawable.bonus_prev_day_backgr);
            } else if (i == loginInfo.dailyBonusCount - 1) {
                S8Bitmap.setImageResource(imageViews[i], R.drawable.bonus_curr_day_backgr);
            } else if (i > loginInfo.dailyBonusCount - 1) {
                S8Bitmap.setImageResource(imageViews[i], R.drawable.bonus_next_day_backgr);
            }
        }
        
        if (ratingBarImageView != null) {
            ratingBarImageView.setRating(GameContext.instance().userInfo.happiness / 100);
            RelativeLayout.LayoutParams foregroundParams = (RelativeLayout.LayoutParams)ratingBarImageView.getLayoutParams();
            float density = this.getResources().getDisplayMetrics().density;
            ratingBarImageView.setLayoutParams(foregroundParams);
        }
    }
}
