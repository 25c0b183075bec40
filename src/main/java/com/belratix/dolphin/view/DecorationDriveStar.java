/*
 * Keeps a decoration cell's billboards in step with the cell: the main texture frame, an optional
 * "ready" marker, a queued tint and a bouncing water marker. refresh() is the entry point; it runs
 * the update steps, each of which compares the cell with a cached showing* flag and touches a
 * billboard only when they differ. The ready and water billboards are built lazily from
 * driveStarData. While a watered cell has water animation enabled, a game-loop timer calls
 * animateWater. animateWater moves the water billboard and calls refresh again. dealloc and clear
 * remove that timer.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.Collections;
import java.util.List;

public class DecorationDriveStar extends FarmDriveStar {
    private FarmBillboardPrimitive readyBillboard;
    private FarmBillboardPrimitive waterBillboard;
    /**
     * The showing* flags hold the state last pushed to the billboards, so each update runs only on
     * a change.
     */
    private boolean showingReady;
    private boolean showingQueued;
    private boolean showingWater;

    /**
     * Phase fed to Math.cos in animateWater; seeded per cell in waterBillboard().
     */
    private float bounceAnimation;
    public boolean waterAnimationEnabled;
    GameLoopTimerSelector waterAnimationTimerSelector;

    private long lastRefreshTime;
    /**
     * Minimum milliseconds between throttled refreshes, compared against
     * System.currentTimeMillis() deltas.
     */
    private int DECORATION_REFRESH_INTERVAL = 32;
    private static final String WATER_ANIMATION_TIMER_NAME = "DecorationDriveStar.animateWater";

    public DecorationDriveStar(DriveModel driveModel) {
        super(driveModel);

        // In the ANIMAL_STORY build, devices reporting isHighEndDevice() == 0 refresh at most
        // every 5000 ms instead of every 32 ms.
        if (AppBase.ANIMAL_STORY()) {
            // refresh far less often on low-end devices
            if (GameContext.instance().isHighEndDevice() == 0) {
                DECORATION_REFRESH_INTERVAL = 5000;
            }
        }
    }

    @Override
    public void dealloc() {
        // Frees only the billboards this class created, and removes the water timer before the
        // superclass tears down.
        if (readyBillboard != null) {
            readyBillboard.dealloc();
            readyBillboard = null;
        }
        if (waterBillboard != null) {
            waterBillboard.dealloc();
            waterBillboard = null;
        }
        clearWaterAnimationTimerSelector();
        super.dealloc();
    }

    @Override
    public void clear() {
        clearWaterAnimationTimerSelector();
        super.clear();
    }

    public void clearWaterAnimationTimerSelector(){
        // The timer is removed from the controller by its name; the field is cleared so
        // updateWaterState can register a new one later.
        if(waterAnimationTimerSelector != null){
            GameController.instance().removeGameLoopTimerSelector(WATER_ANIMATION_TIMER_NAME);
            waterAnimationTimerSelector = null;
        }
    }

    public FarmBillboardPrimitive readyBillboard() {
        if (readyBillboard == null) {
            StormHashMap ready = GameContext.instance().driveStarData.getDictionary("ready", StormHashMap.EMPTY_MAP);
            readyBillboard = new FarmBillboardPrimitive(this);

            StormHashMap itemView = itemView();
            // The ready marker's horizontal offset comes from the item view, while its size and
            // texture are shared values from driveStarData.
            readyBillboard.setOffset(itemView.getFloat("readyOffsetX"), 0, itemView.getFloat("readyOffsetZ"));

            readyBillboard.width = ready.getFloat("width");
            readyBillboard.height = ready.getFloat("height");
            readyBillboard.setTextureFile(ready.getString("texture"));
            readyBillboard.setLayer(150);
        }

        return readyBillboard;
    }

    public void updateBillboard() {
        FarmBillboardPrimitive billboard = billboard();

        // Skips all updates while the cell is under construction and the constructable stage is in
        // use.
        if (this.billboard != null && !(cell().isUnderConstruction() && useConstructableStage()) ) {
            StormHashMap itemView = itemView();

            float offsetX = itemView.getFloat("offsetX");
            float offsetZ = itemView.getFloat("offsetZ");
            // Offset and size are reapplied on every call, even when the frame has not changed.
            billboard.setOffset(offsetX, 0, offsetZ);

            List<?> textures = itemView.getArray("textures", Collections.EMPTY_LIST);
            billboard.width = itemView.getFloat("width");
            billboard.height = itemView.getFloat("height");

            // When bit 0x100 of the item flags is set, a random frame index is chosen: with 4
            // textures, Math.random()*4 truncates to 0..3, and an empty list gives 0.
            if ((cell().getItem().flags & 0x100) != 0) {
                int randomFrameId = (int)(textures.size()*Math.random());

                showingFrameId = randomFrameId;

            } else if (!isInAnimation()) {
                int frameId = cell().frameId();

                // The texture is reloaded only when the cell's frame differs from the one shown.
                // An index past the end of the list, such as frame 3 with 3 textures, selects the
                // "empty" texture.
                if (showingFrameId != frameId) {
                    showingFrameId = frameId;

                    if (showingFrameId < textures.size()) {
                        billboard.setTextureFile(textures.get(showingFrameId).toString());
                    } else {
                        billboard.setTextureFile("empty");
                    }
                }
            }
        }
    }

    public FarmBillboardPrimitive waterBillboard() {
        if (waterBillboard == null) {
            StormHashMap watered = GameContext.instance().driveStarData.getDictionary("watered", StormHashMap.EMPTY_MAP);
            waterBillboard = new FarmBillboardPrimitive(this);
            waterBillboard.setOffset(Vertex.make(watered.getFloat("offsetX"), 0, watered.getFloat("offsetZ")));
            waterBillboard.width = watered.getFloat("width");
            waterBillboard.height = watered.getFloat("height");
            waterBillboard.setTextureFile(watered.getString("texture"));
            waterBillboard.priority = 6;
            waterBillboard.setLayer(150);
            // Starts hidden, which matches the initial showingWater of false.
            waterBillboard.setHidden(true);

            Cell cell = cell();
            // Seeding the phase with x + z offsets neighbouring cells. For example, a cell at (3,
            // 4) starts at 7, so the cells do not bob in unison.
            bounceAnimation = cell.x + cell.z; // start bounce at a different stage per cell
        }

        return waterBillboard;
    }

    public void updateReadyState() {
        Cell cell = cell();
        boolean ready = cell.canHarvest();

        // Because of the && short-circuit, readyBillboard() is only called, and so only built,
        // once the ready state first changes.
        if (showingReady != ready && readyBillboard() != null) {
            readyBillboard.setHidden(!ready);

            showingReady = ready;
        }
    }

    private void updateWaterState(){
        Cell cell = cell();
        boolean amIWatered = cell.isWatered();
        // In Design display mode the water marker is treated as not watered, which hides it and
        // stops its timer.
        if (CallCenter.getGameActivity().displayState() == GameActivityBase.GameDisplayState.Design)
            amIWatered = false;

        if (showingWater != amIWatered) {
            waterBillboard().setHidden(!amIWatered);
            showingWater = amIWatered;
        }

        // A single timer is kept per star: it is created only while the field is null, and it is
        // dropped once the cell is not watered or animation is disabled.
        if(amIWatered && waterAnimationEnabled) {
            if(waterAnimationTimerSelector == null) {
                waterAnimationTimerSelector =
                        GameLoopTimerSelector.timerSelector(WATER_ANIMATION_TIMER_NAME,
                                new Runnable() {
                                    public void run() {
                                        animateWater();
                                    }
                                }, 1.0f/15, 1.0f/15, true);
                GameController.instance().addGameLoopTimerSelector(waterAnimationTimerSelector);
            }
        } else {
            if(waterAnimationTimerSelector != null) {
                clearWaterAnimationTimerSelector();
            }
        }
    }

    public void updateColor() {
        Cell cell = cell();
        boolean queued = cell.queued;
        if (showingQueued != queued) {
            Color color;
            // A queued cell gets a green, partly transparent tint (150, 255, 150, alpha 200);
            // otherwise it gets opaque white.
            if (queued) {
                color = new Color(150, 255, 150, 200);
            } else {
                color = new Color(255, 255, 255, 255);
            }
            FarmBillboardPrimitive billboard = billboard();
            if (billboard != null) {
            	billboard.color.set(color);
            }

            showingQueued = queued;
        }

    }

    public void refresh() {
        // Farm Story refreshes on every call; other builds refresh only after the interval has
        // passed or while in moving/editing mode.
        if (AppBase.FARM_STORY() ||
            System.currentTimeMillis() - lastRefreshTime >= DECORATION_REFRESH_INTERVAL ||
            CallCenter.getGameActivity().inMovingEditingMode()) {

            updateBillboard();
            // The ready marker is only managed for item views whose "usesReady" flag is set.
            if (itemView().getBoolean("usesReady")) {
                updateReadyState();
            }

            updateColor();
            updateWaterState();

            super.refresh();

            // The timestamp is taken after the updates, so the interval is measured from the end
            // of the last refresh.
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    public BillboardPrimitive[] billboardList() {
        // Lists only the main and constructable-stage billboards, and either entry may be null.
        BillboardPrimitive[] billboards = {billboard, constructableStageBillboard};
        return billboards;
    }

    private void animateWater() {
        StormHashMap watered = GameContext.instance().driveStarData.getDictionary("watered", StormHashMap.EMPTY_MAP);

        float offsetX = watered.getFloat("offsetX");
        float offsetZ = watered.getFloat("offsetZ");

        // Each tick adds 0.5 rad, and the height is 0.1*cos(phase), so it stays within ±0.1. For
        // example, a phase going from 7 to 7.5 gives about 0.1*0.347 ≈ 0.035.
        bounceAnimation += 0.5f;
        waterBillboard().setOffset(offsetX, 0.1f*(float)Math.cos(bounceAnimation), offsetZ);
        // The follow-up refresh passes through the same throttle, so on slow-refresh devices most
        // ticks do not apply state changes.
        refresh();
    }
}
