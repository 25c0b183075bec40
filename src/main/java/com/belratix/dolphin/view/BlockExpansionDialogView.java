/*
 * A dialog for buying a block expansion, found by its id in GameContext's expansions map. The
 * static factory builds it, and initWithBlockExpansion inflates the layout, fills in the price
 * labels and wires the two buttons. On buy, the dialog checks neighbors, then cash, then asks
 * BoardManager to add the expansion. On success it dismisses itself and, for an expansion with
 * maturity, opens a fertilize dialog.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.Expansion;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;

public class BlockExpansionDialogView extends DialogView {

    protected Button        buyButton;
    protected ImageButton   closeButton;
    protected TextView      description;
    protected TextView      coinsLabel1;
    protected TextView      coinsLabel2;
    protected TextView      gemsLabel;

    protected int           expansionId;
    protected Context       context;

    /**
     * Private, so instances come from getViewWithBlockExpansion.
     */
    private BlockExpansionDialogView(Context con, int expansionId_) {
        super(con);
        context = con;
        initWithBlockExpansion(expansionId_);
    }
    
    protected void initWithBlockExpansion(int expansionId_) {
        expansionId = expansionId_;
        // The map is keyed by the id as a string. The id must be present, since the expansion's
        // cost fields are read below without a null check.
        Expansion expansion = (Expansion) GameContext.instance().expansions.get(String.valueOf(expansionId));
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());

        li.inflate(ResourceHelper.getLayout("block_expansion_dialog_view"), this, true);

        description = (TextView) findViewById(ResourceHelper.getId("description"));
        buyButton = (Button) findViewById(ResourceHelper.getId("buy_button"));
        closeButton = (ImageButton) findViewById(ResourceHelper.getId("close_button"));
        coinsLabel1 = (TextView) findViewById(ResourceHelper.getId("coins_label_1"));
        coinsLabel2 = (TextView) findViewById(ResourceHelper.getId("coins_label_2"));
        gemsLabel   = (TextView) findViewById(ResourceHelper.getId("gems_label"));

        // Only description is null-checked; the buttons and the other labels must exist in the
        // layout.
        if (description != null) {
            description.setText("Block Expansion");
        }

        int cashCost = expansion.cost;
        int fpCost = expansion.favorCost;

        String expansionMsg = AppBase.instance().getBaseContext().getResources().getString(ResourceHelper.getString("s_expansion_msg"));
        coinsLabel1.setText(expansionMsg);
        // Layouts without coins_label_2 get the amount and the currency joined in one label.
        // Otherwise the amount, formatted by stringWithAmount, goes into the second label.
        if (coinsLabel2 == null) {
            coinsLabel1.setText(expansionMsg + " " + cashCost + " " + AppBase.instance().getBaseContext().getResources().getString(ResourceHelper.getString("s_cash")));
        } else {
            coinsLabel1.setText(expansionMsg);
            coinsLabel2.setText(StringUtil.stringWithAmount(cashCost));
        }
        // The favor cost is shown here, but buyExpansion does not check it.
        gemsLabel.setText(expansionMsg + " " + fpCost + " " + AppBase.instance().getBaseContext().getResources().getString(R.string.favor_points));

        buyButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                buyExpansion(v);
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    
    

    public static BlockExpansionDialogView getViewWithBlockExpansion(Context con, int expansionId_) {
        BlockExpansionDialogView k = new BlockExpansionDialogView(con, expansionId_);
        return k;
    }

    private void buyExpansion(View v) {
        Expansion expansion = (Expansion) GameContext.instance().expansions.get(String.valueOf(expansionId));
        UserInfo userInfo = GameContext.instance().userInfo;
        // Checks run in order, so a user short of both neighbors and cash sees only the neighbors
        // dialog.
        if (userInfo.groupSize < expansion.groupSize) {
            DialogManager.instance().showDialog(context, "dialogInsufficientNeighbors");
        } else if (userInfo.cash < expansion.cost) {
            DialogManager.instance().showDialog(context, "dialogInsufficientCash");
        } else if (BoardManager.instance().addExpansion(expansionId, false) != null) {
            dismiss();
            // This dialog is dismissed before the fertilize dialog opens, which happens only when
            // maturity is above 0.
            if (expansion.maturity > 0 ) {
                FertilizeBlockExpansionDialogView k = FertilizeBlockExpansionDialogView.getViewWithId(context, this.expansionId, false);
                k.show();
            }
        }
    }
}
