/*
 * Decoration drive star that, after the base refresh, also updates the crop's ready state.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.DriveModel;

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
