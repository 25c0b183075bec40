package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;

public class MicroTappableBillboardPrimitive extends BillboardPrimitive {
    public int rewardIndex;

    public MicroTappableBillboardPrimitive(DriveStar owner, int rewardIndex) {
        super(owner);
        this.rewardIndex = rewardIndex;
    }
}
