/*
 * Adds a status indicator over an avatar: a billboard showing an unhappy or waiting texture, and
 * hidden otherwise. avatarStatusBillboard() builds the billboard on first need, sized and placed
 * from the "statusIndicator" dictionary of the game's drive star data. refresh() runs the base
 * refresh and then works out the texture and visibility again. billboardList() adds the billboard
 * to the base list only while it is visible, and dealloc() frees it before the base teardown.
 */
package com.belratix.app.view;

import com.belratix.app.model.Avatar;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.view.AvatarDriveStarBase;
import com.belratix.dolphin.view.FarmBillboardPrimitive;

public class AvatarDriveStar extends AvatarDriveStarBase {
    protected FarmBillboardPrimitive avatarStatusBillboard;

    public AvatarDriveStar(Avatar avatar) {
        super(avatar);
    }

    @Override
    public void dealloc() {
        // Calls ownerRelease and dealloc on the billboard, then nulls the field, so a later
        // accessor call builds a fresh one.
        if (avatarStatusBillboard != null) {
            avatarStatusBillboard.ownerRelease();
            avatarStatusBillboard.dealloc();
            avatarStatusBillboard = null;
        }
        super.dealloc();
    }

    /**
     * Builds the billboard at most once. It starts hidden on layer 100 with priority 5, sits 1.5
     * up, and takes its X and Z offsets and its size from the dictionary, which is an empty map
     * when the key is absent.
     */
    public FarmBillboardPrimitive avatarStatusBillboard() {
        if (avatarStatusBillboard == null) {
            avatarStatusBillboard = new FarmBillboardPrimitive(this);
            avatarStatusBillboard.setHidden(true);
            avatarStatusBillboard.setLayer(100);
            avatarStatusBillboard.priority = 5;

            StormHashMap statusIndicator = GameContext.instance().driveStarData.getDictionary("statusIndicator", StormHashMap.EMPTY_MAP);
            avatarStatusBillboard.setOffset(statusIndicator.getFloat("offsetX"), 1.5f, statusIndicator.getFloat("offsetZ"));
            avatarStatusBillboard.setWidth(statusIndicator.getFloat("width"));
            avatarStatusBillboard.setHeight(statusIndicator.getFloat("height"));
        }
        return avatarStatusBillboard;
    }

    public void updateStatusIndicator() {
        Avatar avatar = (Avatar) model;
        String textureKey = null;
        // Only an avatar that is visible and not Out gets an indicator; any other emotion state
        // leaves textureKey null.
        if (!avatar.isHidden() && avatar.getState() != Avatar.AvatarState.Out) {
            if (avatar.emotionState == AvatarBase.AvatarEmotionState.Unhappy) {
                textureKey = "unhappyTexture";
            } else if (avatar.emotionState == AvatarBase.AvatarEmotionState.Waiting) {
                textureKey = "waitingTexture";
            }
        }
        // With no indicator wanted, an existing billboard is hidden, but none is created just to
        // be hidden.
        if (textureKey == null) {
            if (avatarStatusBillboard != null) {
                avatarStatusBillboard.setHidden(true);
            }
            return;
        }
        StormHashMap statusIndicator = GameContext.instance().driveStarData.getDictionary("statusIndicator", StormHashMap.EMPTY_MAP);
        // The accessor creates the billboard if needed, so the field read on the next line is
        // non-null.
        avatarStatusBillboard().setTextureFile(statusIndicator.getString(textureKey));
        avatarStatusBillboard.setHidden(false);
    }

    @Override
    public void refresh() {
        super.refresh();
        updateStatusIndicator();
    }

    @Override
    public int billboardList(BillboardPrimitive[] values) {
        // Entries go after the ones the base class wrote, so values needs room for one more than
        // the base count.
        int count = super.billboardList(values);
        if (avatarStatusBillboard != null && !avatarStatusBillboard.isHidden()) {
            values[count++] = avatarStatusBillboard;
        }
        return count;
    }
}
