/*
 * Draws a floating panel over one game cell, with rotate and store buttons plus name, percent and
 * visitor-name labels. Callers pass a cell to update, which stores it and calls refresh; refresh
 * sets each button's enabled state and transparency, picks which labels to show, stamps the
 * refresh time and moves the panel over the cell. show and hide track visibility in canSeeMe, and
 * hide also clears the cell, so a later refresh keeps the panel hidden until a new cell arrives.
 * Rotate and store requests go to the game activity found through CallCenter.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ItemModifyViewBase extends FrameLayout {
    protected static int WIDTH = 146;    
    protected static int HEIGHT = 45;

    /**
     * Null means no target; refresh hides the panel in that case.
     */
    protected Cell cell;                    //set if this represents a cell
    protected boolean onlyDetails;          //true to show the visitor name instead of the item labels

    protected TextView nameLabel;
    protected TextView percentLabel;    // shows % completion
    protected TextView visitorNameLabel;
    protected ImageView rotateButton;
    protected ImageView storeButton;

    /**
     * Whole seconds since the epoch, taken in refresh and read by timeSinceLastUpdate.
     */
    protected int lastUpdated; // last time this view refreshed, in seconds

    /**
     * Mirrors whether show made the panel visible, so repeated show or hide calls do nothing.
     */
    protected boolean canSeeMe;

    public ItemModifyViewBase (Context context) 
    {
        super(context);

        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        inflater.inflate(R.layout.item_modify_view, this, true);

        // Both buttons are looked up with null checks, so a layout without them still inflates;
        // refresh uses them without those checks.
        rotateButton = (ImageView) findViewById(R.id.rotate_button);
        if (rotateButton != null)
        {
            rotateButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    rotateCell();
                }
            });
        }
        storeButton = (ImageView) findViewById(R.id.storage_button);
        if (storeButton != null)
        {
            storeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    storeCell();
                }
            });
        }
    }

    /**
     * Returns the game activity's own panel rather than creating one.
     */
    public static ItemModifyView instance() {
        return CallCenter.getGameActivity().getItemModifyView();
    }

    /* Rotate actions */
    public boolean canRotateCell() {
        if (cell.isRotatable()) {
            return true;
        }
        return false;
    }

    /**
     * The null check runs first because canRotateCell reads the cell directly.
     */
    public void rotateCell() {
        if (cell != null && canRotateCell()) {
            CallCenter.getGameActivity().rotateCell(cell);
        }
    }

    /* Store actions */
    public boolean canStoreCell() {
        /* check if this item can be stored */        
        Item item = cell.getItem();
        // An item can be stored only if it is storable and its cell is not in preparation, under
        // construction or being built; a cell with no item is never storable.
        if (item != null && item.isStorable() && !cell.isInPreparation() && !cell.isUnderConstruction() && !cell.isBeingBuilt()) 
            return true;    
        return false;
    }

    public void storeCell() {
        if (cell != null && canStoreCell()) {
            CallCenter.getGameActivity().storeCell(cell);
        }
    }

    /**
     * Panel size in dp; updatePosition multiplies it by screen density to get pixels.
     */
    protected int getLayoutWidth() {
        return 146;
    }


    protected int getLayoutHeight() {
        return 45;
    }

    //Needed to keep a view locked to a particular cell 
    protected void updatePosition() {
        float scale = this.getResources().getDisplayMetrics().density; 
        float zOffset = 0;
        if (AppBase.PETSHOP_STORY()) {
            // Pushes the anchor along z in proportion to the current zoom, so the offset changes
            // as the scene zooms.
            zOffset = -1.5f * DriveEngine.currentScene.zoomFactor();
        }
        // The anchor is the cell's point, raised on y by the item's detail offset and then moved
        // by the item's own offset before projecting to the screen.
        Vertex offset = Vertex.make(0,cell.getItem().getOffsetDetail(),zOffset);
        CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getPoint().add(offset).add(cell.getItem().getOffset()));
        // Centres the panel horizontally and puts its bottom edge on the anchor: at density 2 the
        // point moves left 146 px (146 × 2 / 2) and up 90 px (45 × 2).
        point.x -= (getLayoutWidth()*scale)/2;
        point.y-= getLayoutHeight()*scale;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Placement is done through RelativeLayout margins, so the parent must lay children out as
        // a RelativeLayout.
        params.setMargins((int)(point.x),(int)(point.y), 0,0);                    
        this.setLayoutParams(params);    
    }

    //Calls for updating the labels, only available for cells with an item
    public void update(Cell newCell) {
        // Defaults to showing the item labels rather than the visitor name.
        update(newCell, false);
    }

    public void update(Cell newCell, boolean onlyDetails) {
        this.cell = newCell;
        this.onlyDetails = onlyDetails;
        refresh();
    }

    // return true if there is no cell or the cell is not in phantom mode
    protected boolean detailsShouldShow() {
        return cell == null || !cell.phantom;
    }

    public void refresh() {
        if (this.cell != null) {
            // update rotate button state
            if (canRotateCell()) { 
                // Enabled buttons are fully opaque (255) and disabled ones half transparent (127);
                // an ImageButton fades its background, any other ImageView fades itself.
                rotateButton.setEnabled(true); 
                if (rotateButton instanceof ImageButton){
                    rotateButton.getBackground().setAlpha(255);
                }else{
                    rotateButton.setAlpha(255);
                }
            } else { 
                rotateButton.setEnabled(false); 
                if (rotateButton instanceof ImageButton){
                    rotateButton.getBackground().setAlpha(127);
                }else{
                    rotateButton.setAlpha(127);
                }
            }

            // update store button state
            if (canStoreCell()) { 
                storeButton.setEnabled(true); 
                if (storeButton instanceof ImageButton){
                    storeButton.getBackground().setAlpha(255);
                }else{
                    storeButton.setAlpha(255);
                }
            } else { 
                storeButton.setEnabled(false); 
                if (storeButton instanceof ImageButton){
                    storeButton.getBackground().setAlpha(127);
                }else{
                    storeButton.setAlpha(127);
                }
            }

            // show the details or hide
            if(detailsShouldShow())
            {
                // Detail mode shows only the visitor name and hides the item name and percent;
                // otherwise the reverse. Each label is optional and skipped when null.
                if (onlyDetails) {
                    if (visitorNameLabel != null) {
                        visitorNameLabel.setVisibility(View.VISIBLE);
                    }

                    if (nameLabel != null) {
                        nameLabel.setVisibility(View.INVISIBLE);
                    }

                    // hide % label
                    if (percentLabel != null) {
                        percentLabel.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (visitorNameLabel != null) {
                        visitorNameLabel.setVisibility(View.INVISIBLE);

                    }
                    if (nameLabel != null) {
                        nameLabel.setVisibility(View.VISIBLE);
                    }

                    // show % label
                    if (percentLabel != null) {
                        percentLabel.setVisibility(View.VISIBLE);
                    }
                }						

                lastUpdated = (int)(System.currentTimeMillis()/1000);

                updatePosition();
            } else {
                // Phantom cells hide the panel, and hide clears the cell.
                hide();
            }
        } else {
            hide();
        }   
    }

    //retrieves the time for diff
    public int timeSinceLastUpdate() {
        // Whole seconds elapsed since the last refresh that showed details.
        return (int)(System.currentTimeMillis()/1000 - lastUpdated);
    }

    public void show() {
        // Shows nothing if the cell is missing or phantom, or if the panel is already visible.
        if (!canSeeMe && detailsShouldShow() && this.cell != null) {
            setVisibility(View.VISIBLE);
            canSeeMe = true;
        }
    }

    public boolean showing() {
        return canSeeMe;
    }

    public void hide() {
        // The cell is cleared even when the panel was not showing.
        cell = null;
        if (canSeeMe) {
            setVisibility(View.GONE);
            canSeeMe = false;
        }
    }
}
