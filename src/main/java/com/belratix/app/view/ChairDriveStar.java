/*
 * Draws a chair cell with four lazily built billboards: back and front chair images taken from the
 * item view's textures, a seated customer image, and a status indicator. refresh sets the chair
 * textures on its first call only, then updates the customer on every call before delegating to
 * FarmDriveStar. The customer update shows, hides, flips and offsets the images according to the
 * avatar's state, emotion and orientation. billboardList returns only the back and front fields,
 * which stay null until their accessors have run, and dealloc releases all four.
 */
package com.belratix.app.view;

import com.belratix.app.model.Avatar;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.view.FarmBillboardPrimitive;
import com.belratix.dolphin.view.FarmDriveStar;

import java.util.List;

public class ChairDriveStar extends FarmDriveStar {

    protected FarmBillboardPrimitive backBillboard;
    protected FarmBillboardPrimitive frontBillboard;
    protected FarmBillboardPrimitive avatarBillboard;
    protected FarmBillboardPrimitive avatarStatusBillboard;
    /**
     * Frame counter that cycles through 0, 1 and 2 while the avatar is eating.
     */
    protected int showingAvatarStateId;
    /**
     * Set after the first refresh so the chair textures are applied only once for this view.
     */
    protected boolean chairDrawn = false;

    public ChairDriveStar(DriveModel d) {
        super(d);
    }

    @Override
    public void dealloc() {
        // Each billboard is released and its field nulled, so a later accessor call would build a
        // new one.
        if (this.avatarBillboard != null) {
            this.avatarBillboard.dealloc();
            this.avatarBillboard = null;
        }

        if (this.avatarStatusBillboard != null) {
            this.avatarStatusBillboard.dealloc();
            this.avatarStatusBillboard = null;
        }

        if (this.frontBillboard != null) {
            this.frontBillboard.dealloc();
            this.frontBillboard = null;
        }

        if (this.backBillboard != null) {
            this.backBillboard.dealloc();
            this.backBillboard = null;
        }

        super.dealloc();
    }

    public FarmBillboardPrimitive avatarBillboard() {
        // Starts hidden, with priority 4, height 2 and no offset; updateAvatarState later replaces
        // the offset according to orientation.
        if (this.avatarBillboard == null) {
            this.avatarBillboard = new FarmBillboardPrimitive(this);
            this.avatarBillboard.setHidden(true);
            this.avatarBillboard.priority = 4;
            this.avatarBillboard.height = 2.0f;

            this.avatarBillboard.setOffset(Vertex.make(0, 0, 0));
            this.avatarBillboard.setLayer(100);
        }
        return this.avatarBillboard;
    }

    public FarmBillboardPrimitive frontBillboard() {
        if (this.frontBillboard == null) {
            this.frontBillboard = new FarmBillboardPrimitive(this);
            // Uses priority 5; the back billboard sets none. Both take their offset from the item
            // view's offsetX and offsetZ.
            this.frontBillboard.priority = 5;

            float offsetX = this.itemView().getFloat("offsetX");
            float offsetZ = this.itemView().getFloat("offsetZ");
            this.frontBillboard.setOffset(Vertex.make(offsetX, 0, offsetZ));
            this.frontBillboard.setLayer(100);
        }
        return this.frontBillboard;
    }

    public FarmBillboardPrimitive backBillboard() {
        if (this.backBillboard == null) {
            this.backBillboard = new FarmBillboardPrimitive(this);

            this.backBillboard.setOffset(Vertex.make(this.itemView().getFloat("offsetX"),
                0,
                this.itemView().getFloat("offsetZ")));
            this.backBillboard.setLayer(100);
        }
        return this.backBillboard;
    }

    @Override
    public String haloTexture() {
        // Uses the first entry of haloTextures and falls back to the superclass when the list is
        // missing or empty.
        List<?> array = this.itemView().getArray("haloTextures");
        if (array == null || array.size() == 0) {
            return super.haloTexture();
        }
        return array.get(0).toString();
    }

    public FarmBillboardPrimitive avatarStatusBillboard() {
        if (this.avatarStatusBillboard == null) {
            this.avatarStatusBillboard = new FarmBillboardPrimitive(this);
            this.avatarStatusBillboard.setHidden(true);
            this.avatarStatusBillboard.setLayer(100);

            // Without a statusIndicator dictionary the billboard keeps its default size, offset
            // and texture, but stays hidden.
            StormHashMap statusIndicator = GameContext.instance().driveStarData.getDictionary("statusIndicator");
            if (statusIndicator != null) {
                this.avatarStatusBillboard.setOffset(Vertex.make(
                    statusIndicator.getFloat("offsetX"),
                    1.5f,
                    statusIndicator.getFloat("offsetZ")));
                this.avatarStatusBillboard.setWidth(statusIndicator.getFloat("width"));
                this.avatarStatusBillboard.setHeight(statusIndicator.getFloat("height"));
                this.avatarStatusBillboard.setTextureFile(statusIndicator.getString("waitingTexture"));
            }

        }
        return this.avatarStatusBillboard;
    }

