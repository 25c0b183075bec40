/*
 * Draws a camera-facing textured quad tied to an owning DriveStar and keeps it registered with the
 * current scene while it is visible. draw() resolves the texture, falls back to the last usable
 * one, applies an optional pulsing alpha and hands off to drawQuad. drawQuad calls updateQuad,
 * which rebuilds the cached native vertex and texture buffers when the billboard is dirty or its
 * size or owner position has changed. For billboards that are not constant-size, drawQuad also
 * re-runs a frustum test at intervals before issuing a four-vertex triangle strip. billboardQuad
 * builds a fresh quad with baseline alignment and UV cropping, which intersectsWithRay uses for
 * hit testing against the texture's pixel mask.
 */
package com.belratix.dolphin.drive;

import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

public class BillboardPrimitive extends Primitive {
    /**
     * Minimum gap, in the units of the scene's currentFrameStartTime, between frustum re-checks
     * while the billboard was last found inside the frustum.
     */
    public static final int FUSTUM_CULL_FREQUENCY = 250;
    public static final int BaseLineCenter = 0; ///< The default value, which treats the center of the billoard as the origin.
    public static final int BaseLineLeft = 0x01; ///< Treat the left-center of the billboard as the origin.
    public static final int BaseLineRight = 0x02; ///< Treat the right-center of the billboard as the origin.
    public static final int BaseLineTop = 0x04; ///< Treat the top-center of the billboard as the origin.
    public static final int BaseLineBottom = 0x08; ///< Treat the bottom-center of the billboard as the origin.
    /**
     * Values for layer; getLayer returns overrideLayer instead whenever it is non-zero.
     */
    public static final int ZERO_LAYER = 0;
    public static final int GROUND_LAYER = 2;
    public static final int EXPANSION_LAYER = 99;
    public static final int ITEM_LAYER = 100;
    public static final int STATUS_LAYER = 150;
    public static final int CURSOR_LAYER = 699;
    public static final int CURSOR_ITEM_LAYER = 700;
    public static final int CONFIRM_LAYER = 900;
    public static final int PROGRESS_BACKGROUND_LAYER = 1000;
    public static final int PROGRESS_FOREGROUND_LAYER = 1001;
    public static final int REWARD_LAYER = 1100;
    public static final int TUTORIAL_ARROW_LAYER = 1200;
    public static final int STATE_LAYER = 1150;

    private static final char[] BIT = {};

    public String currentTexture;
    /**
     * Last key that TextureManager accepted; draw() uses it while texKey's texture is not
     * available, and 0 means there is nothing to fall back to.
     */
    public int prevTexKey = 0;
    /**
     * 0 means not resolved; draw() then resolves it from currentTexture through setTextureFile.
     */
    public int texKey = 0;
    protected final Vertex offset = Vertex.make();
    private final Vertex lastOwnerPosition = Vertex.make();
    protected boolean hidden = false;
    protected final Vertex scale;
    public boolean constantSize;
    public boolean horizontalFlip;
    public boolean pulsing;
    protected boolean dirty;
    protected long lastFrustumCheckTime;
    protected boolean inFrustum;
    public final Color color;
    public int layer;
    public int priority;
    public int overrideLayer;

    private final Vertex billboardCenter = Vertex.make();
    private final CGPoint billboardPoint = new CGPoint();

    /**
     * Holds the flip state that the cached texture buffer was last written with, so updateQuad can
     * mirror u coordinates when only the flip changes.
     */
    private boolean lastHorizontalFlip = horizontalFlip;
    private Quad quad = new Quad();

    protected CachedQuad cachedQuad = new CachedQuad();
    public static class CachedQuad
    {
        public CachedQuad()
        {
            // 48 bytes hold 4 vertices × 3 floats × 4 bytes; the 32-byte buffer below holds 4 × 2
            // texture floats. Native byte order is used because GL reads these direct buffers as
            // they are.
            vertexByteBuffer = ByteBuffer.allocateDirect(48);
            vertexByteBuffer.order(ByteOrder.nativeOrder());
            vertexBuffer = vertexByteBuffer.asFloatBuffer();

            texByteBuffer = ByteBuffer.allocateDirect(32);
            texByteBuffer.order(ByteOrder.nativeOrder());
            texBuffer = texByteBuffer.asFloatBuffer();
        }

