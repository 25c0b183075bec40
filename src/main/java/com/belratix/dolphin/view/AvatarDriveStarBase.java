/*
 * Drive star that animates an avatar. At a fixed refresh rate it steps the avatar model and lets
 * it act, then places itself at the avatar and picks the walk-cycle texture for one billboard
 * created on first use. Frames advance every FRAME_DURATION_MS while the avatar walks and drop
 * back to frame 0 otherwise. The billboard is flipped for two orientations and joins the inherited
 * billboard list only while visible. dealloc releases the billboard before the base class.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.model.AvatarBase;

import java.util.List;

public class AvatarDriveStarBase extends SelfRefreshDriveStar {
    /**
     * Each walk frame lasts 200 ms, i.e. five frames per second.
     */
    protected static final long FRAME_DURATION_MS = 200;
    /**
     * Refreshes per second passed to setRefreshFrequency.
     */
    protected static final int ACTIONS_PER_SECOND = 15;

    protected FarmBillboardPrimitive avatarBillboard;
    /**
     * -1 means no frame is shown, which makes the next update set the texture.
     */
    protected int showingFrameId = -1;
    /**
     * Zero means the walk animation clock has not started.
     */
    protected long frameStartTime;

    public AvatarDriveStarBase(DriveModel model) {
        super(model);
        setRefreshFrequency(ACTIONS_PER_SECOND);
    }

    @Override
    public void selfRefresh() {
        AvatarBase avatar = avatar();
        if (avatar == null) {
            return;
        }
        // The avatar moves and acts before its action animation is processed, and only then is the
        // view refreshed.
        avatar.step();
        avatar.act();
        avatar.processActionAnimation();
        // acting may have sent the avatar out (its view is then gone)
        if (model != null) {
            refresh();
        }
    }

    @Override
    public void dealloc() {
        if (avatarBillboard != null) {
            // Ownership is released before the billboard itself is freed.
            avatarBillboard.ownerRelease();
            avatarBillboard.dealloc();
            avatarBillboard = null;
        }
        super.dealloc();
    }

    public AvatarBase avatar() {
        return (AvatarBase) model;
    }

    public FarmBillboardPrimitive avatarBillboard() {
        if (avatarBillboard == null) {
            avatarBillboard = new FarmBillboardPrimitive(this);
            avatarBillboard.setModelIsAvatar();
            avatarBillboard.height = 2.0f;
            avatarBillboard.setOffset(0, 0, 0);
            avatarBillboard.setLayer(100);
            avatarBillboard.priority = 4;
            // Starts hidden until updateAvatarBillboard finds textures to show.
            avatarBillboard.setHidden(true);
        }
        return avatarBillboard;
    }

    // Called when the avatar reaches its destination: show its standing frame at once.
    public void forceAvatarUpdate() {
        // Clearing the shown frame makes refresh reapply the texture even if the index is the
        // same.
        showingFrameId = -1;
        refresh();
    }

    protected int currentFrameId(int frameCount) {
        AvatarBase avatar = avatar();
        // With one frame or no walking, frame 0 is shown and the clock is cleared, so the next
        // walk starts at frame 0.
        if (frameCount <= 1 || !avatar.walking()) {
            frameStartTime = 0;
            return 0;
        }
        long now = System.currentTimeMillis();
        if (frameStartTime == 0) {
            frameStartTime = now;
        }
        // With 4 frames, 1000 ms after the start gives 1000 / 200 = 5, and 5 % 4 = frame 1.
        return (int) (((now - frameStartTime) / FRAME_DURATION_MS) % frameCount);
    }

    public void updateAvatarBillboard() {
        AvatarBase avatar = avatar();
        // A hidden avatar is treated like one without textures.
        List<String> textures = avatar.hide() ? null : avatar.getTextures();
        if (textures == null || textures.isEmpty()) {
            avatarBillboard().setHidden(true);
            showingFrameId = -1;
            return;
        }
        int frameId = currentFrameId(textures.size());
        FarmBillboardPrimitive billboard = avatarBillboard();
        // Mirrored horizontally when facing SW or NW.
        billboard.horizontalFlip = (avatar.avatarOrientation == AvatarBase.ROTATION_SW || avatar.avatarOrientation == AvatarBase.ROTATION_NW);
        String texture = textures.get(frameId);
        // The texture is set only when the frame or its file changed, not on every refresh.
        if (frameId != showingFrameId || !texture.equals(billboard.currentTexture)) {
            billboard.setTextureFile(texture);
            showingFrameId = frameId;
        }
        billboard.setHidden(false);
    }

    @Override
    public void refresh() {
        AvatarBase avatar = avatar();
        // The star sits on the ground plane at the avatar's x and z.
        setPosition(avatar.x, 0, avatar.z);
        updateAvatarBillboard();
        super.refresh();
    }

    @Override
    public int billboardList(BillboardPrimitive[] values) {
        int count = super.billboardList(values);
        if (avatarBillboard != null && !avatarBillboard.isHidden()) {
            values[count++] = avatarBillboard;
        }
        return count;
    }
}
