/*
 * Places a confirm billboard over the cell that a ConfirmModel is attached to. refresh() hides the
 * billboard when there is no cell or the suggested mode is 0. Otherwise it moves this drive star
 * to the cell and shows the billboard, which is built lazily from the "confirm" dictionary on the
 * confirm layer. billboardList() adds the billboard while it is visible, and dealloc() frees it.
 */
package com.belratix.app.view;

import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.view.FarmBillboardPrimitive;

public class ConfirmDriveStar extends DriveStar {
    protected FarmBillboardPrimitive confirmBillboard;

    public ConfirmDriveStar(ConfirmModel model) {
        super(model);
    }

    @Override
    public void dealloc() {
        if (confirmBillboard != null) {
            confirmBillboard.ownerRelease();
            confirmBillboard.dealloc();
            confirmBillboard = null;
        }
        super.dealloc();
    }

    /**
     * Built once, set up from the dictionary and hidden until refresh() places it.
     */
    public FarmBillboardPrimitive confirmBillboard() {
        if (confirmBillboard == null) {
            confirmBillboard = new FarmBillboardPrimitive(this);
            StormHashMap confirm = GameContext.instance().driveStarData.getDictionary("confirm", StormHashMap.EMPTY_MAP);
            confirmBillboard.setupWithView(confirm);
            confirmBillboard.setLayer(BillboardPrimitive.CONFIRM_LAYER);
            confirmBillboard.setHidden(true);
        }
        return confirmBillboard;
    }

    @Override
    public void refresh() {
        ConfirmModel confirmModel = (ConfirmModel) model;
        Cell cell = confirmModel.getAttachedCell();
        if (cell == null || confirmModel.getSuggestedMode() == 0) {
            if (confirmBillboard != null) {
                confirmBillboard.setHidden(true);
            }
        } else {
            // Cell coordinates are divided by 120 into drive units; for example, a cell at x 240,
            // z 360 sits at 2, 0, 3.
            setPosition(cell.x / 120.0f, 0, cell.z / 120.0f);
            StormHashMap confirm = GameContext.instance().driveStarData.getDictionary("confirm", StormHashMap.EMPTY_MAP);
            // X and Z offsets come from the dictionary and the height from the cell's item, so the
            // cell must hold an item here.
            confirmBillboard().setOffset(confirm.getFloat("offsetX"), cell.getItem().getOffsetConfirm(), confirm.getFloat("offsetZ"));
            confirmBillboard.setHidden(false);
        }
        // The base refresh runs last, after position and visibility are set.
        super.refresh();
    }

    @Override
    public int billboardList(BillboardPrimitive[] values) {
        int count = super.billboardList(values);
        if (confirmBillboard != null && !confirmBillboard.isHidden()) {
            values[count++] = confirmBillboard;
        }
        return count;
    }
}
