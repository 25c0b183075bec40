/*
 * Shows a rating as a row of image views, each made visible or invisible from a float score; a
 * subclass supplies the layout through getLayout and fills imageViews, then setRating or
 * setRatingWithInt toggles them.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.base.util.S8LayoutInflater;

import java.util.ArrayList;

public class RatingView extends RelativeLayout {
    protected ArrayList<ImageView> imageViews;
    protected RelativeLayout.LayoutParams emptyImageFrameLayout;

    public RatingView(Context context) {
        super(context);
        init();
    }
    
    public RatingView(Context context, AttributeSet attribute) {
        super(context, attribute);
        init();
    }
    
    /**
     * Runs from both constructors, inflating the layout that getLayout returns directly into this
     * view.
     */
    protected void init() {
        LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
        inflater.inflate(getLayout(), this, true);
    }
    
    protected int getLayout() {
        return 0;
    }
    
    /**
     * Image i ends up visible when the rating exceeds i + 0.5; with 2.7, images 0 to 2 show and
     * image 3 stays hidden.
     */
    public void setRating(float newRating) {
        if (imageViews == null) {
            imageViews = new ArrayList<ImageView>();
        }
        if (emptyImageFrameLayout == null) {
            emptyImageFrameLayout = new RelativeLayout.LayoutParams(0, 0);
        }
        
        for (int i = 0; i < imageViews.size(); i += 1) {
            ImageView currentImageView = imageViews.get(i);            
            currentImageView.setVisibility(View.INVISIBLE);

            if (i+1 <= newRating) {
                currentImageView.setVisibility(View.VISIBLE);
            } else if (i +0.5 < newRating){
                currentImageView.setVisibility(View.VISIBLE);
            } else {
                currentImageView.setVisibility(View.INVISIBLE);
            }
        }       
    }
    
    /**
     * Takes hundredths: 250 becomes 2.5, which shows images 0 and 1 only, since image 2 needs more
     * than 2.5.
     */
    public void setRatingWithInt(int newRating) {
        setRating((float)newRating / 100.0f);
    }
}
