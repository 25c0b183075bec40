/*
 * Shows a dialog offering to revive crops for a given amount. The revive button calls
 * MarketActivityBase.fertilizeAll and then closes the dialog, while the wither button only closes
 * it. Both paths end in the overridden dismiss, which in the FASHION_STORY build also asks the
 * game activity to show its order slots.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.activity.GameActivity;
import com.belratix.base.RootAppBase;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.activity.MarketActivityBase;

import java.lang.reflect.Method;

public class ReviveCropsDialogView extends DialogView {

	TextView amountLabel;

    public ReviveCropsDialogView(Context context, int amount) {
    	super(context);
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        // Layout and view ids are resolved by name through ResourceHelper, so the named layout
        // must contain amount_label, revive_button and wither_button, or the lookups below fail.
        li.inflate(ResourceHelper.getLayout("revive_crops_dialog_view"), this, true);

        amountLabel = (TextView)this.findViewById(ResourceHelper.getId("amount_label"));

        this.findViewById(ResourceHelper.getId("revive_button")).setOnClickListener(new OnClickListener() {
            public void onClick(View button) {
            	reviveButtonPressed();
            }
        });

        this.findViewById(ResourceHelper.getId("wither_button")).setOnClickListener(new OnClickListener() {
            public void onClick(View button) {
            	dismiss();
            }
        });

        this.init(amount);
    }

    /**
     * Can be called again after construction to refresh the label; StringUtil formats the number
     * for display.
     */
    public void init(int amount)
    {
        amountLabel.setText(StringUtil.stringWithAmount(amount));
    }
    
    void reviveButtonPressed()
    {
    	MarketActivityBase.fertilizeAll();
        dismiss();
    }	

    @Override
    public void dismiss() {
    	super.dismiss();

    	if (RootAppBase.FASHION_STORY()) {
    		GameActivity gvc = CallCenter.getGameActivity();
    		
    		try {
                // showOrderSlots(View) is looked up by reflection and invoked with a single null
                // argument. Any exception is caught and ignored, including a missing method, so
                // the base dismissal has already completed either way.
                Method showOrderSlotsMethod = GameActivity.class.getMethod("showOrderSlots", new Class[] { View.class });

                Object[] args = new Object[] { null };

    			showOrderSlotsMethod.invoke(gvc, args);
    		} catch (Exception e) {
    			
    		}
    	}
    }

}
