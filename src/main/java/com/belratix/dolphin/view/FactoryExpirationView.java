/*
 * Shows a dialog for a factory cell whose contract has expired and lets the player either recover
 * the contract by spending favor or clear it from the board. The constructor inflates the layout,
 * wires the recover, trash and close buttons, and fills the cost label from the cell. Both actions
 * go through BoardManager. On success they call the optional caller's refresh so the owner can
 * redraw, and on failure they show a message dialog instead.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;

public class FactoryExpirationView extends DialogView{
	public TextView fertilizeCostLabel;
	/**
	 * Optional listener set from outside; it is refreshed after a successful recover or clear and
	 * skipped when null.
	 */
	public Refreshable caller;
	public Cell factoryCell;
	
	public FactoryExpirationView (Context context, Cell factoryCell) {
		super(context);
		this.factoryCell = factoryCell;
		
		LayoutInflater li = S8LayoutInflater.getInflater(context);
		
		li.inflate(getLayout(), this, true);
		fertilizeCostLabel = (TextView)this.findViewById(R.id.fertilize_cost_label);
		
		findViewById(R.id.recover_dish_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recoverContract();
			}
		});
		
		findViewById(R.id.trash_dish_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearContract();
			}
		});
		
		findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// When the cost is zero or negative the label keeps whatever text the layout gives it.
		int fertilizeCost = factoryCell.getFertilizeCost();
		if (fertilizeCost > 0) {
			fertilizeCostLabel.setText(String.valueOf(fertilizeCost));
		}
	}

	/**
	 * The constructor calls this before any view lookup, so an overriding layout must still
	 * contain the recover, trash, close and cost label ids.
	 */
	protected int getLayout() {
		return R.layout.factory_expiration_view;
	}
	
	/**
	 * Re-reads the cost at click time instead of using the constructor's value. A cost of zero or
	 * less shows "Invalid contract" and leaves the dialog open. Too little favor shows the
	 * insufficient-favor dialog, also leaving this one open. Otherwise the fertilize is attempted.
	 */
	public void recoverContract() {
		int fertilizeCost = factoryCell.getFertilizeCost();
		if (fertilizeCost > 0) {
			// The comparison is inclusive: with a cost of 5 and 5 favor the recover proceeds.
			if (GameContext.instance().userInfo.favorAmount >= fertilizeCost) {
				if (!BoardManager.instance().fertilizeCell(factoryCell)) {
					StormHashMap dict = new StormHashMap();
					dict.put("headerImage", "header_failure.png");
					dict.put("description", "Cannot recover contract.");
					MessageDialogView.getView(getContext(), dict).show();
				} else {
					AppBase.instance().playSound("fertilize_all");
					
					if (AppBase.ZOO_STORY()) {
						MarketActivity.fertilizerSelected(fertilizeCost);
					}
		
					// Trigger update
					if (caller != null) {
						caller.refresh();
					}
				}
				// Dismisses whether or not fertilizeCell succeeded.
				dismiss();
			} else {
				DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientFP");
			}
		} else {
			StormHashMap dict = new StormHashMap();
			dict.put("headerImage", "header_failure.png");
			dict.put("description", "Invalid contract.");
			MessageDialogView.getView(getContext(), dict).show();
		}
	}

	/**
	 * Does nothing at all unless HAS_CONTRACTS is set. The dialog is dismissed before the clear is
	 * attempted, so a failure message appears on its own after this dialog has closed.
	 */
	public void clearContract() {
		if (AppBase.HAS_CONTRACTS()) {
			dismiss();

			if (!BoardManager.instance().clearContractCell(factoryCell)) {
				StormHashMap dict = new StormHashMap();
				dict.put("headerImage", "header_failure.png");
				dict.put("description", "Can't clear contract");
				MessageDialogView.getView(getContext(), dict).show();
			} else {
				if (AppBase.ZOO_STORY()) {
					// Under ZOO_STORY a successful clear switches the game activity to mode 7
					// instead of playing the cleaning sound.
					CallCenter.getGameActivity().setMode(7);
				} else {
					AppBase.instance().playSound("stove_clean");
				}
				// Trigger update
				if (caller != null) {
					caller.refresh();
				}
			}
		}
	}

}