        ByteBuffer vertexByteBuffer;
        public FloatBuffer vertexBuffer;
        ByteBuffer texByteBuffer;
        public FloatBuffer texBuffer;

    }

    /**
     * Only used while pulsing; draw() changes only its alpha, so the RGB of color is ignored
     * during a pulse.
     */
    public final Color cachedColor = new Color(255, 255, 255, 255);
    public float width;
    public float height;
    public float u0, u1;
    public float v0, v1;
    protected final Vertex position;
    protected int baseLines;
    protected boolean modelIsAvatar;
    public double rotation;

    /**
     * Registers with DriveEngine.currentScene at once, so a scene must exist before any billboard
     * is built; the billboard starts visible, full-size and untinted.
     */
    public BillboardPrimitive(DriveStar owner) {
        super(owner);
        scale = Vertex.make();
        lastFrustumCheckTime = 0;
        inFrustum = true;
        constantSize = false;
        layer = ZERO_LAYER;
        priority = 0;
        overrideLayer = 0;
        color = new Color(255, 255, 255, 255);
        horizontalFlip = false;
        pulsing = false;
        scale.set(1.0f, 1.0f, 1.0f);
        width = 1.0f;
        height = 1.0f;
        u0 = 0.0f;
        u1 = 1.0f;
        v0 = 0.0f;
        v1 = 1.0f;
        position = Vertex.make(0f, 0f, 0f);
        dirty = true;
        color.set(255, 255, 255, 255);
        baseLines = BaseLineCenter;
        modelIsAvatar = false;
        DriveEngine.currentScene.registerBillboard(BillboardPrimitive.this);
    }

    public void setModelIsAvatar() {
        modelIsAvatar = true;
    }

    public void setWidth(float width) {
        this.width = width;
    }
    public float width() {
        return width;
    }
    public void setHeight(float height) {
        this.height = height;
    }
    public float height() {
        return height;
    }

    @Override
    public void dealloc()
    {
        // Unregisters first so the scene stops holding this billboard before the base class
        // releases it.
        DriveEngine.currentScene.unregisterBillboard(this);
        super.dealloc();
    }

    /** Enables or disables drawing of the billboard.
     *
     * @param hide Indicates whether the billboard should be hidden.
     */
    public void setHidden(boolean hide) {
        // The early return keeps repeated calls from registering or unregistering twice.
        if (hidden == hide) {
            return;
        }
        hidden = hide;
        if (hidden) {
            DriveEngine.currentScene.unregisterBillboard(BillboardPrimitive.this);
        } else {
            DriveEngine.currentScene.registerBillboard(BillboardPrimitive.this);
        }
    }

    /** Calculates the world coordinate of the center of this billboard.
     *
     * @return The calculated world coordinate for the center of this billboard.
     */
    public Vertex billboardCenter() {
        // The y coordinate comes from offset.y alone; position.y and the owner's y are ignored.
        // Example: position (1,0,2), owner (10,5,20), offset (0,3,0) gives (11,3,22). Any missing
        // piece gives the origin.
        return ((owner != null) && (owner.getPosition() != null) && (position != null) && (offset != null)) ? Vertex.make(
                (position.x + owner.getPosition().x) + offset.x,
                offset.y,
                (position.z + owner.getPosition().z) + offset.z) : Vertex.make();
    }

