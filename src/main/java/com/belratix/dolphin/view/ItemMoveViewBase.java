/*
 * Shows a floating move toolbar with rotate, cancel and confirm buttons while a cell is being
 * moved. update sets the target cell and calls refresh, which sets button states and places the
 * toolbar above the cell. show attaches the view to the game activity's content view and hide
 * detaches it and clears the cell, with canSeeMe tracking which applies. Button presses pass the
 * cell to the game activity's move and rotate methods.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.base.ConfigManager;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ItemMoveViewBase extends FrameLayout {
    protected Button rotateButton;
    protected Button cancelButton;
    protected Button confirmButton;

    public Cell cell;
    protected double lastUpdated;
    private boolean canSeeMe;


    public ItemMoveViewBase (Context context) {
        super(context);
        // The layout and buttons are only created when the NEW_ITEM_MOVE_MODE config flag is true;
        // without it nothing is inflated and the three button fields stay null.
        if(ConfigManager.instance().boolValue("NEW_ITEM_MOVE_MODE"))
        {
            LayoutInflater inflater = S8LayoutInflater.getInflater(context);
            inflater.inflate(ResourceHelper.getLayout("item_move_view"), this, true);

            rotateButton = (Button) findViewById(R.id.rotate_button);
            rotateButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    rotateCell();
                }
            });

            cancelButton = (Button) findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    cancelAction();
                }
            });

            confirmButton = (Button) findViewById(ResourceHelper.getId("confirm_button"));
            confirmButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    confirmAction();
                }
            });

        } 
    }

    /**
     * Toolbar size in dp, scaled by density in updatePosition.
     */
    protected int getLayoutWidth() {
        return 189;
    }

    protected int getLayoutHeight() {
        return 60;
    }

    //Needed to keep a view locked to a particular cell 
    protected void updatePosition() {
        // Same anchor as the modify panel, but with no z offset.
        Vertex offset = Vertex.make(0,cell.getItem().getOffsetDetail(),0);
        float scale = this.getResources().getDisplayMetrics().density; 
        CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getPoint().add(offset).add(cell.getItem().getOffset()));
        // Centres the toolbar horizontally and puts its bottom on the anchor: at density 2 it
        // moves 189 px left and 120 px up.
        point.x -= (getLayoutWidth()*scale)/2;
        point.y-= getLayoutHeight()*scale;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        params.setMargins((int)(point.x),(int)(point.y),0,0);                    
        this.setLayoutParams(params);    
    }

    public void update(final Cell newCell) {
    	// A null argument keeps the current cell and just refreshes.
    	if(newCell != null)
    	{
	    		this.cell = newCell;
    	}
        refresh();
    }

    public void refresh() {
        if (cell != null) {
        	// Rotation is off for phantom cells and for cells that cannot rotate; disabled buttons
        	// use alpha 128.
        	if(cell.phantom || !cell.isRotatable())
        	{
        		rotateButton.setEnabled(false); 
                rotateButton.getBackground().setAlpha(128);
        	}else
        	{
        		rotateButton.setEnabled(true); 
                rotateButton.getBackground().setAlpha(255);
        	}
        	

        	// Confirm is enabled only while a cursor exists and reports its current point as
        	// valid.
        	if(Cursor.instance() != null && Cursor.instance().cursorValidAtCurrentPoint())
        	{
        		confirmButton.setEnabled(true); 
				confirmButton.getBackground().setAlpha(255);
        	}else
        	{
        		confirmButton.setEnabled(false); 
				confirmButton.getBackground().setAlpha(128);
        	}
            // Stored as fractional seconds, so timeSinceLastUpdate returns a double.
            lastUpdated = System.currentTimeMillis()/1000.0;
            updatePosition();
        } else {
            hide();
        }   
    }

    //retrieves the time for diff
    public double timeSinceLastUpdate() {
        return System.currentTimeMillis()/1000.0 - lastUpdated;
    }

    public boolean detailsShouldShow() {
        return true;
    }

    public void show() {
        if (!canSeeMe && detailsShouldShow() && this.cell != null) {
    		// The toolbar is added to the activity's content view on each show and raised above
    		// its siblings; canSeeMe prevents adding it twice.
    		CallCenter.getGameActivity().getContentView().addView(this);
    		CallCenter.getGameActivity().getContentView().bringChildToFront(this);
            canSeeMe = true;
        }
    }

    public boolean showing() {
        return canSeeMe;
    }

    public void hide() {
        cell = null;
        if (canSeeMe) {
            // Removed from the content view, so the next show adds it again.
            CallCenter.getGameActivity().getContentView().removeView(this);
            canSeeMe = false;
        }
    }

    public void cancelAction() {
    	CallCenter.getGameActivity().cancelMove();
    	hide();
    }

    public void confirmAction() {
    	// The cell is passed before hide, because hide sets it to null.
    	CallCenter.getGameActivity().confirmMove(cell);
    	hide();
    }

    public void rotateCell() {
    	if(cell.isRotatable())
    	{
    		CallCenter.getGameActivity().rotateCell(cell, false);
    	}
    }
}
