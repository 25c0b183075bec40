/*
 * A compound row view for one part of a constructable item, built by inflating a layout into this
 * LinearLayout. It holds a part image, name and quantity labels, ask-friends and buy-one buttons,
 * and a completion mark. Both constructors share one init step. Fields are public so the code that
 * owns the row can fill them and attach listeners.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;

public class ConstructableItemView extends LinearLayout {
    public TextView partLabel;
    public S8ImageView partImageView;
    public TextView quantityLabel;
    public Button askFriendsButton;
    public Button buyOneButton;
    public ImageView completedImageView;
    
    public ConstructableItemView(Context context) {
        super(context);
        init();
    }
    
    public ConstructableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        // In the layout editor's preview mode only a static background image is added, so the
        // widget fields stay null there.
        if (isInEditMode()) {
            ImageView view = new ImageView(getContext());
            S8Bitmap.setImageResource(view, R.drawable.constructable_backgr);
            addView(view);
        }
        else {        
            // The layout is attached to this view as its parent, so its children become this row's
            // children.
            LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
            inflater.inflate(R.layout.constructable_item_view, this, true);
            
            // Each lookup returns null if the inflated layout lacks that id, and callers using
            // that field would then fail.
            this.partImageView = (S8ImageView)this.findViewById(R.id.part_image_view);
            
            this.partLabel = (TextView)this.findViewById(R.id.part_label);
            this.quantityLabel = (TextView)this.findViewById(R.id.quantity_label);
            this.askFriendsButton = (Button)this.findViewById(R.id.ask_friends_button);
            this.buyOneButton = (Button)this.findViewById(R.id.buy_one_button);
            this.completedImageView = (ImageView)this.findViewById(R.id.completed_image_view);
        }
    }
}
