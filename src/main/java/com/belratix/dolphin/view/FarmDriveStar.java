/*
 * Turns one board cell into drawable billboards: the item sprite, a selection halo, a progress
 * bar, construction scaffolding or overlay, and particle emitters. refresh() runs in a fixed
 * order: it moves the star to the cell's coordinates, updates the halo, reacts to construction and
 * build transitions, then pauses or resumes particles. Most billboards are created lazily by their
 * getters and released only by dealloc() or by the state transitions that replace them. Frame
 * animation runs separately: selfRefresh() posts updateAnimation() to the GL thread, and the
 * fields it sets there are the ones isInAnimation() and the halo code read.
 */
package com.belratix.dolphin.view;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ProgressDriveStar;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.particleSys.ParticleEmittersBillboardPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FarmDriveStar extends SelfRefreshDriveStar {

    /**
     * Index of the static frame last shown; -1 means none yet, and haloTexture() then uses the
     * first texture.
     */
    protected int showingFrameId = -1;
    /**
     * Animation frame last applied on the GL thread; -1 means no animation is running, which is
     * exactly what isInAnimation() tests.
     */
    protected int showingAnimFrameId = -1;
    /**
     * Zero means the current animation cycle has not started; animationFrameId() sets it on first
     * use and resets it on every wrap.
     */
    private long animationStartTime = 0;
    private long animationDelay;
    
    protected boolean showingHalo = false;
    /**
     * Last seen values of the cell's being-added and under-construction flags, kept so
     * updateBuildState() and updateConstructableState() act only on a change.
     */
    private boolean beingAdded = false;
    private boolean underConstruction;
    /**
     * Whether particles are currently allowed to generate; updateParticles() flips it so
     * killParticles() and reviveParticles() each run once per mode change.
     */
    private boolean showingParticle = false;

    protected FarmBillboardPrimitive billboard;
    protected ParticleEmittersBillboardPrimitive particleBillboard = null;
    protected ParticleEmittersBillboardPrimitive eventParticleBillboard = null;
    /**
     * One emitter per showStatusParticle() call, created on first use and emptied by
     * removeStatusParticles().
     */
    protected ArrayList<ParticleEmittersBillboardPrimitive> statusParticleBillBoards = null;
    protected FarmBillboardPrimitive constructableStageBillboard;
    protected FarmBillboardPrimitive halo;
    protected ProgressBarBillboardPrimitive progressBillboard;
    protected List<BillboardPrimitive> constructableScaffolding;
    protected Cell cell;

    public FarmDriveStar(DriveModel model) {
        super(model);
        showParticle(null);
        // The cell reference is kept only when the model is a Cell; items with animation timings
        // get a refresh frequency so selfRefresh() can step their frames.
        if (model instanceof Cell) {
            cell = (Cell) model;
            ArrayList<Number> timings = (ArrayList) cell.getItem().animationTimings;
            if(timings != null && timings.size() > 0)
            {
                setRefreshFrequency(15);
            }
        }

    }

    /**
     * Replaces the model and keeps the cached cell in step with it; any other model type clears
     * the cell.
     */
    public void setModel(DriveModel aModel) {
        model = aModel;
        if (aModel instanceof Cell) {
            cell = (Cell) aModel;
        } else {
            cell = null;
        }
    }

    /**
     * Each owned billboard is released from its owner and then deallocated, and its field is
     * nulled so a later lazy getter builds a fresh one instead of returning a freed object. The
     * superclass is torn down last.
     */
    public void dealloc() {
        if (billboard != null) {
            billboard.ownerRelease();
            billboard.dealloc();
            billboard = null;
        }

        if (halo != null) {
            halo.ownerRelease();
            halo.dealloc();
            halo = null;
        }

        if (constructableScaffolding != null) {
            for (BillboardPrimitive b : constructableScaffolding) {
                b.dealloc();
            }
            constructableScaffolding = null;
        }

        if (constructableStageBillboard != null) {
            constructableStageBillboard.ownerRelease();
            constructableStageBillboard.dealloc();
            constructableStageBillboard = null;
        }

        if (progressBillboard != null) {
            progressBillboard.ownerRelease();
            progressBillboard.dealloc();
            progressBillboard = null;
        }
        
        if(particleBillboard != null){
            particleBillboard.ownerRelease();
            particleBillboard.dealloc();
            particleBillboard = null;
        }
        
        if(eventParticleBillboard != null){
            eventParticleBillboard.ownerRelease();
            eventParticleBillboard.dealloc();
            eventParticleBillboard = null;
        }
        
        if(statusParticleBillBoards != null){
            removeStatusParticles();
            statusParticleBillBoards = null;
        }

        super.dealloc();
    }

    public final Cell cell() {
        return cell;
    }

    /**
     * Returns the halo texture for the current animation frame from "animationHaloTextures", null
     * when that list is missing or shorter than the frame index, and "empty" when no animation can
     * run.
     */
    public String animationHaloTexture() {
        int frameId = animationFrameId();
        if (frameId >= 0) {
            StormHashMap view = itemView();
            List<?> textures = (List<?>) view.getArray("animationHaloTextures");
            return (textures != null && frameId < textures.size()) ? textures.get(frameId).toString() : null;
        } else {
            return "empty";
        }

    }

    /**
     * Texture priority is build stage first, then construction stage, then animation or static
     * frame. The stage textures are derived from the stage view's texture by replacing "s8i" with
     * "s8h".
     */
    public String haloTexture() {
        if (cell().isBeingAdded()) {
            StormHashMap buildView = buildStageView();
            if (buildView != null && !buildView.isEmpty()) {
                return buildView.getString("texture").replaceAll("s8i", "s8h");
            }
        }
        if (cell().isUnderConstruction()) {
            StormHashMap constructableStageView = constructableStageView();
            if (constructableStageView != null && !constructableStageView.isEmpty()) {
                return constructableStageView.getString("texture").replaceAll("s8i", "s8h");
            }
        }

        if (!isInAnimation()) {
            StormHashMap view = itemView();
            // A negative frame index is read as frame 0.
            int frameId = showingFrameId < 0 ? 0 : showingFrameId;

            int currentStage = cell().currentPreparationStage();
            // A cell in a preparation stage (stage >= 0) prefers "preparationHaloTextures" and
            // falls back to "haloTextures" when the item has none.
            List<?> textures = currentStage >= 0 ? (List<?>) view.getArray("preparationHaloTextures") : null;
            if (textures == null) {
                textures = (List<?>) view.getArray("haloTextures");
            }
            // An out-of-range frame is clamped to the last texture. With 3 textures,
            // showingFrameId 5 gives index 2 and -1 gives index 0, and an empty or missing list
            // gives "empty".
            return (textures != null && textures.size() != 0) ? (showingFrameId < textures.size() ? textures.get(frameId).toString() : textures.get(textures.size() - 1).toString()) : "empty";
        } else {
            return animationHaloTexture();
        }
    }

    /**
     * True when a construction-stage view exists for this item's size.
     */
    public boolean useConstructableStage() {
        StormHashMap constructableStagesItemView = constructableStageView();
        return (constructableStagesItemView != null && !constructableStagesItemView.isEmpty()) ? true : false;
    }

    /**
     * Returns null when the stage view has no texture; the stage view must not be null here,
     * although getter fallbacks return an empty map.
     */
    public String constructableStageHaloTexture() {
        StormHashMap constructableStagesItemView = constructableStageView();
        String constructionFinalTexture = constructableStagesItemView.getString("texture");
        // need to change texture
        if (constructionFinalTexture != null) {
            constructionFinalTexture = constructionFinalTexture.replaceAll("s8i", "s8h");
            return constructionFinalTexture;
        }
        return null;
    }

    /**
     * Created on first access and reused afterwards; the layer is chosen once from the item type,
     * so a later change of item does not move it.
     */
    public FarmBillboardPrimitive billboard() {
        if (billboard == null) {
            billboard = new FarmBillboardPrimitive(this);

            // roads / rivers go on a lower layer
            if (cell.getItem().isRoad() || cell.getItem().isRiver()) {
                billboard.setLayer(2);
            } else {
                billboard.setLayer(100);
            }
            billboard.priority = 1;
        }
        return billboard;
    }

    /**
     * Builds an unattached emitter sized from the item in cells: an item 240 wide and 120 high
     * gives a cached base size of 2.0 by 1.0. The offset comes from the item view's particle
     * offsets. Callers decide whether the emitter is hidden and where it is kept.
     */
    public ParticleEmittersBillboardPrimitive newParticle(){
    	ParticleEmittersBillboardPrimitive bb = new ParticleEmittersBillboardPrimitive(this);
    	
    	//set the cached base size from the item width/height
    	if (cell !=null && cell.getItem()!=null){
    		Item item = cell.getItem();
    		float cachedW = (float)item.width / 120.0f;
    		float cachedH = (float)item.height / 120.0f;
    		
    		bb.setCachedBaseSize(cachedW, cachedH);
    	}
    	
    	StormHashMap view = itemView();
    	float xOffset = view.getFloat("particleOffsetX");
    	float zOffset = view.getFloat("particleOffsetZ");
    	
    	bb.setOffset(Vertex.make(xOffset, 0, zOffset));
        
    	return bb;
    }
    /**
     * The item's own emitter, created hidden with priority 8 so it stays hidden until
     * showParticle() gives it a scheme.
     */
    public ParticleEmittersBillboardPrimitive particleBillboard(){
    	if(particleBillboard == null){
    		particleBillboard = newParticle();
            particleBillboard.setHidden(true);
            particleBillboard.setLayer(100);
            particleBillboard.priority = 8;
    	}
        return particleBillboard;
    }
    
    /**
     * A one-shot emitter at priority 9; updateParticles() releases it once it has ended.
     */
    public ParticleEmittersBillboardPrimitive eventParticleBillboard(){
    	if(eventParticleBillboard == null){
    		eventParticleBillboard = newParticle();
            eventParticleBillboard.setHidden(true);
            eventParticleBillboard.setLayer(100);
            eventParticleBillboard.priority = 9;
    	}
        return eventParticleBillboard;
    }

    /**
     * The bar width is the item view width clamped to at least 2.3 and then scaled by 0.6, with
     * the height a quarter of that. Width 2.0 gives 1.38 by 0.345 and width 5 gives 3.0 by 0.75.
     * The bar sits 1.25 units above the item and updates itself.
     */
    public ProgressBarBillboardPrimitive progressBillboard() {
        if (progressBillboard == null) {
            float width = itemView().getFloat("width");
            if (width <= 2.3f) {
                width = 2.3f;
            }
            width *= 0.6;
            float height = width * .25f;
            progressBillboard = new ProgressBarBillboardPrimitive(this, width, height);
            progressBillboard.setLayer(100);
            progressBillboard.priority = 100;
            progressBillboard.setOffset(Vertex.make(0, 1.25f, 0));
            ProgressDriveStar.setupProgressBar(progressBillboard);
            progressBillboard.selfUpdating = true;
        }
        return progressBillboard;
    }

    /**
     * Shows the item's own particle scheme, if any, with cycles -1 and no delay between cycles.
     */
    public void showParticle(String particle) {
    	showParticle(particle, -1, 0);
    }
    
    /**
     * 
     * @param particle scheme name without the ".sch" extension, or null for the item's own scheme
     * @param cycles number of cycles to run
     * @param nextCycleDelay delay before running the next cycle
     */
    public void showParticle(String particle, int cycles, float nextCycleDelay) {
        // Nothing changes while the cell is under construction, being added, or on a device that
        // isHighEndDevice() reports as zero.
        if (!cell.isUnderConstruction() && !cell.isBeingAdded() && GameContext.instance().isHighEndDevice() != 0) {
            if(particle == null)
            {
                String particleScheme = this.itemView().getString("particleScheme");
                // An item without a particle scheme has any existing emitter released, so no stale
                // effect stays attached.
                if(particleScheme.length() > 0)
                {
                	particleBillboard().setSchemeFile(particleScheme + ".sch", cycles, nextCycleDelay);
                    particleBillboard.setHidden(false);
                }
                else{
                    // this item has no particle scheme
                    if(particleBillboard != null){
                        particleBillboard.ownerRelease();
                        particleBillboard.dealloc();
                        particleBillboard = null;
                    }
                }
            }
            else{
            	particleBillboard().setSchemeFile(particle + ".sch", cycles, nextCycleDelay);
                particleBillboard.setHidden(false);
            }
            // Going through the getter here recreates an emitter after the branch above released
            // it; the new one starts hidden, so the flag ends false in that case.
            showingParticle = !particleBillboard().isHidden();
            
        }

    }
    
    /**
     * Passing null cancels and releases any running event particle; otherwise the scheme plays
     * exactly one cycle.
     */
    public void showEventParticle(String particle) {
    	if(particle!=null){
    		eventParticleBillboard().setSchemeFile(particle + ".sch",1,0);
    		eventParticleBillboard.setHidden(false);
    	}else{
    		if(eventParticleBillboard != null){
                eventParticleBillboard.ownerRelease();
                eventParticleBillboard.dealloc();
                eventParticleBillboard = null;
            }
    	}
    }
    
    public ParticleEmittersBillboardPrimitive showStatusParticle(String particleSchem){
    	return showStatusParticle(particleSchem,true);
    }
    
    /**
     * Each call adds another emitter; calling twice with the same scheme gives two. When asked,
     * the new emitter waits on an event particle that is still running, so the two effects play
     * one after the other.
     */
    public ParticleEmittersBillboardPrimitive showStatusParticle(String particleSchem,boolean waitOnEventParticle){
    	ParticleEmittersBillboardPrimitive particle = newParticle();
        particle.setLayer(100);
        particle.priority = 9;
        if(waitOnEventParticle && eventParticleBillboard != null && !eventParticleBillboard.isEnded()){
           particle.waitOnParticleBillboard = eventParticleBillboard;
        }
        particle.setSchemeFile(particleSchem + ".sch");
        if(statusParticleBillBoards == null){
            statusParticleBillBoards = new ArrayList<ParticleEmittersBillboardPrimitive>();
        }
        statusParticleBillBoards.add(particle);
        particle.setHidden(false);
        return particle;
    }
    
    /**
     * Releases every status emitter but keeps the list object, so later calls reuse it.
     */
    public void removeStatusParticles(){
        if(statusParticleBillBoards != null){
            for(BillboardPrimitive bp: statusParticleBillBoards){
                bp.ownerRelease();
                bp.dealloc();
            }
            statusParticleBillBoards.clear();
        }
    }
    
    public void updateParticles(){
    	// Release the event particle once it has ended
    	if(eventParticleBillboard != null){
    		if(eventParticleBillboard.isEnded()){
    			eventParticleBillboard.ownerRelease();
                eventParticleBillboard.dealloc();
                eventParticleBillboard = null;
    		}
    	}
    	
    	GameActivity gameActivity = CallCenter.getGameActivity();
        // In these game activity modes particles stop generating; in any other mode they are
        // revived. The flag makes each switch happen once rather than on every refresh.
        if (gameActivity.mode == 10 || gameActivity.mode == 8 || gameActivity.mode == 6 || gameActivity.mode == 9) {
            if (showingParticle) {
                showingParticle = false;
                killParticles();
            }
        } else{
            if (!showingParticle) {
            	showingParticle = true;
                reviveParticles();
            }
        }
    }
    
    
    public void setParticleFile(String particleFile) {
    }

    /**
     * The halo is sized and offset from the item view, or from the construction-stage view when
     * the cell is under construction at creation time. It is tinted with a fixed opaque color and
     * scaled 8% larger than the item so it shows around the sprite.
     */
    public FarmBillboardPrimitive halo() {
        if (halo == null) {
            halo = new FarmBillboardPrimitive(this);

            // take the halo's size and offset from the item view
            Cell cell = cell();
            if (cell != null) {
                StormHashMap dict = cell.getItem().itemView;
                if (cell.isUnderConstruction()) {
                    // change to halo for constructable stage
                    dict = constructableStageView();
                }
                if (dict != null) {
                    float sizeX = dict.getFloat("offsetX");
                    float sizeZ = dict.getFloat("offsetZ");
                    halo.width = dict.getFloat("width");
                    halo.height = dict.getFloat("height");

                    halo.setOffset(sizeX, 0, sizeZ);
                }
            }

            halo.color.set(0xff, 0xd7, 0x00, 0xff);
            halo.setScale(Vertex.make(1.08f, 1.08f, 0));
            halo.setLayer(100);
            halo.priority = 2;

        }
        return halo;
    }

    /**
     * The halo shows when the cell is selected, attached to the cursor, or highlighted by the
     * tutorial. Its texture is recomputed only when that visibility changes or the shown frame no
     * longer matches the cell's frame or the animation frame. A cell still being built always gets
     * the "empty" texture.
     */
    public void updateHaloState() {
        Cell cell = cell();
        boolean showHalo = ((GameController.instance().selectedCell == cell) || (Cursor.instance().getAttachedCell() == cell) || TutorialParser.instance().shouldBeHighlighted(cell));
        int frameId = cell.frameId();
        // animationFrameId() may start the animation clock as a side effect, so calling it here
        // can begin a cycle.
        int animFrameId = animationFrameId();
        if ((showingHalo != showHalo) || (!isInAnimation() && (showingFrameId != frameId)) || (isInAnimation() && (showingAnimFrameId != animFrameId))) {
            if (showHalo && !cell.isBeingBuilt()) {
                String haloPath = haloTexture();
                halo().setTextureFile(haloPath);
            } else {
                halo().setTextureFile("empty");
            }
            showingHalo = showHalo;
        }
    }

    /**
     * Cell coordinates are divided by 120 to get world units, so x 360 becomes 3.0. The position
     * is set only when x or z actually changed, and the y value is kept.
     */
    public void updatePosition() {
        Cell cell = cell();
        float x = (float) cell.x / 120.0f;
        float z = (float) cell.z / 120.0f;
        if (x != position.x || z != position.z) {
            Vertex p = Vertex.make(position);
            p.x = x;
            p.z = z;
            setPosition(p);
            // resort billboards if any visible billboard moved
            BillboardPrimitive[] list = billboardList();
            // The scene's billboard order needs re-sorting only if at least one visible billboard
            // moved, so the loop stops at the first one found.
            if (list != null && list.length > 0) {
            	for(BillboardPrimitive bp: list)
                {
                    if(bp!=null && !bp.isHidden()){
                    	DriveEngine.currentScene.dirtyBillboardSort();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Falls back to the shared empty map when there is no cell or the item has no view, so callers
     * can read keys without null checks.
     */
    public StormHashMap itemView() {
        Cell cell = cell();
        return !(cell == null || cell.getItem().itemView == null) ? cell.getItem().itemView : StormHashMap.EMPTY_MAP;
    }
   
    /**
     * Looks up the overlay for this item's footprint, for example "constructableOverlay2x2", and
     * returns the empty map when it is absent.
     */
    public StormHashMap constructableOverlayView() {
        String controllerName = "constructableOverlay" + sizeString();        
        return GameContext.instance().driveStarData.getDictionary(controllerName, StormHashMap.EMPTY_MAP);
    }

    /**
     * On entering construction, one presentation is chosen in this order: a size-specific overlay
     * billboard, then the stage view applied to the main billboard, then generated scaffolding. On
     * leaving, the overlay or scaffolding is released and the item's particle scheme is shown
     * again, since showParticle() does nothing during construction.
     */
    private void updateConstructableState() {
        boolean showUnderConstruction = cell().isUnderConstruction();
        if (showUnderConstruction != underConstruction) {
            underConstruction = showUnderConstruction;
            if (underConstruction) {
                StormHashMap overlayView = constructableOverlayView();
                StormHashMap stageView = constructableStageView();
                if (overlayView != null && StormHashMap.EMPTY_MAP != overlayView) {
                    constructableStageBillboard().setupWithView(overlayView);
                } else if (stageView != null && stageView != StormHashMap.EMPTY_MAP) {
                    billboard().setupWithView(stageView);
                    billboard().setHidden(false);
                } else {
                    constructableScaffolding = new ArrayList<BillboardPrimitive>();
                    buildScaffolding();
                }
            } else {
                if (constructableStageBillboard != null) {
                    constructableStageBillboard.ownerRelease();
                    constructableStageBillboard.dealloc();
                    constructableStageBillboard = null;
                } else if (constructableScaffolding != null) {
        	            for (BillboardPrimitive b : constructableScaffolding) {
        	            	b.ownerRelease();
        	            	b.dealloc();
        	            }
                    constructableScaffolding = null;
                }
                showParticle(null);
            }
        }
    }

    /**
     * The main billboard switches to the build-stage view only when being-added turns on. When it
     * turns off, the particle is re-shown for the same reason as after construction.
     */
    public void updateBuildState() {
        boolean nowBeingAdded = cell.isBeingAdded();
        if (nowBeingAdded != beingAdded) {
            beingAdded = nowBeingAdded;
            if (beingAdded) {
                StormHashMap index = buildStageView();
                billboard().setupWithView(index);
                billboard().setHidden(false);
            } else {
                showParticle(null);
            }
        }

        if (progressBillboard() != null) {
            // The progress bar is visible only on the home board, outside the Design display
            // state, while the cell is being built.
            if (GameContext.instance().isCurrentBoardHome() && (CallCenter.getGameActivity().displayState() != GameActivityBase.GameDisplayState.Design)) {
                if (cell.isBeingBuilt()) {
                    progressBillboard().setHidden(false);
                } else {
                    progressBillboard().setHidden(true);
                }
            } else {
                progressBillboard().setHidden(true);
            }
        }

    }

    /**
     * Stays at 1 unless the cell is being built and its item has a positive build maturity, which
     * also keeps the division from using zero.
     */
    @Override
    public float progress(){

    	float progress = 1f;
		if(cell.isBeingBuilt()){
			int maturity = (cell.getItem().buildMaturity);
			if(maturity>0){
				progress = (float)(maturity - cell.getStartTime() + GameContext.instance().nowAsDouble()) / (float)maturity;
			}
		}
		return progress;
    }

    /**
     * For the CITY_STORY, ZOO_STORY, RPG_STORY and ANIMAL_STORY builds, items larger than one cell
     * in either direction use a size-suffixed dictionary. A 240 by 360 item, for example, looks up
     * "constructableScaffolds2x3".
     */
    public StormHashMap constructableScaffoldingItemView() {
        String controllerName = "constructableScaffolds";
        
       if(AppBase.CITY_STORY() || AppBase.ZOO_STORY() || AppBase.RPG_STORY() || AppBase.ANIMAL_STORY()){
            Item item = cell().getItem();
            int w = item.width / 120;
            int h = item.height / 120;
            if (w > 1 || h > 1) {
                controllerName += w + "x" + h;
            }
        }
        
        return GameContext.instance().driveStarData.getDictionary(controllerName, StormHashMap.EMPTY_MAP);
    }
    
    /**
     * Tracing a 3 by 2 item in FARM_STORY: the corner piece goes to (2,0,1), the x pieces to
     * (1,0,1) and (0,0,1), and the z piece to (2,0,0), four billboards in all. Other builds add
     * only the corner piece.
     */
    private void buildScaffolding() {
        Item item = cell().getItem();
        int w = item.width / 120;
        int h = item.height / 120;

        int i = w;
        int j = h;
        // In those story builds an item two cells wide has both indices reduced by one, so the
        // corner piece lands one cell further in on both axes.
        if ((AppBase.CITY_STORY() || AppBase.ZOO_STORY() || AppBase.RPG_STORY() || AppBase.ANIMAL_STORY()) && i == 2) {
            i--;
            j--;
        }
        
        StormHashMap dict = constructableScaffoldingItemView();
        if (dict != null) {

            FarmBillboardPrimitive b;
            b = new FarmBillboardPrimitive(this);
            i--;
            j--;
            b.setOffset(i, 0, j);
            b.setLayer(100);
            b.priority = 2;
            b.setTextureFile(dict.getString("cornerScaffold"));
            // Only the corner piece takes its size from the dictionary; the edge pieces keep their
            // defaults.
            b.width = dict.getInt("width");
            b.height = dict.getInt("height");
            constructableScaffolding.add(b);
            
            if (AppBase.FARM_STORY()) {
                while (i > 0) {
                    b = new FarmBillboardPrimitive(this);
                    i--;
                    b.setOffset(i, 0, h - 1);
                    b.setTextureFile(dict.getString("xScaffold"));
                    b.setLayer(100);
                    b.priority = 3;
                    constructableScaffolding.add(b);
                }
                while (j > 0) {
                    b = new FarmBillboardPrimitive(this);
                    j--;
                    b.setOffset(w - 1, 0, j);
                    b.setLayer(100);
                    b.priority = 3;
                    b.setTextureFile(dict.getString("zScaffold"));
                    constructableScaffolding.add(b);
                }
            }            
        }
    }

    /**
     * Both stage lookups key the shared drive-star data by footprint and return the empty map when
     * no entry exists.
     */
    public StormHashMap constructableStageView() {
        String controllerName = "constructableStages" + sizeString();
        return GameContext.instance().driveStarData.getDictionary(controllerName, StormHashMap.EMPTY_MAP);
    }

    public StormHashMap buildStageView() {
        String controllerName = "buildStage" + sizeString();
        return GameContext.instance().driveStarData.getDictionary(controllerName, StormHashMap.EMPTY_MAP);
    }

    /**
     * True when under construction with no stage view (the scaffolding case) and when not
     * animating otherwise. It is false while being added, so the build-stage view is not
     * overwritten.
     */
    public boolean shouldUpdateBillboard() {
        boolean shouldUpdate = false;
        if (cell.isUnderConstruction()) {
            StormHashMap constructionStageView = constructableStageView();
            if (constructionStageView == null || StormHashMap.EMPTY_MAP == constructionStageView) {
                shouldUpdate = true;
            }
        } else if (cell.isBeingAdded()) {
            // stays false while being added
        } else if (!isInAnimation()) {
            shouldUpdate = true;
        }

        return shouldUpdate;
    }

    /**
     * The overlay billboard uses priority 10 and is created only for items that have a
     * construction overlay.
     */
    public FarmBillboardPrimitive constructableStageBillboard() {
        if (constructableStageBillboard == null) {
            constructableStageBillboard = new FarmBillboardPrimitive(this);
            constructableStageBillboard.setLayer(100);
            constructableStageBillboard.priority = 10;
        }
        return constructableStageBillboard;
    }

    /**
     * Animation may start only when the item has timings, the cell is neither a phantom nor in
     * preparation, and the static frame shown is the last entry of "textures". With no textures,
     * that last index is -1, which matches the initial showingFrameId.
     */
    private boolean canStartAnimiation() {
        Cell cell = cell();

        StormHashMap itemView = itemView();

        List<?> textures = (List<?>) itemView.getArray("textures", Collections.EMPTY_LIST);
        ArrayList<Number> timings = (ArrayList) cell.getItem().animationTimings;
        return (timings != null && timings.size() > 0 && !cell.phantom && !cell.isInPreparation() && (showingFrameId == textures.size() - 1));
    }

    public boolean isInAnimation() {
        return (showingAnimFrameId >= 0);
    }

    public void refresh() {
        updatePosition();
        updateHaloState();
        updateConstructableState();
        updateBuildState();
        updateParticles();
        super.refresh();
    }
    
    private boolean shouldHaveRandomDelay(){
    	return false;
    }

    /**
     * Scans forward from the current animation frame for the first timing, in seconds times the
     * cell's frame multiplier, that the elapsed time has not passed. With timings 0.5, 1.0 and
     * 1.5, a multiplier of 1 and 1200 ms elapsed, frame 0 gives frame 2. Because the scan starts
     * at the current frame, frames never go backwards within a cycle.
     */
    private int animationFrameId() {
        if (!canStartAnimiation()) {
            return -1;
        }
        
        if(animationStartTime  == 0)
        {
            animationStartTime = System.currentTimeMillis();
            showingAnimFrameId = 0;
        }
        
        long now = System.currentTimeMillis();
        long delta = now - (animationStartTime + animationDelay); //start with a delay
        List<Number> timings = (List) cell().getItem().animationTimings;

        int frame = showingAnimFrameId;
        int size = 0;
        if(timings != null)
        {
                size = timings.size();
        }

        for (; frame < size; ++frame) {
            double time = timings.get(frame).doubleValue() * 1000 * cell().frameRefreshMultiplier();
            if(delta > time)
            {
                continue;
            }else
            {
                break;
            }
        }

        // Past the last timing, for example at 1600 ms in the same trace, the cycle restarts at
        // frame 0 and the clock resets to now.
        if (frame == size) {
            // end of animation, start with first frame
            frame = 0;
            animationStartTime = now;
            if(shouldHaveRandomDelay()){
            	animationStartTime += (long)(Math.random() * 4) + 1;
            }
        }
        return frame;
    }

    /**
     * The frame is computed and applied on the GL thread. The billboard's texture changes only for
     * a new, valid frame, but showingAnimFrameId is always updated, so a -1 result ends
     * isInAnimation().
     */
    private void updateAnimation(){
            if(shouldAnimate()){
                    AppBase.runOnGLThread(new Runnable(){

                            public void run(){
                                    int frameId = animationFrameId();
                                    if(billboard != null && frameId >= 0 && frameId != showingAnimFrameId){
                                            String texture = null;
                                            StormHashMap view = itemView();
                                            List<?> textures = (List<?>)view.getArray("animationTextures");
                                            texture = textures != null ? textures.get(frameId).toString() : null;
                                            billboard.setTextureFile(texture);
                                    }
                                    showingAnimFrameId = frameId;
                            }
                    });
            }
    }

    public boolean shouldAnimate(){
            return true;
    }

    /**
     * Animation is skipped while the cell is under construction, being added, or shown in the
     * Design display state.
     */
    public void selfRefresh(){

        if (!cell.isUnderConstruction() && !cell.isBeingAdded() && CallCenter.getGameActivity().displayState() != GameActivityBase.GameDisplayState.Design) {
                updateAnimation();
        }
        
    }
    
    /**
     * Goes through the getter, so a particle billboard is created (hidden) if none exists; status
     * emitters are paused as well.
     */
    public void killParticles(){
    	particleBillboard().setAllowParticleGeneration(false);
        if(statusParticleBillBoards != null){
            for(ParticleEmittersBillboardPrimitive p : statusParticleBillBoards)
            {
                p.setAllowParticleGeneration(false);
            }
        }
    }
    
    public void reviveParticles(){
    	particleBillboard().setAllowParticleGeneration(true);
    	if(statusParticleBillBoards != null){
            for(ParticleEmittersBillboardPrimitive p : statusParticleBillBoards)
            {
                p.setAllowParticleGeneration(true);
            }
        }
    }

    /**
     * Footprint in whole cells, with any side under one cell written as "_5". A 240 by 60 item
     * gives "2x_5".
     */
    private String sizeString() {
        Item item = cell().getItem();
        int w = item.width / 120;
        int h = item.height / 120;
        String wStr = w < 1 ? "_5" : String.valueOf(w);
        String hStr = h < 1 ? "_5" : String.valueOf(h);

        return wStr + "x" + hStr;
    }

    /**
     * Appends this star's billboards after the superclass entries, and the caller's array must
     * have room for them. The main billboard, the progress bar and the scaffolding pieces are
     * added only when visible, but the construction overlay is added whenever it exists.
     */
    public int billboardList(BillboardPrimitive[] values) {
        int count = super.billboardList(values);

        if (billboard != null && !billboard.isHidden()) {
            values[count++] = billboard;
        }

        if (progressBillboard != null && !progressBillboard.isHidden()) {
            values[count++] = progressBillboard;
        }

        if (constructableStageBillboard != null) {
            values[count++] = constructableStageBillboard;
        }

        if (constructableScaffolding != null) {
            
            for (BillboardPrimitive b : constructableScaffolding) {
                if (!b.isHidden()) {
                    values[count++] = b;
                }
            }
        }

        return count;
    }
}