    /**
     * The sqrt(2) factor is applied to both sides, and the last two steps reduce to multiplying by
     * (u1 - u0) and (v1 - v0). Example: width 2, scale 1 and u from 0.25 to 0.75 gives w = 1.414 ×
     * 2 × 0.5 ≈ 1.414. Constant-size billboards grow with camera distance over the screen's
     * largest dimension, scaled by a further 0.75 in orientations 1 and 2.
     */
    public Size billBoardSize(Vertex center) {
        float w, h;
        if (constantSize) {
            Vertex cameraPosition = DriveEngine.currentScene.cameraPosition();
            float mult = (center.distance(cameraPosition) / (ScreenMetrics.largestDimension * 1.05f));
            if (CallCenter.getGameActivity().glview.orientation == 1 || CallCenter.getGameActivity().glview.orientation == 2)  mult *= 0.75f;
            w = 2.0f * (float)Math.sqrt(2.0) * mult * width * scale.x;
            h = 2.0f * (float)Math.sqrt(2.0) * mult * height * scale.y;
        } else {
            w = scale.x * (float)Math.sqrt(2.0) * width;
            h = scale.y * (float)Math.sqrt(2.0) * height;
        }

        w *= (1 - u0) - (1 - u1);
        h *= (1 - v0) - (1 - v1);
        return new Size(w, h);
    }

    public Quad billboardQuad() {
        Vertex center = billboardCenter();
        Quad q = DriveEngine.currentScene.camera.cameraFacingQuad(billBoardSize(center), center, (float)rotation);

        // align billboard to origin
        Vertex shift = Vertex.make(0.0f, 0.0f, 0.0f);
        // Left beats Right and Bottom beats Top when both flags of a pair are set; one horizontal
        // and one vertical shift can combine, moving all four corners by half an edge.
        if ((baseLines & BaseLineLeft) != 0) {
            // subtract center
            shift = q.vertex[1].subtract(q.vertex[0]).multiply(0.5f);
        }
        else if ((baseLines & BaseLineRight) != 0) {
            // add center
            shift = q.vertex[0].subtract(q.vertex[1]).multiply(0.5f);
        }
        if ((baseLines & BaseLineBottom) != 0) {
            // bottomLeft - center, then add
            shift = shift.add(q.vertex[3].subtract(q.vertex[0]).multiply(0.5f));
        }
        else if ((baseLines & BaseLineTop) != 0) {
            // add center, topLeft -bottomLeft
            shift = shift.add(q.vertex[0].subtract(q.vertex[3]).multiply(0.5f));
        }

        for (int i = 0; i < 4; ++i) {
            q.vertex[i] = q.vertex[i].add(shift);
        }

        Vertex right = q.vertex[1].subtract(q.vertex[0]);
        Vertex up = q.vertex[2].subtract(q.vertex[1]);
        right.normalize();
        up.normalize();

        // Offset of the cropped UV region's midpoint from the texture centre. Example: u0 = 0.25
        // and u1 = 1 give 0.625 - 0.5 = 0.125, so the quad moves right by width × 0.125 × sqrt(2)
        // and the visible part stays where it would sit in the full image.
        float centerXoffset = (u1 - u0)/2.0f + u0 - 0.5f;
        float centerYoffset = (v1 - v0)/2.0f + v0 - 0.5f;
        Vertex uOffset = right.multiply(width*centerXoffset*(float)Math.sqrt(2.0));
        Vertex vOffset = up.multiply(height*centerYoffset*(float)Math.sqrt(2.0));

        // When flipped, u0 and u1 swap at every corner and the horizontal offset is negated, so
        // the crop is mirrored too.
        if (horizontalFlip) {
            q.u[0] = u1; q.v[0] = v0;
            q.u[1] = u0; q.v[1] = v0;
            q.u[2] = u0; q.v[2] = v1;
            q.u[3] = u1; q.v[3] = v1;
            Vertex uvOffset = vOffset.subtract(uOffset);
            q.vertex[0] = q.vertex[0].add(uvOffset);
            q.vertex[1] = q.vertex[1].add(uvOffset);
            q.vertex[2] = q.vertex[2].add(uvOffset);
            q.vertex[3] = q.vertex[3].add(uvOffset);
        } else {
            q.u[0] = u0; q.v[0] = v0;
            q.u[1] = u1; q.v[1] = v0;
            q.u[2] = u1; q.v[2] = v1;
            q.u[3] = u0; q.v[3] = v1;
            Vertex uvOffset = vOffset.add(uOffset);
            q.vertex[0] = q.vertex[0].add(uvOffset);
            q.vertex[1] = q.vertex[1].add(uvOffset);
            q.vertex[2] = q.vertex[2].add(uvOffset);
            q.vertex[3] = q.vertex[3].add(uvOffset);
        }

        return q;
    }

