/*
 * Shows a dialog of actions for one factory cell: finish it, finish every eligible cell at once,
 * or cancel or clear it. The constructor inflates the layout, wires the buttons to
 * completeContract, completeAllContracts, cancelContract and dismiss, and fills the cost and text
 * labels depending on whether the cell is dead. The list of cells to fertilize is computed once,
 * in the constructor, and the finish-all action reuses it. The public caller field is set from
 * outside after construction, and several actions refresh it when they succeed.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

public class FactoryActionsView extends DialogView
{
    
    public TextView         fertilizeAllCostLabel;
    public TextView         fertilizeAllTextLabel;
    public TextView         fertilizeCostLabel;
    public TextView         fertilizeTextLabel;
    /**
     * Optional row for the finish-all action; it is hidden unless the constructor finds enough
     * eligible cells.
     */
    public RelativeLayout   fertilizeAllView;
    /**
     * Cells eligible for finish-all, taken from BoardManager when the dialog is built;
     * completeAllContracts looks each one up again on the board before using it.
     */
    public List<Cell>       arrayCellsToFertilize;
    public Button           fertilizeAllButton;
    /**
     * Owner of the dialog; the actions cast it to Refreshable to redraw it, and cancelContract's
     * catalog branch casts it to ItemSelectedProtocol.
     */
    public Object           caller;
    public Cell             factoryCell;
    public TextView         fertilizeCancelTextLabel;
    
    
    public FactoryActionsView(Context context, Cell cell)
    {
        super(context);
        factoryCell = cell;
        
        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        // Attaching the inflated layout to this view lets the findViewById calls below search it.
        // Views found by ResourceHelper name may be missing from a given layout, which is why they
        // are null-checked, while views found by R.id are used directly.
        inflater.inflate(getLayout(), this, true);

        fertilizeAllView = (RelativeLayout) findViewById(ResourceHelper.getId("fertilize_all_view"));
        fertilizeAllCostLabel = (TextView) findViewById(ResourceHelper.getId("fertilize_all_cost_label"));
        fertilizeAllTextLabel = (TextView) findViewById(ResourceHelper.getId("fertilize_all_text_label"));
        fertilizeCostLabel = (TextView) findViewById(R.id.fertilize_cost_label);
        fertilizeTextLabel = (TextView) findViewById(ResourceHelper.getId("fertilize_text_label"));
        fertilizeCancelTextLabel = (TextView) findViewById(ResourceHelper.getId("fertilize_cancel_text_label"));
        fertilizeAllButton = (Button) findViewById(ResourceHelper.getId("finish_all_dishes_button"));
        
        // The finish-all button is optional in the layout, so its listener is wired only when the
        // button exists.
        if(fertilizeAllButton != null) {
            fertilizeAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {          
                    completeAllContracts();
                }
            });
        }
        
        View finishDishButton = findViewById(R.id.finish_dish_button);
        finishDishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {          
                completeContract();
            }
        });      
        
        View cancelButton = findViewById(R.id.cancel_dish_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {          
                cancelContract();
            }
        });     
        
        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {          
                FactoryActionsView.this.dismiss();
            }
        });        
        
        int fertilizeCost = cell.getFertilizeCost();
        // A cost of zero or less leaves the label with the text from the layout.
        if (fertilizeCost > 0) {
            fertilizeCostLabel.setText(String.valueOf(fertilizeCost));
        }
        
        // Passing the cell's dead flag lets the board choose which kind of cells to collect,
        // either dead ones to recover or live ones to finish.
        arrayCellsToFertilize = BoardManager.instance().cellsToFertilize(cell.isDead(), cell);
        
        if (fertilizeAllView != null)
        {
            // The finish-all row needs at least two cells and board support. For example, three
            // cells costing 5, 5 and 10 show the row with a total of 20.
            if (arrayCellsToFertilize.size() >= 2 && BoardManager.instance().isFertilizeAllSupported())
            {
                fertilizeAllView.setVisibility(View.VISIBLE);
                
                int fertilizeAllCost = 0;
                for (Cell tempCell : arrayCellsToFertilize)
                {
                    fertilizeAllCost += tempCell.getFertilizeCost();
                }
                
                // A total of zero leaves the label with its layout text.
                if (fertilizeAllCost > 0 && fertilizeAllCostLabel != null)
                {
                    fertilizeAllCostLabel.setText(String.valueOf(fertilizeAllCost));
                }
            }
            else
            {
                fertilizeAllView.setVisibility(View.GONE);
            }
        }
        
        
        Resources resources = AppBase.instance().getBaseContext().getResources();
        // A dead cell gets "recover" and "clear" wording, and a live cell gets "finish" and
        // "cancel" wording. In both cases the finish-all text is a format string filled with the
        // number of eligible cells.
        if (cell.isDead())
        {
            if (fertilizeAllTextLabel != null)
            {
                int stringId = ResourceHelper.getString("fertilize_recover_all_contract");
                // ResourceHelper returns 0 when no string has that name, and the label then keeps
                // its layout text.
                if (stringId != 0)
                {
                    String myFormat = resources.getString(stringId); 
                    fertilizeAllTextLabel.setText(String.format(myFormat, arrayCellsToFertilize.size())); 
                }
            }
            if (fertilizeTextLabel != null)
            {
                int stringId = ResourceHelper.getString("fertilize_recover_this_contract");
                if (stringId != 0)
                {
                    fertilizeTextLabel.setText(resources.getString(stringId));
                }
            }
            
            if (fertilizeCancelTextLabel != null)
            {
                int stringId = ResourceHelper.getString("fertilize_clear_this_contract");
                if (stringId != 0)
                {
                    fertilizeCancelTextLabel.setText(resources.getString(stringId));
                }
            }
        }
        else
        {
            if (fertilizeAllTextLabel != null)
            {
                int stringId = ResourceHelper.getString("fertilize_finish_all_contract");
                if (stringId != 0)
                {
                    String myFormat = resources.getString(stringId);
                    fertilizeAllTextLabel.setText(String.format(myFormat, arrayCellsToFertilize.size()));
                }
            }
            
            if (fertilizeTextLabel != null)
            {
                int stringId = ResourceHelper.getString("fertilize_finish_this_contract");
                if (stringId != 0)
                {
                    fertilizeTextLabel.setText(resources.getString(stringId));
                }
            }
            
            if (fertilizeCancelTextLabel != null)
            {
                int stringId = ResourceHelper.getString("fertilize_cancel_this_contract");
                if (stringId != 0)
                {
                    fertilizeCancelTextLabel.setText(resources.getString(stringId));
                }
            }
        }
    }
    
    /**
     * Subclasses can override this to supply a different layout, as long as it holds the ids the
     * constructor looks up.
     */
    protected int getLayout()
    {
        return R.layout.factory_actions_view;
    }
    
    /**
     * Finishing a paid cell needs the purchase check to pass first. If the user can't afford it,
     * the dialog stays open.
     */
    protected void completeContract() 
    {
        int fertilizeCost = factoryCell.getFertilizeCost();
        if (fertilizeCost > 0)
        {
            // finishing costs favor points; the secondary item takes precedence when set
            int itemIdForCellNeedCoins = factoryCell.secondaryItemId != 0 ? factoryCell.secondaryItemId : factoryCell.itemId;
            if (PurchaseManager.instance().checkIfUserCanAfford(PurchaseManager.PurchaseType.COMPLETE_CONTRACT, fertilizeCost, PurchaseManager.CurrencyType.FAVORPOINTS, itemIdForCellNeedCoins))
            {                
                // The sound and the refresh happen only when the board reports that the cell was
                // fertilized. The dialog is dismissed either way once the purchase check has
                // passed.
                if (BoardManager.instance().fertilizeCell(factoryCell))
                {
                    SoundEffect.play("fertilize_all");
                    
                    if (caller != null && caller instanceof Refreshable)
                    {
                        Refreshable window = (Refreshable)caller;
                        window.refresh();
                    }
                }
                if (AppBase.FASHION_STORY() && caller != null) {
                    ((Refreshable)caller).refresh();
                }
                dismiss();
            }
        }
        else   // free no dialog
        {
            // A cell with no cost closes the dialog without touching the board.
            dismiss();
        }
    }
    
    protected void completeAllContracts() 
    {
        // Each cell is looked up again by point and item id, so fertilizeAll works on the board's
        // current cell objects rather than the ones captured when the dialog was built.
        List<Cell> refreshedCellsToFertilize = new ArrayList<Cell>();
        for (Cell cell : arrayCellsToFertilize)
        {
            refreshedCellsToFertilize.add(GameContext.instance().board.getExactCell(cell.getPoint(), cell.itemId));
        }
        // A result of 2 shows the insufficient-favor-points dialog and keeps this one open. A
        // result of 1 plays the sound and refreshes. Any other value just closes the dialog.
        int result = BoardManager.instance().fertilizeAll(refreshedCellsToFertilize);
        if (result == 2)
        {
            DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
        }
        else
        {
            if (result == 1)
            {
                SoundEffect.play("fertilize_all");

                if (AppBase.FASHION_STORY() && caller != null) {
                    ((Refreshable)caller).refresh();
                }
            }
            dismiss();
        }
    }
    
    public void cancelContract()
    {
        // Bakery Story clears a dead cell in place. Other apps, except Fashion Story, open the
        // production screen, and Fashion Story opens the catalog.
        if (AppBase.BAKERY_STORY() && factoryCell.isDead()) 
        {
            // The dialog is dismissed before the clear is attempted, so a failure message appears
            // on its own dialog.
            dismiss();
            if (!BoardManager.instance().clearContractCell(factoryCell))
            {
                StormHashMap dict = new StormHashMap();
                dict.put("headerImage", "header_failure.png");
                dict.put("description", "Can't clear contract");
                MessageDialogView v = MessageDialogView.getView(getContext(), dict);
                v.show();
            }
            else
            {
                AppBase.instance().playSound("stove_clean");
                if (caller != null)
                {
                    ((Refreshable)caller).refresh();
                }
            }
        }
        else if ( !AppBase.FASHION_STORY())
        {
            // Values stored in CallCenter before the activity starts are how ProductionActivity
            // receives the cell and the page to return to when it closes.
            CallCenter.set("ProductionActivity", "factoryCell", factoryCell);
            dismiss();
            CallCenter.set("ProductionActivity", "onClosePageName", "GameActivity");   
            Intent intent = CallCenter.getActivityIntent(CallCenter.getGameActivity(),"ProductionActivity");
            CallCenter.getGameActivity().startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);   
        }
        else
        {
            dismiss();
            // The caller becomes the catalog's item-selection delegate, and both closing and going
            // back from the catalog lead to OrderSlotActivity.
            CallCenter.set("CatalogActivity", "itemSelectedDelegate", (ItemSelectedProtocol)caller);
            CallCenter.set("CatalogActivity", "onClosePageName", "OrderSlotActivity");
            CallCenter.set("CatalogActivity", "onBackPageName", "OrderSlotActivity");
            AppBase.jumpToPage("CatalogViewController", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
        }
    }
    
}
