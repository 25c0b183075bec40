/*
 * Sets up a drive scene background that loads restaurant_background.s8s and skips ground-plot
 * reading. It assigns the scene's top gradient colour before the base loader runs, then adjusts
 * how the model groups of two texture atlases are drawn.
 */
package com.belratix.app.view;

import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.TextureModelGroup;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.utilities.DataReader;
import com.belratix.dolphin.view.BackgroundSceneDriveStarBase;

public class BackgroundSceneDriveStar extends BackgroundSceneDriveStarBase {
    public BackgroundSceneDriveStar(DriveModel model) {
        super(model);
    }

    @Override
    protected String backgroundFileName() {
        return "restaurant_background.s8s";
    }

    @Override
    protected void loadGroundPlot(DataReader reader) throws Exception {
    }

    @Override
    public void loadFromLocalDrive(String dirPath) 
    {
        // Colour components are given as red, green, blue and alpha in the 0–255 range, here fully
        // opaque.
        DriveEngine.currentScene.topGradientColor = new Color(158, 200, 238, 255);

        super.loadFromLocalDrive(dirPath);

        // The model groups are looked up only after the base load has run, through the texture key
        // for each atlas file.
        TextureModelGroup propsTexGroup = DriveScene.instance().modelGroupForTexKey(TextureManager.instance.texKeyForTexFile("restaurant_texture_atlas_01.s8i"));
        TextureModelGroup pngTexGroup = DriveScene.instance().modelGroupForTexKey(TextureManager.instance.texKeyForTexFile("restaurant_texture_atlas_02.s8i"));
        pngTexGroup.layer = -2;

        // The props atlas is drawn alpha-blended and sorted, without depth testing or depth
        // writes, on layer -1, one above the second atlas's layer -2.
        propsTexGroup.alphaBlend = true;
        propsTexGroup.ztest = false;
        propsTexGroup.zwrite = false;
        propsTexGroup.shouldSort = true;
        propsTexGroup.layer = -1;
    }

}
