/*
 * Names the two progress bar textures and gives a progress bar its layer margins, a background
 * layer flagged false and a fill layer flagged true with 0.5.
 */
package com.belratix.app.view;

import com.belratix.dolphin.view.ProgressBarBillboardPrimitive;

public class ProgressDriveStar {
    public static final String PROGRESS_BACKGROUND_TEXTURE = "progress_bar_background.s8i";
    public static final String PROGRESS_FILL_TEXTURE = "progress_bar_fill.s8i";

    public static void setupProgressBar(ProgressBarBillboardPrimitive progressBar) {
        progressBar.setProgressLayerMargins(0.05f, 0.2f, 0.05f, 0.2f);
        progressBar.addLayerWithTexture(PROGRESS_BACKGROUND_TEXTURE, false, 0, 0);
        progressBar.addLayerWithTexture(PROGRESS_FILL_TEXTURE, true, 0.5f, 0);
    }
}
