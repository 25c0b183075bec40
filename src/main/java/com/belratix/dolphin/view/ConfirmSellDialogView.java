/*
 * A yes/no dialog that asks the player to confirm selling the item in a given board cell, showing
 * that item's selling price. The constructor inflates the layout, fills in the prompt, wires both
 * buttons and finally stores the cell. Either button dismisses the dialog. Only yes passes the
 * stored cell to the game activity's sell handler.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;

public class ConfirmSellDialogView extends DialogView {
    TextView text;
    Cell cell;
    
    public ConfirmSellDialogView(Context context, Cell cell) {
        super(context);
        LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
        inflater.inflate(R.layout.confirm_sell_dialog_view, this, true);
        
        text  = (TextView) findViewById(R.id.TextView01);
        
        // The prompt is set only when the layout has this text view, so a layout without it still
        // shows the buttons.
        if (text != null) {
        	// The price comes from the constructor argument, because the cell field is not
        	// assigned until init runs below.
        	text.setText("Are you sure you want to sell this item for " + cell.getItem().sellingPrice + " coins?");
        }
        
        View yesButton = findViewById(R.id.yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View button) {
        		ConfirmSellDialogView.this.confirmYesButtonTapped();
        	}
        });
        
        View noButton = findViewById(R.id.no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View button) {
        		ConfirmSellDialogView.this.confirmNoButtonTapped();
        	}
        });
        
        // This must run before any button can be tapped, since the yes handler reads the field it
        // sets.
        this.init(cell);
    }
    
    public void init(Cell cell) {
    	this.cell = cell;
    }
    
    /**
     * The dialog is dismissed first, then the sale is handed to the game activity with the cell
     * that init stored.
     */
    void confirmYesButtonTapped() {
    	this.dismiss();
        CallCenter.getGameActivity().confirmedSellCell(cell);
    }
    
    void confirmNoButtonTapped() {
    	this.dismiss();
    }
}
