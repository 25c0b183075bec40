package com.belratix.dolphin.view;

import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;

public class RewardBillboardPrimitive extends BillboardPrimitive {
    public InteractiveReward.RewardType rewardType;
    public int value;
    public boolean sentToServer;

    public RewardBillboardPrimitive(DriveStar owner, InteractiveReward.RewardType rewardType, int value) {
        super(owner);
        this.rewardType = rewardType;
        this.value = value;
        setLayer(REWARD_LAYER);
    }

    // Whether the screen point lies within radius (screen pixels) of this reward's center on screen.
    public boolean isPointCenteredAbout(CGPoint point, int radius) {
        CGPoint center = DriveEngine.currentScene.screenCoordinatesForVertex(billboardCenter());
        float dx = point.x - center.x;
        float dy = point.y - center.y;
        return dx * dx + dy * dy <= (float) radius * radius;
    }

    public void collect() {
        InteractiveReward.instance().interactiveRewardDriveStar().collect(this);
    }

    // Collects this reward and every reward within radius (screen pixels) of it.
    public void collectWithinRadius(int radius) {
        InteractiveReward.instance().interactiveRewardDriveStar().collectWithinRadius(this, radius);
    }
}
