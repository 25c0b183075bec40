package com.belratix.dolphin.view;

import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;

import java.util.Collections;
import java.util.List;

public class GroundAndWallDriveStar extends DecorationDriveStar {
    protected int itemOrientation;
    private int showingOrientation = -1;

    public GroundAndWallDriveStar(DriveModel model) {
        super(model);
        itemOrientation = cell().getItem().getRotation();
    }

    public int getItemOrientation() {
        Cell cell = cell();
        if (cell.getItem().isWallDecoration() || cell.getItem().isWallTile()) {
            if (cell.z == 0 && cell.x != 0) {
                itemOrientation = 0;
            } else if (cell.x == 0 && cell.z != 0) {
                itemOrientation = 1;
            }
        }
        return itemOrientation;
    }

    @Override
    public void updateBillboard() {
        Cell cell = cell();
        Item item = cell.getItem();
        if (!item.isWallDecoration()) {
            super.updateBillboard();
            if (item.isGroundTile()) {
                billboard().setLayer(BillboardPrimitive.GROUND_LAYER);
            }
            return;
        }

        int orientation = getItemOrientation();
        FarmBillboardPrimitive billboard = billboard();
        StormHashMap itemView = itemView();
        float offsetX = itemView.getFloat("offsetX");
        float offsetZ = itemView.getFloat("offsetZ");
        if (itemView.getFloat("height") >= 2.0) {
            offsetX -= 0.68f;
            offsetZ -= 0.8f;
        } else {
            offsetX -= 0.35f;
            offsetZ -= 0.35f;
        }
        // FarmBillboardPrimitive adds (0.65, 0.5, 0.65) to its offset; WallDriveStar's plain billboards don't
        if (orientation == 0) {
            billboard.setOffset(offsetX - 0.65f, -0.5f, offsetZ - 0.65f);
        } else {
            billboard.setOffset(offsetZ - 0.65f, -0.5f, offsetX - 0.65f);
        }
        billboard.width = itemView.getFloat("width");
        billboard.height = itemView.getFloat("height");

        if (orientation != showingOrientation) {
            List<?> textures;
            int index;
            if (orientation == 0) {
                textures = itemView.getArray("textures", Collections.EMPTY_LIST);
                index = 0;
            } else if (item.isDoor()) {
                textures = itemView.getArray("zTextures", Collections.EMPTY_LIST);
                index = 0;
            } else {
                textures = itemView.getArray("textures", Collections.EMPTY_LIST);
                index = 1;
            }
            billboard.setTextureFile(index < textures.size() ? textures.get(index).toString() : "empty");
            showingOrientation = orientation;
        }
    }
}
