/*
 * Dialog that shows a description of unsupported hardware, with one button that only dismisses it.
 * getView is the intended entry point: it builds the view and fills in the description in one
 * call.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;

public class UnsupportedHardwareDialogView extends DialogView 
{
    protected Button  mainButton;
    
    public UnsupportedHardwareDialogView(Context context) {
        super(context);
        
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        inflater.inflate(R.layout.unsupported_hardware_dialog_view, this, true);
        
        this.mainButton = (Button) findViewById(R.id.main_button);
        this.mainButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });        
    }

    /**
     * Must run after the constructor has inflated the layout, because it looks up
     * description_label among the inflated children; getView calls the two in that order.
     */
    public void init(String description) {
        ((TextView)findViewById(R.id.description_label)).setText(description);
    }
    
    public static UnsupportedHardwareDialogView getView(Context context, String description) {        
        UnsupportedHardwareDialogView dialogView = new UnsupportedHardwareDialogView(context);
        
        dialogView.init(description);
        
        return dialogView;
    }
}