    /** Gets whether this billboard is hidden.
     *
     * @return A boolean value indicating whether this billboard is hidden.
     */
    public boolean isHidden() {
        return(hidden);
    }

    /** Sets the scaling of this billboard.
     *
     * @param newScale The vertex indicating the width and height scaling to apply to the billboard.
     */
    public void setScale(Vertex newScale) {
        scale.set(newScale);
        dirty = true;
    }

    /** Sets the scaling of this billboard.
     *
     * @param x The width scaling to apply to the billboard.
     * @param y The height scaling to apply to the billboard.
     * @param z The depth scaling to apply to the billboard.
     */
    public void setScale(float x, float y, float z) {
        scale.set(x, y, z);
        dirty = true;
    }

    /** Sets the scaling of this billboard.
     *
     * @param ratio The ratio stretching to apply along the different billboard axes.
     */
    public void setScale(float ratio) {
        setScale(ratio, ratio, ratio);
    }

    /** Gets the scaling information for this billboard.
     *
     * @return A Vertex object containing the scaling information of this billboard.
     */
    public Vertex getScale()
    {
        return Vertex.make(scale);
    }

    /** Sets the relative drawing position of this billboard.
     *
     * @param newOffset The new drawing offset of this billboard relative to the parent's
     * origin.
     */
    public void setOffset(Vertex newOffset) {
        offset.set(newOffset);
        dirty = true;
    }

    /** Sets the relative drawing position of this billboard.
     *
     * @param x The new x offset in units to which to move this billboard.
     * @param y The new y offset in units to which to move this billboard.
     * @param z The new z offset in units to which to move this billboard.
     */
    public void setOffset(float x, float y, float z) {
        offset.set(x, y, z);
        dirty = true;
    }

    /** Gets the relative drawing offset for this billboard.
     *
     * @return Returns a Vertex containing this billboard's relative drawing offset to the
     * parent's position.
     */
    public Vertex getOffset() {
        return(Vertex.make(offset));
    }

    /**
     * Returns the sum of x and z plus half of the cached sizes. Example: position (1,0,2), owner
     * (3,0,4) and cachedW = cachedH = 2 give 1+3+1+2+4+1 = 12. Avatars force both cached sizes to
     * 1.5, and without an owner the raw x and z are counted twice.
     */
    public float getFarDistance() {
        if (position == null) {
            return 0;
        }
        if (modelIsAvatar) {
            cachedW = 1.5f;
            cachedH = 1.5f;
            hasCachedWH = true;
        }
        DriveStar curOwner = owner;
        if (curOwner == null) {
            // When owner is null, use the raw position for computing the far distance.
            return((float)(position.x * 2 + cachedW * 0.5f + (position.z) * 2 + cachedH * 0.5));
        }
        return((float)(position.x + curOwner.getPosition().x + cachedW * 0.5f + (position.z + curOwner.getPosition().z) + cachedH * 0.5));
    }


