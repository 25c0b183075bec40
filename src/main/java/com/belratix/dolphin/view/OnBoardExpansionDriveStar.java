package com.belratix.dolphin.view;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.model.OnBoardExpansion;

public class OnBoardExpansionDriveStar extends DriveStar {
    protected FarmBillboardPrimitive signBillboard;

    public OnBoardExpansionDriveStar(OnBoardExpansion model) {
        super(model);
    }

    @Override
    public void dealloc() {
        if (signBillboard != null) {
            signBillboard.ownerRelease();
            signBillboard.dealloc();
            signBillboard = null;
        }
        super.dealloc();
    }

    @Override
    public void refresh() {
        OnBoardExpansion sign = (OnBoardExpansion) model;
        GameActivity gvc = CallCenter.getGameActivity();
        if (sign == null || sign.expansionItems() == null || !GameContext.instance().isCurrentBoardHome() || gvc.mode != 0 || gvc.isMarketTabMode()) {
            if (signBillboard != null) {
                signBillboard.setHidden(true);
            }
        } else {
            Board board = GameContext.instance().board;
            setPosition(board.width / 120.0f + 0.5f, 0, board.height / 120.0f + 0.5f);
            if (signBillboard == null) {
                signBillboard = new FarmBillboardPrimitive(this);
                signBillboard.setupWithView(GameContext.instance().driveStarData.getDictionary("expansion", StormHashMap.EMPTY_MAP));
                signBillboard.setLayer(BillboardPrimitive.EXPANSION_LAYER);
            }
            signBillboard.setHidden(false);
        }
        super.refresh();
    }

    @Override
    public int billboardList(BillboardPrimitive[] values) {
        int count = super.billboardList(values);
        if (signBillboard != null && !signBillboard.isHidden()) {
            values[count++] = signBillboard;
        }
        return count;
    }
}
