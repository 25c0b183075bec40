package com.belratix.dolphin.view;

import com.belratix.app.controllers.GameController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

public class SelfRefreshDriveStar extends DriveStar {
    private final String refreshTimerName = "SelfRefreshDriveStar.selfRefresh()" + hashCode();
    private GameLoopTimerSelector refreshTimerSelector;

    public SelfRefreshDriveStar(DriveModel model) {
        super(model);
    }

    public void setRefreshFrequency(int timesPerSecond) {
        clearRefreshTimer();
        if (timesPerSecond > 0) {
            double interval = 1.0 / timesPerSecond;
            refreshTimerSelector = GameLoopTimerSelector.timerSelector(refreshTimerName, new Runnable() {
                public void run() {
                    selfRefresh();
                }
            }, interval, interval, true);
            GameController.instance().addGameLoopTimerSelector(refreshTimerSelector);
        }
    }

    public void selfRefresh() {
    }

    private void clearRefreshTimer() {
        if (refreshTimerSelector != null) {
            GameController.instance().removeGameLoopTimerSelector(refreshTimerName);
            refreshTimerSelector = null;
        }
    }

    @Override
    public void dealloc() {
        clearRefreshTimer();
        super.dealloc();
    }
}
