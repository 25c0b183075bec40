package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.DriveModel;

// A crop (an item with a texture per growth stage): drawn like a decoration, with its
// ready marker shown whenever it can be harvested.
public class CropDriveStar extends DecorationDriveStar {

    public CropDriveStar(DriveModel model) {
        super(model);
    }

    @Override
    public void refresh() {
        super.refresh();
        updateReadyState();
    }
}