    /**
     * Calls owner.position() directly, so an owner is required. Changes in width, height or owner
     * position since the last build mark the quad dirty even when no setter was called.
     */
    protected void updateQuad(float angle)
    {
        Vertex ownerPosition = owner.position();
        if (lastWidth != width || lastHeight != height || ownerPosition.x != lastOwnerPosition.x || ownerPosition.y != lastOwnerPosition.y || ownerPosition.z != lastOwnerPosition.z)
        {
            dirty = true;
        }
        if (dirty)
        {
            // Center and size are first computed into shared scratch objects so they can be
            // compared with the stored values before anything is rebuilt.
            sharedBillboardCenter.set((position.x + owner.position().x) + offset.x, offset.y, (position.z + owner.position().z) + offset.z);

            float w, h;
            if (constantSize)
            {
                Vertex cameraPosition = DriveEngine.currentScene.cameraPosition();
                float mult = billboardCenter.distance(cameraPosition) / ScreenMetrics.largestDimension * 1.05f * 0.75f;
                w = 2.0f * (float)Math.sqrt(2.0) * mult * width * scale.x;
                h = 2.0f * (float)Math.sqrt(2.0) * mult * height * scale.y;
            }
            else
            {
                w = scale.x * (float)Math.sqrt(2.0) * width;
                h = scale.y * (float)Math.sqrt(2.0) * height;
            }

            sharedBillboardPoint.x = w;
            sharedBillboardPoint.y = h;

            // DriveEngine.billboard runs only when the center or size actually changed. Otherwise
            // only a pending flip change is applied to the texture buffer.
            if(!sharedBillboardCenter.equals(billboardCenter) || !sharedBillboardPoint.equals(billboardPoint))
            {
                billboardCenter.set(sharedBillboardCenter);
                billboardPoint.set(sharedBillboardPoint);

                DriveEngine.billboard(billboardPoint, billboardCenter, angle, quad);
                if (horizontalFlip)
                {
                    // Flipping maps each u to 1 - u, which mirrors across the full 0..1 texture
                    // range.
                    for(int i = 0; i < 4; ++i)
                    {
                        quad.u[i] = 1f - quad.u[i];
                    }
                }
                lastHorizontalFlip = horizontalFlip;

                // Corners are written in order 0, 1, 3, 2 so that the triangle strip forms two
                // triangles covering the quad. Corner slot k takes vertex floats 3k to 3k+2 and
                // texture floats 2k to 2k+1.
                cachedQuad.vertexBuffer.put(0, quad.vertex[0].x);
                cachedQuad.vertexBuffer.put(1, quad.vertex[0].y);
                cachedQuad.vertexBuffer.put(2, quad.vertex[0].z);

                cachedQuad.texBuffer.put(0, quad.u[0]);
                cachedQuad.texBuffer.put(1, quad.v[0]);

                cachedQuad.vertexBuffer.put(3, quad.vertex[1].x);
                cachedQuad.vertexBuffer.put(4, quad.vertex[1].y);
                cachedQuad.vertexBuffer.put(5, quad.vertex[1].z);

                cachedQuad.texBuffer.put(2, quad.u[1]);
                cachedQuad.texBuffer.put(3, quad.v[1]);

                cachedQuad.vertexBuffer.put(6, quad.vertex[3].x);
                cachedQuad.vertexBuffer.put(7, quad.vertex[3].y);
                cachedQuad.vertexBuffer.put(8, quad.vertex[3].z);

                cachedQuad.texBuffer.put(4, quad.u[3]);
                cachedQuad.texBuffer.put(5, quad.v[3]);

                cachedQuad.vertexBuffer.put(9, quad.vertex[2].x);
                cachedQuad.vertexBuffer.put(10, quad.vertex[2].y);
                cachedQuad.vertexBuffer.put(11, quad.vertex[2].z);

                cachedQuad.texBuffer.put(6, quad.u[2]);
                cachedQuad.texBuffer.put(7, quad.v[2]);
            }
            else
            {
                // lastHorizontalFlip stores value of horizontalFlip in prev frame;
                // it is used to detect horizontalFlip flip.
                if(lastHorizontalFlip != horizontalFlip)
                {
                    for(int i = 0; i < 4; ++i)
                    {
                        quad.u[i] = 1f - quad.u[i];
                    }
                    lastHorizontalFlip = horizontalFlip;

                    // Only the u entries, at the even texture indices, change when the flip
                    // toggles.
                    cachedQuad.texBuffer.put(0, quad.u[0]);
                    cachedQuad.texBuffer.put(2, quad.u[1]);
                    cachedQuad.texBuffer.put(4, quad.u[3]);
                    cachedQuad.texBuffer.put(6, quad.u[2]);
                }
            }

            // Records the values that the next call compares against to detect a change.
            lastWidth = width;
            lastHeight = height;
            lastOwnerPosition.set(ownerPosition);
            dirty = false;
        }
    }

