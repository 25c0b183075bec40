/*
 * A dialog showing what came out of an opened crate, filled from a result map. It shows the
 * description, the item name and thumbnail, and a rarity badge. A static factory builds the view
 * and then calls init, which reads the map keys and remembers the crate id. The buy button
 * dismisses and buys that same crate again through MarketActivity. The close button only
 * dismisses. Subclasses can supply another layout; the opened-crate image and title label are
 * filled only when set elsewhere, since this constructor leaves them null.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class CrateResultView extends DialogView {
    protected S8ImageView openedCrateImageView;
    protected TextView titleLabel;
    
    protected ImageView crateImageView;
    protected TextView descriptionLabel;
    protected S8ImageView itemImageView;
    protected TextView nameLabel;
    
    /**
     * Stays 0 until init reads the crate id from the result map.
     */
    protected int crateId;
    
    public CrateResultView(Context context) {
        super(context);
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        // The layout comes from getLayout, so subclasses may substitute one that keeps the ids
        // looked up below.
        inflater.inflate(this.getLayout(), this, true);
        
        crateImageView = (ImageView)findViewById(R.id.crate_image_view);
        descriptionLabel = (TextView)findViewById(R.id.description_label);
        itemImageView = (S8ImageView)findViewById(R.id.item_image_view);
        nameLabel = (TextView)findViewById(R.id.name_label);
        
        View v = findViewById(R.id.buy_button);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                acceptAgainPressed();
            }
        });
        
        ImageView closeButton = (ImageView)findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }
    
    protected int getLayout() {
        return R.layout.crate_result_view;
    }
    
    /**
     * Repurchases the crate recorded by init, after closing this dialog.
     */
    protected void acceptAgainPressed() {
        this.dismiss();
        MarketActivity.buyCrate(crateId);
    }
    
    /**
     * Construction and init must happen in this order, because init writes to views found in the
     * constructor.
     */
    public static CrateResultView getView(Context context, StormHashMap dict) {
        CrateResultView crv = new CrateResultView(context);
        crv.init(dict);
        return crv;
    }
    
    @Override
    public void init(StormHashMap result) {
        // These two views are optional and are skipped when null.
        if (openedCrateImageView != null) {
            openedCrateImageView.setImageUrl(ImageUtilExtensions.itemImageUrlWithFileName(result.getString("crateImageUrl")));
        }
        if (titleLabel != null) {
            titleLabel.setText(result.getString("titleText"));
        }        
        descriptionLabel.setText(result.getString("descriptionText"));
        // The item is looked up by the id in the map, and its name and image path drive the label
        // and thumbnail below.
        Item item = Item.loadById(result.getInt("itemId"));
        nameLabel.setText(item.name);
        //Messy formula for scaling text to fit the label.
        float density = this.getResources().getDisplayMetrics().density;
        Paint paint = new Paint();            
        // The label is assumed to be 100 dp wide. On a density of 2 that is 200 px.
        float nameLabelWidth = 100 * density;
        int i = 14;
        // Sizes are tried from 14 down. The first whose measured width times density fits is kept.
        // For example, a name measuring 120 at size 14 gives 240 at density 2, which is over 200,
        // so smaller sizes are tried. Size 6 is always accepted, so sizes below 6 are never
        // reached.
        for (i = 14; i >= 4; i--) {
        	paint.setTextSize(i);
        	float textWidth = paint.measureText(item.name) * density;
            
        	if (textWidth <= nameLabelWidth || i <= 6) {
        		nameLabel.setTextSize(i);
        		break;
        	}
        }
        itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));   
        // The crate id is kept for a later buy-again tap.
        crateId = result.getInt("crateId");
        int rarity = result.getInt("rarity");
        // Rarities 2, 3 and 4 get their own badge. Any other value, including a missing rarity
        // read as a default, gets the rarity-1 badge.
        switch(rarity) {
            case 2:
            	S8Bitmap.setImageResource(crateImageView, R.drawable.crate_rarity_badge_2);
                break;
            case 3:
            	S8Bitmap.setImageResource(crateImageView, R.drawable.crate_rarity_badge_3);
                break;
            case 4:
            	S8Bitmap.setImageResource(crateImageView, R.drawable.crate_rarity_badge_4);
                break;
            default:
            	S8Bitmap.setImageResource(crateImageView, R.drawable.crate_rarity_badge_1);
                break;
        }    
    }
}
