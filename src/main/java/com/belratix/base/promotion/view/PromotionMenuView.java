/*
 * Hosts a list of promotion menu entries and a close button, and is owned by a
 * PromotionButtonView. reloadData, which refresh also runs, reads the menu ad list from the game
 * context and hands it to the list adapter. The view also acts as the delegate for each entry, so
 * an entry's action button closes the menu through the same path as the close button.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;

import java.util.List;

public class PromotionMenuView extends FrameLayout implements Refreshable, PromotionMenuItemView.PromotionMenuItemViewActionDelegate {

    public Button closeButton;
    protected ListView promotionListTable;
    protected PromotionButtonView owner;

    public PromotionMenuView(Context context, PromotionButtonView owner) {
        super(context);
        this.owner = owner;
        init();
    }

    protected void init() {
        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());

        inflater.inflate(R.layout.promotion_menu_view, this, true);
        promotionListTable = (ListView) findViewById(R.id.promotion_list_table);
        // The adapter gets this view as well as the context, and getAdapter casts back to this
        // type, so the adapter must stay a PromotionMenuViewAdapter.
        promotionListTable.setAdapter(new PromotionMenuViewAdapter(getContext(), this));

        closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                closeButtonPressed();
            }
        });
    }

    PromotionMenuViewAdapter getAdapter() {
        return (PromotionMenuViewAdapter) promotionListTable.getAdapter();
    }

    public void reloadData() {
        // The lookup path is ads, then "menu", then "ads". If either map level is missing, null is
        // passed to setupData instead of the update being skipped.
        RootGameContext ctx = (RootGameContext) ConfigManager.instance().getValue("GameContext");
        StormHashMap ads = ctx.ads;
        List<PromotionAdMenuItem> new_ad_list = null;
        if (ads != null) {
            ads = ads.getDictionary("menu");
            if (ads != null) {
                new_ad_list = (List<PromotionAdMenuItem>) ads.get("ads");
            }
        }
        getAdapter().setupData(new_ad_list);
        getAdapter().notifyDataSetChanged();
    }

    public void refresh() {
        reloadData();
    }

    @Override
    public void actionButtonPressed(View sender) {
        // Tapping any entry closes the menu after that entry has run its own touch action.
        closeButtonPressed();
    }

    public synchronized void closeButtonPressed() {
        // The close button's enabled flag acts as a one-shot guard: the first call disables it and
        // hides the menu, and later calls from either button or an entry do nothing.
        if (closeButton.isEnabled()) {
            closeButton.setEnabled(false);
            owner.showPromotionMenu(false, true);
            // TODO: maybe unbindDrawables should be moved into showPromotionMenu() of PromotionButtonView
            S8ActivityBase.unbindDrawables(this);
            System.gc();
        }
    }
}
