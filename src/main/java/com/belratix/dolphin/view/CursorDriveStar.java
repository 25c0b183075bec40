/*
 * Drive star that draws the placement cursor as a tinted billboard over the cell it is attached
 * to. refresh moves the star to the cell's corner, then scales the billboard to the item's
 * footprint and colours it red, yellow or green by the cursor's checks. With no cell the billboard
 * is hidden. The billboard, created on first use, joins the inherited billboard list only while
 * visible, and dealloc releases it before the base class.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.controllers.InputHandling.CursorBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;

public class CursorDriveStar extends DriveStar {
    protected BillboardPrimitive cursorBillboard;

    public CursorDriveStar(CursorBase cursor) {
        super(cursor);
    }

    @Override
    public void dealloc() {
        if (cursorBillboard != null) {
            cursorBillboard.ownerRelease();
            cursorBillboard.dealloc();
            cursorBillboard = null;
        }
        super.dealloc();
    }

    public BillboardPrimitive cursorBillboard() {
        if (cursorBillboard == null) {
            cursorBillboard = new BillboardPrimitive(this);
            // Set up from the "cursor" entry in the drive-star data, or from an empty map when
            // that entry is missing.
            StormHashMap cursor = GameContext.instance().driveStarData.getDictionary("cursor", StormHashMap.EMPTY_MAP);
            cursorBillboard.setupWithView(cursor);
            cursorBillboard.setLayer(BillboardPrimitive.CURSOR_LAYER);
            cursorBillboard.setHidden(true);
        }
        return cursorBillboard;
    }

    @Override
    public void refresh() {
        CursorBase cursor = (CursorBase) model;
        Cell cell = cursor.getAttachedCell();
        if (cell == null) {
            if (cursorBillboard != null) {
                cursorBillboard.setHidden(true);
            }
        } else {
            Item item = cell.getItem();
            // Item sizes and cell coordinates are divided by 120: a 240 by 120 item gives w 2 and
            // h 1.
            float w = item.width / 120.0f;
            float h = item.height / 120.0f;
            setPosition(cell.x / 120.0f, 0, cell.z / 120.0f);
            BillboardPrimitive billboard = cursorBillboard();
            // Offsets the billboard by half the footprint so it is centred on the item; for w 2
            // the x offset is 1.
            billboard.setPosition(w / 2.0f, 0, h / 2.0f);
            billboard.setScale(w, h, 1.0f);
            // Invalid outranks warning; all three colours use alpha 160, so the ground stays
            // visible beneath.
            if (!cursor.cursorValidAtCurrentPoint()) {
                billboard.color.set(255, 0, 0, 160);
            } else if (cursor.cursorWarningAtCurrentPoint()) {
                billboard.color.set(255, 255, 0, 160);
            } else {
                billboard.color.set(0, 255, 0, 160);
            }
            billboard.setHidden(false);
        }
        super.refresh();
    }

    @Override
    public int billboardList(BillboardPrimitive[] values) {
        int count = super.billboardList(values);
        if (cursorBillboard != null && !cursorBillboard.isHidden()) {
            values[count++] = cursorBillboard;
        }
        return count;
    }
}
