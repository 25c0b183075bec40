package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;

// A micro-tappable on the board; rewardIndex picks its reward in microTappableRewardInfo.
public class MicroTappableBillboardPrimitive extends BillboardPrimitive {
    public int rewardIndex;

    public MicroTappableBillboardPrimitive(DriveStar owner, int rewardIndex) {
        super(owner);
        this.rewardIndex = rewardIndex;
    }
}
