package com.belratix.dolphin.view;

import android.graphics.Point;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.controllers.InputHandling.MicroTappable;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MicroTappableDriveStar extends DriveStar {
    protected final List<MicroTappableBillboardPrimitive> tappableBillboards = new ArrayList<MicroTappableBillboardPrimitive>();

    public MicroTappableDriveStar(MicroTappable microTappable) {
        super(microTappable);
    }

    @Override
    public void dealloc() {
        for (MicroTappableBillboardPrimitive bb : tappableBillboards) {
            bb.ownerRelease();
            bb.dealloc();
        }
        tappableBillboards.clear();
        super.dealloc();
    }

    public void addMicroTappableBillboard(int rewardIndex, int x, int z) {
        MicroTappableBillboardPrimitive bb = new MicroTappableBillboardPrimitive(this, rewardIndex);
        StormHashMap view = GameContext.instance().driveStarData.getDictionary("microTappable", StormHashMap.EMPTY_MAP);
        bb.setupWithView(view);
        bb.setPosition(x + 0.5f, 0, z + 0.5f);
        bb.setLayer(BillboardPrimitive.STATUS_LAYER);
        tappableBillboards.add(bb);
    }

    // The front micro-tappable under the screen point, or null.
    public BillboardPrimitive tapped(CGPoint point) {
        Line ray = DriveEngine.currentScene.getCamera().getRay(new Point((int) point.x, (int) point.y));
        List<BillboardPrimitive> hits = new ArrayList<BillboardPrimitive>();
        for (MicroTappableBillboardPrimitive bb : tappableBillboards) {
            if (!bb.isHidden() && bb.intersectsWithRay(ray, Vertex.make())) {
                hits.add(bb);
            }
        }
        if (hits.isEmpty()) {
            return null;
        }
        Collections.sort(hits, DriveScene.billBoardComparator());
        return hits.get(hits.size() - 1);
    }

    // Forgets a collected micro-tappable; its tapper deallocs the billboard.
    public void collect(MicroTappableBillboardPrimitive tappableBillboard) {
        tappableBillboards.remove(tappableBillboard);
    }
}
