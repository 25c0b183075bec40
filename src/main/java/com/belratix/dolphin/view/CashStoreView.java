/*
 * Dialog listing up to three cash-store items from the global item table. refresh, called from the
 * constructor, filters and sorts the items, fills the three fixed item views, and hides any slots
 * left over.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

import java.util.ArrayList;
import java.util.List;

public class CashStoreView extends DialogView {
    protected CashStoreItemView[] itemViews;

    public CashStoreView(Context context) {
        super(context);

        S8LayoutInflater.getInflater(context).inflate(R.layout.cash_store_view, this, true);

        // The three slots are bound to the layout's item views, and refresh fills at most this
        // many.
        itemViews = new CashStoreItemView[3];
        itemViews[0] = (CashStoreItemView) this.findViewById(R.id.item_view1);
        itemViews[1] = (CashStoreItemView) this.findViewById(R.id.item_view2);
        itemViews[2] = (CashStoreItemView) this.findViewById(R.id.item_view3);

        ImageButton closeButton = (ImageButton)this.findViewById(R.id.close_button);
        if(closeButton != null)
            closeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

        this.refresh();
    }

    public void dismiss(){
        super.dismiss();
    }

    public void refresh() {
        List<Object> items = new ArrayList<Object>();

        for (Item item : GameContext.instance().items.values()) {
            // Only items with category 99 and reward type 2 are listed.
            if ((item.category == 99) && (item.rewardType == 2)) {
                items.add(item);
            }
        }

        // The first items in display order fill the slots. Five matches show the first three, and
        // two matches leave the third slot hidden.
        Item.sortByDisplayOrder( items );

        int i=0;

        for (; (i < this.itemViews.length) && (i < items.size()); i++) {
            this.itemViews[i].setVisibility(View.VISIBLE);
            this.itemViews[i].setItem((Item)items.get(i));
        }

        // Continues from where the fill loop stopped, hiding unused slots. INVISIBLE keeps their
        // space in the layout.
        for (; i < this.itemViews.length; i++) {
            this.itemViews[i].setVisibility(View.INVISIBLE);
        }
    }

    public void playTapSound() {
        AppBase.instance().playTapSound();
    }
}
