/*
 * Shows one cash-store item as a row with a points label, a price label and a buy button. init
 * inflates the layout and wires the button for both constructors. setItem stores the item and
 * refresh fills the labels, so setItem must run before refresh or a button tap. A tap checks the
 * user's favor balance, then either shows an insufficient-funds dialog or buys the item and
 * refreshes the market tab.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;

public class CashStoreItemView extends RelativeLayout {
    protected Item item;
    protected TextView pointsLabel;
    protected TextView priceLabel;

    public CashStoreItemView(Context context) {
        super(context);

        this.init();
    }

    public CashStoreItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init();
    }

    /**
     * Shared by both constructors, so views built in code and views inflated from XML get the same
     * children and listener.
     */
    protected void init() {
        S8LayoutInflater.getInflater(getContext()).inflate(R.layout.cash_store_item_view, this, true);

        this.pointsLabel = (TextView)this.findViewById(R.id.points_label);
        this.priceLabel = (TextView)this.findViewById(R.id.price_label);
        this.findViewById(R.id.buy_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                buttonClicked();
            }
        });
    }

    public void setItem(Item i) {
        this.item = i;
        this.refresh();
    }

    public void refresh() {
        // With a redemption schedule loaded, the label shows favor cost times the per-level basis:
        // cost 5 at basis 100 gives 500, formatted by stringWithAmount plus the localized cash
        // suffix. Without a schedule it shows the item's name.
        if(GameContext.instance().cashRedemptionSchedule != null) {
            String numberOfCoins = StringUtil.stringWithAmount(this.item.favorCost * GameContext.instance().userInfo.cashRedemptionBasisAtCurrentLevel());
            numberOfCoins = numberOfCoins + " " + getResources().getString(ResourceHelper.getString("s_cash"));
            this.pointsLabel.setText(numberOfCoins);
        } else {
            this.pointsLabel.setText(this.item.name);
        }

        // The price label always shows the raw favor cost.
        this.priceLabel.setText(String.valueOf(this.item.favorCost));
    }

    public void playTapSound() {
        AppBase.instance().playTapSound();
    }

    protected void buttonClicked() {
        this.playTapSound();

        // A cost equal to the balance is allowed, and only a strictly larger cost shows the
        // insufficient dialog.
        if(this.item.favorCost > GameContext.instance().userInfo.favorAmount) {
            DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
        } else {
            MarketActivity.buyItem(this.item.id);

            // In tab mode the market is refreshed after the purchase.
            if(CallCenter.getGameActivity().isMarketTabMode()) {
                CallCenter.getGameActivity().refreshMarketTabMode();
            }
        }
    }
}