    public void updateAvatarState() {

        // Hide the avatar when there is none, when the market tab view is open,
        // or when the avatar is still walking to the table
        if (this.cell().getAvatar() == null ||
            CallCenter.getGameActivity().isMarketTabMode() ||
            cell().getAvatar().getState() == Avatar.AvatarState.WalkingToTable) {
            this.avatarBillboard().setHidden(true);
            this.avatarStatusBillboard().setHidden(true);
            return;
        }
        
        Avatar avatar = this.cell().getAvatar();

        List<String> textures = avatar.getTextures();

        StormHashMap statusIndicator = GameContext.instance().driveStarData.getDictionary("statusIndicator");

        int textureIndex = 0;
        // Both billboards are shown by default, and only the eating branch hides them again.
        this.avatarBillboard().setHidden(false);
        this.avatarStatusBillboard().setHidden(false);

        if (avatar.getState() == Avatar.AvatarState.Eating) {

            // Advances 0, 1, 2, 0 on each call and uses the value as the texture index.
            showingAvatarStateId = (showingAvatarStateId + 1) % 3;

            // Change the avatar images
            textureIndex = showingAvatarStateId;
            this.avatarBillboard().setHidden(true);
            this.avatarStatusBillboard().setHidden(true);

        } else if (avatar.getState() == Avatar.AvatarState.WaitingForFood) {

            // Change the indicator images
            this.avatarStatusBillboard.setOffset(Vertex.make(
                statusIndicator.getFloat("offsetX"),
                1.5f,
                statusIndicator.getFloat("offsetZ")));
            this.avatarStatusBillboard().setTextureFile(statusIndicator.getString("waitingTexture"));
        } else if (AvatarBase.AvatarEmotionState.Unhappy == avatar.emotionState) {
            this.avatarStatusBillboard.setOffset(Vertex.make(
                statusIndicator.getFloat("offsetX"),
                1.5f,
                statusIndicator.getFloat("offsetZ")));
            this.avatarStatusBillboard().setTextureFile(statusIndicator.getString("unhappyTexture"));
        }
        
        // The texture is changed only when the index is within the list; for example frame 2 with
        // two textures leaves the previous image in place.
        if (textures != null && textureIndex < textures.size()) {
            // The image is mirrored for orientations 0 and 3.
            this.avatarBillboard().horizontalFlip = (avatar.getOrientation() == 0 || avatar.getOrientation() == 3) ? true : false;
            
            this.avatarBillboard().setTextureFile(textures.get(textureIndex));
            
            // Make sure they line up with the table regardless of the image size
            // fix the offset individually to match the drawings
            if (avatar.getOrientation() == 3) {
                this.avatarBillboard.setOffset(Vertex.make(-0f, 0.2f, -0.1f));
            } else if (avatar.getOrientation() == 2) {
                this.avatarBillboard.setOffset(Vertex.make(-0f, 0.2f, -0.0f));
            } else if (avatar.getOrientation() == 0) {
                this.avatarBillboard.setOffset(Vertex.make(-0.1f, -0f, -0f));
            } else if (avatar.getOrientation() == 1) {
                this.avatarBillboard.setOffset(Vertex.make(-0f, 0f, -0.1f));
            }
        }
    }

    public void updateBackBillboard() {
        // Uses the first entry of the item view's textures, so that list must exist and have at
        // least one entry.
        this.backBillboard().setTextureFile(this.itemView().getArray("textures").get(0).toString());
    }

    public void updateFrontBillboard() {
        List<?> array = this.itemView().getArray("textures");
        // A second texture, when present, becomes the front image; otherwise the front billboard
        // is hidden.
        if (array.size() >= 2) {
            this.frontBillboard().setTextureFile(array.get(1).toString());
            this.frontBillboard().setHidden(false);
        } else {
            this.frontBillboard().setHidden(true);
        }
    }

    @Override
    public void refresh() {
        // chairDrawn is not reset in this class, so the chair textures are set only on this view's
        // first refresh.
        if (!chairDrawn) {
            this.updateBackBillboard();
            this.updateFrontBillboard();
            this.chairDrawn = true;
        }
        this.updateAvatarState();

        super.refresh();
    }

    @Override
    public BillboardPrimitive[] billboardList() {
        // The avatar and status billboards are not part of this list.
        BillboardPrimitive[] billboards = { this.backBillboard, this.frontBillboard };
        return billboards;
    }

}
