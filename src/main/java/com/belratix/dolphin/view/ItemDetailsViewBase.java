/*
 * Floating label that shows one board cell's item name and status, centred on the cell's spot on
 * screen. update stores the cell and the display mode, then refresh asks detailsShouldShow whether
 * to fill the labels, record the time and move the view, or to hide it. show and hide keep
 * canSeeMe in step with the visibility, so repeated calls do nothing. Subclasses can swap the
 * layout, its size and the rule for showing beside the confirm view.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ItemDetailsViewBase extends FrameLayout {
    protected TextView nameLabel;
    protected TextView visitorNameLabel;
    protected TextView percentLabel;

    protected Cell cell;
    /**
     * Wall-clock second of the last refresh that filled the labels; timeSinceLastUpdate reads it.
     */
    protected int lastUpdated;
    /**
     * When true only the visitor-name label is visible; the name and status labels are hidden.
     */
    protected boolean onlyDetails;
    /**
     * True from a successful show until the next hide.
     */
    protected boolean canSeeMe;
    
    public ItemDetailsViewBase(Context context) {
        super(context);
        init();
    }

    public ItemDetailsViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        li.inflate(getLayout(), this, true);
        
        nameLabel = (TextView) findViewById(R.id.name_label);
        visitorNameLabel = (TextView) findViewById(R.id.visitor_name_label);
        percentLabel = (TextView) findViewById(R.id.percentage_label);
    }
    
    protected int getLayout() {
        return R.layout.item_details_view;
    }
    
    public static ItemDetailsView instance() {
        return CallCenter.getGameActivity().getItemDetailsView();
    }
    
    /**
     * Size in dp of the view's box; updatePosition uses half of each to centre the view on its
     * anchor.
     */
    protected int getLayoutWidth() {
        return 146;
    }
    
    protected int getLayoutHeight() {
        return 51;
    }

    public void setCell(Cell cell) {
    	this.cell = cell;
    }
    
	public Cell cell() {
		return cell;
	}

	/**
	 * The anchor is the cell point, raised by the item's detail offset and moved by the item's own
	 * offset, then projected to the screen. Half the box is subtracted so the view centres there;
	 * at density 2.0 the margins move 146 px left and 51 px up.
	 */
	protected void updatePosition() {
		Vertex offset = Vertex.make(0, cell.getItem().getOffsetDetail(), 0);
		float scale = getResources().getDisplayMetrics().density;
		CGPoint screenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(
				cell.getPoint().add(offset).add(cell.getItem().getOffset()));

		RelativeLayout.LayoutParams layoutParams;
		screenPoint.x -= scale * (float) getLayoutWidth() / 2.0f;
		screenPoint.y -= scale * (float) getLayoutHeight() / 2.0f;
		
    	layoutParams = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT,
    			RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutParams.setMargins((int)screenPoint.x, (int)screenPoint.y, 0, 0);

    	setLayoutParams(layoutParams);
	}
    
    public void update(Cell cell) {
    	this.update(cell, false);
    }
    
    public void update(Cell cell, boolean onlyDetails) {
    	setCell(cell);
    	this.onlyDetails = onlyDetails;

        refresh();
    }
    
    protected boolean detailsShouldShow() {
    	boolean shouldShow = false;
    	
    	Cell currentCell = cell();
    	if (currentCell != null) {
    		if (GameContext.instance().isCurrentBoardForeign()) {
    			// On a visited board, hide details for cells that can still be watered
    			if (!currentCell.canWater() || GameContext.instance().foreignProfileInfo.water <= 0) {
        			shouldShow = (currentCell.itemId != 2 && currentCell.itemId != 3);
        		}
    		} else {
	    		// On the home board a cell shows only if: its item id is not 2 or 3; it can't be
	    		// harvested; it has no secondary item, or preprocessing is done while the cell is
	    		// still growing and alive; and either the subclass allows showing beside the
	    		// confirm view or no cell is attached to it.
	    		shouldShow = (
	    				(currentCell.itemId != 2 && currentCell.itemId != 3) &&
    					!currentCell.canHarvest() &&
	    				(
	    					(currentCell.secondaryItemId == 0) ||
	    					(currentCell.isPreprocessingCompleted() && currentCell.percentCompleted() < 1.0f && !currentCell.isDead()))
	    					&&
	    				(
	    					canShowWithConfirmView() ||
	    					ConfirmModel.instance().getAttachedCell() == null
	    				)
					);
    		}
    	}
    	
    	return shouldShow;
    }
    
    /**
     * Subclasses return true to keep details visible while a cell is attached to the confirm view.
     */
    protected boolean canShowWithConfirmView() {
    	return false;
    }

    /**
     * Status text follows a fixed priority. Full progress beats withered, so a dead cell at 100%
     * still reads as ready. Construction text needs flag value 8 set and under 30 seconds since
     * start. Otherwise, items with a maturity get a time-remaining string and the rest get an
     * empty one.
     */
    protected void refreshData() {
    	Cell currentCell = cell();
    	String pct;
    	if (currentCell.percentCompleted() >= 1.0f) {
    		pct = "Ready to Harvest";
    	} else if (currentCell.isDead()) {
    		pct = "Withered";
    	} else if (currentCell.getItem().showsConstruction() &&
    			(currentCell.flags & 8) != 0 &&
    			currentCell.secondsSinceStart() < 30) {
    		pct = "Under construction";
    	} else if (currentCell.getItem().maturity > 0) {
    		pct = StringUtil.shortTimeRemainingString(cell.secondsToMaturity());
    	} else {
    		pct = "";
    	}

    	if (onlyDetails) {
    		visitorNameLabel.setVisibility(View.VISIBLE);
    		nameLabel.setVisibility(View.INVISIBLE);
    		percentLabel.setVisibility(View.INVISIBLE);
    	} else {
    		visitorNameLabel.setVisibility(View.INVISIBLE);
    		nameLabel.setVisibility(View.VISIBLE);
    		percentLabel.setVisibility(View.VISIBLE);
    	}

		nameLabel.setText(cell.getItem().name);
		visitorNameLabel.setText(cell.getItem().name);
		percentLabel.setText(pct);
    }

	public boolean canRefresh() {
		return cell != null;
	}

    /**
     * Both a missing cell and a failed detailsShouldShow lead to hide; refresh never makes the
     * view visible itself, which is left to show.
     */
    public void refresh() {
    	if (canRefresh()) {
    		if (detailsShouldShow()) {
		    	refreshData();
		    	lastUpdated = (int) (System.currentTimeMillis() / (long)1000);
		    	updatePosition();
    		} else {
    			hide();
    		}
    	} else {
    		hide();
    	}
    }

	/**
	 * Whole seconds since the last refresh that filled the labels, measured on the same
	 * seconds-since-epoch clock.
	 */
	public int timeSinceLastUpdate() {
		return (int) (System.currentTimeMillis() / (long)1000) - lastUpdated;
	}
    
    /**
     * Does nothing while already showing, so it can be called repeatedly; visibility turns on only
     * when the current cell passes the same checks refresh uses.
     */
    public void show() {
    	if (!canSeeMe) {
    		if (detailsShouldShow() && canRefresh()) {
		    	setVisibility(View.VISIBLE);
		    	canSeeMe = true;
    		}
    	}
    }
    
	public boolean showing() {
		return canSeeMe;
	}
    
    public void hide() {
    	if (canSeeMe) {
	    	setVisibility(View.GONE);
	    	canSeeMe = false;
    	}
    }
}
