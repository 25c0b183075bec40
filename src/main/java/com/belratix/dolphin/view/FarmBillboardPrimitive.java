/*
 * Draws a board model as a billboard quad and chooses its tint each frame. draw binds the current
 * texture, falls back to the last one that bound, and then picks a colour from the game activity's
 * state in a fixed priority: tile or wall placement, the configured item-move mode, pulsing, and,
 * in the fashion variant, fading of items that are not displays or racks. The Cell's item and the
 * config settings are cached at construction. Offsets are stored shifted by (0.65, 0.5, 0.65), and
 * originalOffset removes that shift again.
 */
package com.belratix.dolphin.view;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.ConfigManager;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

public class FarmBillboardPrimitive extends BillboardPrimitive {

	/**
	 * Read once when the class loads, not per instance.
	 */
	private static final boolean FASHION_STORY = AppBase.FASHION_STORY();
	/**
	 * Field initializers run after the superclass constructor returns, so this reads owner as that
	 * constructor left it.
	 */
	private boolean modelIsCell   			   = owner.getModel() instanceof Cell;
	private boolean newMoveModeSupported;
	/**
	 * Captured once. It stays null for models that are not a Cell, and every use below is guarded
	 * by modelIsCell.
	 */
	protected Item  cachedItem;
    private ItemMoveViewBase itemMoveView;
    
	public FarmBillboardPrimitive(DriveStar owner_) {
		super(owner_);
		if (modelIsCell) {
		    cachedItem = ((Cell)owner.getModel()).getItem();
		}
		ConfigManager configManager  = ConfigManager.instance();
		newMoveModeSupported = (configManager.boolValue("NEW_ITEM_MOVE_MODE"));
		// May be null; in that case the move-mode branch of draw draws nothing at all.
		itemMoveView = (ItemMoveViewBase)configManager.getValue("ItemMoveView");
	}
	
	/**
	 * Item pixel sizes are scaled by 1/120, so a width of 240 gives 2.0. The values are computed
	 * once, while hasCachedWH is false.
	 */
	public float getFarDistance() {
		// Force farDistance recalculated
		if (modelIsCell && !hasCachedWH && owner != null) {
			cachedW			 = cachedItem.width/120f;
			cachedH			 = cachedItem.height/120f;
			hasCachedWH 	 = true;
		}
		return super.getFarDistance();
	}
	
	@Override
	public void draw() {
		if (hidden || owner == null) {
			// Skip drawing!
			return;
		}
		
		// A key of 0 means no texture has been resolved yet, so the current texture file is loaded
		// first.
		if (texKey == 0) {
			setTextureFile(currentTexture);
		}
		
		if (TextureManager.instance.use(texKey, false)) {
			// Remembers the last key that bound successfully so that later frames can fall back to
			// it.
			prevTexKey = texKey;
		} else if (prevTexKey != 0 && TextureManager.instance.use(prevTexKey, false)) {
			// Fall back to the previous texture while the current one is unavailable
		} else {
			// Skip drawing!
			return;
		}
		
		Color finalColor;
		GameActivity gvc = CallCenter.getGameActivity();
		// While ground tiles or wall items are being placed, only tiles, walls and wall
		// decorations keep their colour. Everything else turns white with alpha capped at 50.
		if (modelIsCell && (gvc.isPlacingGroundTile() || gvc.isPlacingWallItems())) {
			if (cachedItem.isGroundTile() || cachedItem.isWallTile() || cachedItem.isWallDecoration()) {
				finalColor = color;
			} else {
				finalColor = new Color(255,255,255,Math.min(color.a, 50));
			}
			drawQuad(finalColor, 0.0f);
		} else if (newMoveModeSupported && modelIsCell && gvc.movingItem) {
	        // Items other than the one held by itemMoveView keep their RGB at alpha 127, while the
	        // moved cell draws with its full colour.
	        Color backgroundColor = new Color(color.r, color.g, color.b);
	        backgroundColor.a = 127;

			Cell ownerCell = null;
			if (owner != null) {
				ownerCell = (Cell)owner.model;
			}
			if (itemMoveView != null) {
                if (ownerCell != itemMoveView.cell) {
                    drawQuad(backgroundColor, 0.0f);
                } else {
                    drawQuad(color, 0.0f);
                }
            }
		} else if (pulsing) {
			// Pulse white alpha from 0 up to 255 and back down over one second
			float percent = (System.currentTimeMillis()%1000)/1000f;
			if (percent > 0.5f) {
				percent = 1.0f - percent;
			}
			percent *= 2.0f;
			// For example, 750 ms into the second gives 0.75, which folds to 0.25 and doubles to
			// 0.5, so the alpha is 127.
			int x = (int) (255f*percent);
			finalColor = new Color(255,255,255,x);
			drawQuad(finalColor, 0.0f);
		} else if (FASHION_STORY) {
			// fade everything except displays or racks while in those modes
			finalColor = new Color(255,255,255,Math.min(color.a, 50));
			if (modelIsCell && gvc.fadeAllButDisplays) {
				Cell cell = (Cell)owner.getModel();
				// A display still fades when it holds a secondary item that is not the current
				// order slot's item; the rack branch below applies the same rule.
				if (!cachedItem.isDisplay() || (cell.secondaryItemId > 0 && !cell.secondaryItemIsCurrentOrderSlotItem())) {
					// fade
					drawQuad(finalColor, 0.0f);
				} else {
					drawQuad(color, 0.0f);
				}
			} else if (modelIsCell && gvc.fadeAllButRacks) {
				Cell cell = (Cell)owner.getModel();
				if (!cachedItem.isRack() || (cell.secondaryItemId > 0 && !cell.secondaryItemIsCurrentOrderSlotItem())) {
					// fade
					drawQuad(finalColor, 0.0f);
				} else {
					drawQuad(color, 0.0f);
				}
			} else if ((gvc.fadeAllButRacks || gvc.fadeAllButDisplays) && owner != null && modelIsAvatar) {
				drawQuad(finalColor, 0.0f);
			} else {
				drawQuad(color, 0.0f);
			}
		} else {
			drawQuad(color, 0.0f);
		}
	}
	
    /**
     * The fixed shift is added here and subtracted by originalOffset, so a setOffset followed by
     * originalOffset returns the same coordinates up to float rounding. Both setters set dirty.
     */
    public void setOffset(Vertex offset_) {
        Vertex newOffset = Vertex.make(offset_);
		newOffset.x += 0.65f;
		newOffset.y += 0.5f;
		newOffset.z += 0.65f;
		
        offset.set(newOffset);
        dirty = true;
    }
    
    public void setOffset(float x, float y, float z) {
        Vertex newOffset = Vertex.make(x + 0.65f, y + 0.5f, z + 0.65f);
    
        offset.set(newOffset);
        dirty = true;
    }
    
    public Vertex originalOffset() {
        Vertex ret = Vertex.make(offset);
        ret.x -= 0.65f;
        ret.y -= 0.5f;
        ret.z -= 0.65f;
        return ret;
    }
}
