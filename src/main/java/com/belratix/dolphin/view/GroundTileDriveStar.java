package com.belratix.dolphin.view;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;

import java.util.Collections;
import java.util.List;

public class GroundTileDriveStar extends FarmDriveStar {

    public GroundTileDriveStar(DriveModel model) {
        super(model);
    }

    public void updateBillboard() {
        FarmBillboardPrimitive billboard = billboard();
        billboard.setLayer(BillboardPrimitive.GROUND_LAYER);
        billboard.priority = 0;

        StormHashMap itemView = itemView();
        billboard.setOffset(itemView.getFloat("offsetX"), 0, itemView.getFloat("offsetZ"));
        billboard.width = itemView.getFloat("width");
        billboard.height = itemView.getFloat("height");

        List<?> textures = itemView.getArray("textures", Collections.EMPTY_LIST);
        String texture = textures.isEmpty() ? "empty" : textures.get(0).toString();
        if (!texture.equals(billboard.currentTexture)) {
            billboard.setTextureFile(texture);
        }
        showingFrameId = 0;
    }

    @Override
    public void refresh() {
        updateBillboard();
        super.refresh();
    }
}