    /**
     * Constant-size billboards skip culling. Others re-test whenever the last result was outside
     * the frustum or the interval has passed, using a radius of 0.75 × sqrt(scaled area); for a 2
     * × 2 billboard at scale 1 that is 1.5.
     */
    protected void drawQuad(Color c, float angle) {
        updateQuad(angle);
        if (!constantSize) {
            if (!inFrustum || (DriveEngine.currentScene.currentFrameStartTime - lastFrustumCheckTime) > FUSTUM_CULL_FREQUENCY) {
                inFrustum = DriveEngine.currentScene.camera.sphereInFrustum(billboardCenter, (float)(0.75 * Math.sqrt(width * scale.x * height * scale.y)));
                lastFrustumCheckTime = DriveEngine.currentScene.currentFrameStartTime;
            }
            if (!inFrustum) {
                return;
            }
        }
        // Color channels are stored as 0..255 and normalized for GL; the color is reset to white
        // afterwards so later drawing is not tinted.
        GLWrapper.gl.glColor4f(c.r / 255f, c.g / 255f, c.b / 255f, c.a / 255f);
        GLWrapper.gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GLWrapper.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GLWrapper.gl.glDisableClientState(GL11.GL_COLOR_ARRAY);

        GLWrapper.gl.glVertexPointer(3, GL11.GL_FLOAT, 0, cachedQuad.vertexBuffer);
        GLWrapper.gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, cachedQuad.texBuffer);
        GLWrapper.gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);

        GLWrapper.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Sizes used only by getFarDistance; they are set through setCachedBaseSize or forced for
     * avatars.
     */
    protected float cachedW;
    protected float cachedH;
    protected boolean hasCachedWH;

    private float lastWidth;
    private float lastHeight;

    public void setCachedBaseSize(float cachedWidth, float cachedHeight) {
        cachedW = cachedWidth;
        cachedH = cachedHeight;
        hasCachedWH = true;
    }

    /** Draws the billboard.
     * This method is used by Scene to draw the billboard.
     */
    public void draw() {
        // Hidden or ownerless billboards draw nothing; drawQuad would fail without an owner.
        if (hidden || owner == null) {
            return;
        }

        // Assign texture
        if (texKey == 0)
            setTextureFile(currentTexture);
        // If the current texture is not usable, the previously accepted key is bound so the
        // billboard keeps its old look instead of vanishing.
        if (!TextureManager.instance.use(texKey)) {
            // Fall back to the previously loaded texture while the
            // current one is not available.
            if (prevTexKey == 0) {
                return;
            }
            if (!TextureManager.instance.use(prevTexKey))
                return;
        } else {
            prevTexKey = texKey;
        }


        // Alpha follows a triangle wave over each 1000 ms: at 250 ms pct becomes 0.5 (alpha 127),
        // at 500 ms 1.0 (alpha 255) and at 0 ms 0.
        if (pulsing) {
            float pct = System.currentTimeMillis() % 1000;
            pct /= 1000.0f;
            if (pct > 0.5f) {
                pct = 1.0f - pct;
            }
            pct = pct*2.0f;
            int x = (int)(255 * pct);

            cachedColor.a = (short)x;

            drawQuad(cachedColor, 0);
        } else {
            drawQuad(color, 0);
        }
    }

    /** Sets the texture used by this billboard.
     * @param newTexFileName The name of the new texture file. (e.g. "white.png")
     * <br> When this file name is equal to "empty", the billboard will be hidden.
     */
    public void setTextureFile(String newTexFileName) {
        // The scene is marked dirty only when the name actually changes, including a change to
        // null. A null name leaves texKey and the hidden state as they were, while "empty" clears
        // the key and hides the billboard.
        boolean dirtyScene = (newTexFileName == null && currentTexture != null)
            || (newTexFileName != null && !newTexFileName.equals(currentTexture));
        currentTexture = newTexFileName;
        if (newTexFileName != null) {
            if (newTexFileName.equals("empty")) {
                texKey = 0;
                setHidden(true);
            } else {
                texKey = TextureManager.instance.texKeyForTexFile(newTexFileName);
                setHidden(false);
            }
        }
        if (dirtyScene) {
            DriveEngine.currentScene.dirtyScene();
        }
        dirty = true;
    }

    /**
     * Builds a fresh quad rather than using the cached buffers, so baselines, rotation and UV
     * offsets all count. A hit also needs the texture's pixel mask to be set at the intersected
     * UV.
     */
    public boolean intersectsWithRay(Line touchLine, Vertex intersection) {
        Quad q = billboardQuad();
        Vertex uv;
        Triangle t = new Triangle();

        if(touchLine.intersectsQuad(q, intersection, t)) {
            uv = t.getUVFromVertex(intersection);

            return(TextureManager.instance.getTextureUVPixelMask(texKey, uv.x, uv.y));
        } else {
            return false;
        }
    }

    public int getLayer() {
        return overrideLayer != 0 ? overrideLayer : layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    @Override
    public void setPosition(Vertex position) {
        this.position.set(position);
        dirty = true;
    }

    @Override
    public void setPosition(float x, float y, float z) {
        this.position.set(x, y, z);
        dirty = true;
    }

    @Override
    public Vertex getPosition() {
        // Gives the owner-relative position without the offset; missing parts or an exception give
        // the origin.
        try {
            return((position != null) && (owner != null) && (owner.position != null)) ? Vertex.make(position.x + owner.position.x, position.y + owner.position.y, position.z + owner.position.z) : Vertex.make();
        } catch (Exception e) {
        }
        return Vertex.make();
    }

    /**
     * Scratch values reused by updateQuad, so per-frame comparisons allocate nothing.
     */
    private final Vertex sharedBillboardCenter = Vertex.make();
    private final CGPoint sharedBillboardPoint = new CGPoint();
    /**
     * Fills the caller's vertex and resets it first, so it holds the origin when any part is
     * missing.
     */
    public void getPosition(Vertex position) {
        position.reset();
        try {
            if ((this.position != null) && (owner != null) && (owner.position != null))
                position.set(this.position.x + owner.position.x, this.position.y + owner.position.y, this.position.z + owner.position.z);
        } catch (Exception e) {
        }
    }

    /**
     * Sets hidden directly without unregistering. A later setHidden(true) is then a no-op, and
     * setHidden(false) registers the billboard again.
     */
    public void billboardClearedByGLRefresh() {
        hidden = true;
    }

    public void setColor(Color color) {
        this.color.set(color);
    }

    public void setColor(int r, int g, int b) {
        this.color.set(r, g, b, this.color.a);
    }

    /**
     * Takes effect on the next draw, since color is read each frame and no dirty flag is needed.
     */
    public void setAlpha(short a) {
        color.a = a;
    }


    @Override
    public Primitive deepCopy()
    {
        // The constructor registers the copy, and copying a hidden state then unregisters it.
        // setLayer receives the effective layer, and overrideLayer is copied as well. baseLines,
        // modelIsAvatar, the cached sizes and prevTexKey are not copied.
        BillboardPrimitive copy = new BillboardPrimitive(owner);
        copy.setPosition(position);
        copy.texKey = this.texKey;
        Vertex offset = getOffset();
        copy.setOffset(offset);
        copy.width = this.width;
        copy.height = this.height;
        copy.setHidden(isHidden());
        copy.setScale(getScale());
        copy.setLayer(getLayer());
        copy.priority = priority;
        copy.color.set(color);
        copy.constantSize = constantSize;
        copy.u0 = u0;
        copy.u1 = u1;
        copy.v0 = v0;
        copy.v1 = v1;
        copy.horizontalFlip = horizontalFlip;
        copy.currentTexture = currentTexture;
        copy.overrideLayer = overrideLayer;
        copy.pulsing = pulsing;
        copy.rotation = rotation;
        return copy;
    }

    public void setupWithView(StormHashMap view) {
        setupWithView(view, false);
    }

    /**
     * Non-positive width or height values keep the current size. The offset's y is always set to
     * 0, and skipTexture leaves the current texture untouched.
     */
    public void setupWithView(StormHashMap view, boolean skipTexture) {
        if (view != null) {
            float w = view.getFloat("width");
            if(w > 0)
            {
                width = w;
            }

            float h = view.getFloat("height");
            if(h > 0)
            {
                height = h;
            }

            this.setOffset(Vertex.make(
                view.getFloat("offsetX"),
                0,
                view.getFloat("offsetZ")
            ));
            if (!skipTexture) {
                setTextureFile(view.getString("texture"));
            }
            dirty = true;
        }
    }
}
