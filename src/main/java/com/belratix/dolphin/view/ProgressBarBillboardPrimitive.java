/*
 * Draws a camera-facing progress bar as a stack of textured layers, each rendered as one quad.
 * Each frame, draw() reads the clock, advances a fade-in completion value and a scroll time, and
 * builds the billboard quad. It shrinks that quad toward its centre while the fade-in is
 * incomplete, then passes it with the current progress to draw(Quad, ...) once per layer. That
 * method trims progress-following layers by the margins and the progress fraction, scrolls the
 * texture coordinates by time and issues the GL calls. setHidden(true) only records the exit
 * state, and the next draw() performs the hide.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class ProgressBarBillboardPrimitive extends FarmBillboardPrimitive {
    /**
     * Fill fraction. draw() clamps it into 0..1 every frame, and when selfUpdating is set it
     * overwrites it from the owner.
     */
    public float progress;
    /**
     * Rate at which stateChangeCompletion moves per unit of the GameContext clock; a frame delta
     * of 0.05 adds 0.5, so the fade-in completes in two such frames.
     */
    public static final float kProgressBarStateChangeSpeed = 10;
    /**
     * Insets for progress-following layers as fractions of the quad size, ordered left, top,
     * right, bottom; 0.1 on the left of a 100-wide quad moves its left edge 10 units in.
     */
    protected float[] margin = new float[4];
    
    /**
     * One layer of the bar. followsProgress layers are inset by the margins and cut to the
     * progress fraction, while other layers cover the full quad. The two speeds scroll the texture
     * coordinates per unit of accumulated time.
     */
    public static class ProgressLayer {
        public boolean followsProgress;
        public int texKey;
        public float uTranslationSpeed;
        public float vTranslationSpeed;
    };
    
    /**
     * Drawn in list order each frame, so a layer added later is drawn after the earlier ones.
     */
    protected ArrayList<ProgressLayer> layers;
    
    protected boolean animating;
    /**
     * Scroll clock, advanced only while animating.
     */
    protected double time;
    /**
     * Clock reading from the previous draw(); each frame's delta is measured from it.
     */
    protected double lastTime;
    enum ProgressBarState
    {
        ProgressBarEnter, ProgressBarExit
    };
    protected ProgressBarState drawState;
    protected Vertex lastPosition;
    /**
     * Fade-in amount in 0..1, used both as the draw alpha and to scale how far the quad is shrunk.
     */
    protected double stateChangeCompletion;
    protected float stateChangeSpeed;
    
    /**
     * When true, draw() pulls progress from the owner and hides the bar once it reaches 1.
     */
    protected boolean selfUpdating;
    
    public ProgressBarBillboardPrimitive(DriveStar star, float width, float height) {
        super(star);
        this.width = width;
        this.height = height;
        margin[0] = 0.0f;
        margin[1] = 0.0f;
        margin[2] = 0.0f;
        margin[3] = 0.0f;
        layers = new ArrayList<ProgressLayer>();
        animating = true;
        time = 0;
        // Starting from now keeps the first frame's delta small instead of spanning the whole
        // clock value.
        lastTime = GameContext.instance().nowAsDouble();
        drawState = ProgressBarState.ProgressBarEnter;
        stateChangeCompletion = 0;
        stateChangeSpeed = kProgressBarStateChangeSpeed;
        selfUpdating = false;
    }

    public void dealloc() {
        layers.clear();
        super.dealloc();
    }

    /**
     * Draws one layer into q, reassigning q's vertices in place, and draws nothing when the
     * layer's texture cannot be bound. For following layers u runs from 0 to progress while the
     * quad is cut to the same fraction, so the image is cropped rather than squeezed.
     */
    public void draw(Quad q, ProgressLayer layer, float progress, float time, float[] margin) {
        if (TextureManager.instance.use(layer.texKey)) {
            
            // fix the m, n coordinates of texture co-ord to be the corners of the quad
            float u1 = 0.0f;
            float v1 = 1.0f;
            float u2 = progress;
            float v2 = 0.0f;
            
            // based on progress bar's image (layer) we will decide the attribute(s) that will change
            if (!layer.followsProgress) { // layer doesn't change its look with change in progress    
                u2 = 1;
            }
            
            // get current height and width of quad;
            float width = q.vertex[0].distance(q.vertex[1]);
            // Edge lengths of the untrimmed quad; every margin is scaled by these, not by the
            // inset size.
            float height = q.vertex[1].distance(q.vertex[2]);
            
            // get normalized vector of width and height
            Vertex normalizedAdjustedX = q.vertex[1].subtract(q.vertex[0]).multiply(progress);
            // Direction vectors for the insets: X points from vertex 0 toward vertex 1 and Y from
            // vertex 2 toward vertex 1, both made unit length below.
            Vertex normalizedAdjustedY = q.vertex[1].subtract(q.vertex[2]);
            
            normalizedAdjustedX.normalize();
            normalizedAdjustedY.normalize();
            
            // Left pushes vertices 0 and 3 along X, top pulls 0 and 1 against Y, right pulls 1 and
            // 2 back along X, and bottom pushes 2 and 3 along Y.
            if (layer.followsProgress) { // if current image changes with progress then adjust the decoration of progress bar according to current progress

                // modify the quad according to the margins
                q.vertex[0] = q.vertex[0].add(normalizedAdjustedX.multiply(margin[0] * width));
                q.vertex[3] = q.vertex[3].add(normalizedAdjustedX.multiply(margin[0] * width));
                
                q.vertex[0] = q.vertex[0].subtract(normalizedAdjustedY.multiply(margin[1] * height));
                q.vertex[1] = q.vertex[1].subtract(normalizedAdjustedY.multiply(margin[1] * height));
                
                q.vertex[1] = q.vertex[1].subtract(normalizedAdjustedX.multiply(margin[2] * width));
                q.vertex[2] = q.vertex[2].subtract(normalizedAdjustedX.multiply(margin[2] * width));
                
                q.vertex[2] = q.vertex[2].add(normalizedAdjustedY.multiply(margin[3] * height));
                q.vertex[3] = q.vertex[3].add(normalizedAdjustedY.multiply(margin[3] * height));
            }
            
            // Recomputed from the inset corners, so the fill is a fraction of the inner width: a
            // 100-wide quad with 0.1 left and right margins at progress 0.5 gives 80 * 0.5 = 40,
            // putting the right edge at 10 + 40 = 50.
            normalizedAdjustedX = q.vertex[1].subtract(q.vertex[0]).multiply(progress);
            
            if (layer.followsProgress) { // if current image changes with progress then adjust the actual progress shown by progress bar according to current progress
                q.vertex[1] = q.vertex[0].add(normalizedAdjustedX);
                q.vertex[2] = q.vertex[3].add(normalizedAdjustedX);
            }
            
            // fix the m, n coordinates of texture co-ord to be at the corners of the quad
            u1 = u1 + (layer.uTranslationSpeed * time);
            // The same offset goes on both ends of each range, so the image scrolls without
            // stretching; uTranslationSpeed 0.5 at time 2 shifts u by 1.
            v1 = v1 + (layer.vTranslationSpeed * time);
            u2 = u2 + (layer.uTranslationSpeed * time);
            v2 = v2 + (layer.vTranslationSpeed * time);
            
            // Corners are written in the order 0, 1, 3, 2 so GL_TRIANGLE_STRIP forms the quad's
            // two triangles; texture coordinates follow that order.
            cachedQuad.vertexBuffer.put(0, q.vertex[0].x);
            cachedQuad.vertexBuffer.put(1, q.vertex[0].y);
            cachedQuad.vertexBuffer.put(2, q.vertex[0].z);
            cachedQuad.texBuffer.put(0, u1);
            cachedQuad.texBuffer.put(1, v1);
            
            cachedQuad.vertexBuffer.put(3, q.vertex[1].x);
            cachedQuad.vertexBuffer.put(4, q.vertex[1].y);
            cachedQuad.vertexBuffer.put(5, q.vertex[1].z);
            cachedQuad.texBuffer.put(2, u2);
            cachedQuad.texBuffer.put(3, v1);
            
            cachedQuad.vertexBuffer.put(6, q.vertex[3].x);
            cachedQuad.vertexBuffer.put(7, q.vertex[3].y);
            cachedQuad.vertexBuffer.put(8, q.vertex[3].z);
            cachedQuad.texBuffer.put(4, u1);
            cachedQuad.texBuffer.put(5, v2);
            
            cachedQuad.vertexBuffer.put(9, q.vertex[2].x);
            cachedQuad.vertexBuffer.put(10, q.vertex[2].y);
            cachedQuad.vertexBuffer.put(11, q.vertex[2].z);
            cachedQuad.texBuffer.put(6, u2);
            cachedQuad.texBuffer.put(7, v2);
            
            // With the color array off, the color set by glColor4f applies to the draw; afterwards
            // the color goes back to opaque white and the color array is re-enabled.
            GLWrapper.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
            GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, cachedQuad.vertexBuffer);
            GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, cachedQuad.texBuffer);

            GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            
            GLWrapper.gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            GLWrapper.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        }
    }

    // Methods
    public void stopAnimation() {
        // Freezes only the scroll clock; the fade-in keeps advancing.
        animating = false;
    }

    public void resumeAnimation() {
        animating = true;
    }

    public void setProgressLayerMargins(float left, float top, float right, float bottom) {
        margin[0] = left;
        margin[1] = top;
        margin[2] = right;
        margin[3] = bottom;
    }

    /**
     * Resolves the texture key at once and appends, so call order sets draw order.
     */
    public void addLayerWithTexture(String texPath, boolean followsProgress, float uTranslationSpeed, float vTranslationSpeed) {
        ProgressLayer layer = new ProgressLayer();
        layer.texKey = TextureManager.instance.texKeyForTexFile(texPath);
        layer.followsProgress = followsProgress;
        layer.uTranslationSpeed = uTranslationSpeed;
        layer.vTranslationSpeed = vTranslationSpeed;
        layers.add(layer);
    }

    /**
     * Showing resets lastTime when the bar was hidden, so the first delta leaves out the hidden
     * span and the fade-in does not jump straight to complete.
     */
    public void setHidden(boolean shouldBeHidden) {
        if (shouldBeHidden) {
            drawState = ProgressBarState.ProgressBarExit;
        } else {
            drawState = ProgressBarState.ProgressBarEnter;
            if (shouldBeHidden != this.hidden) {
                lastTime = GameContext.instance().nowAsDouble();
            }
            super.setHidden(false);
        }
    }

    /**
     * Per-frame entry point; in the exit state it only hides the base billboard.
     */
    public void draw() {
        if (drawState != ProgressBarState.ProgressBarExit) {
            if (selfUpdating) {
                if (owner != null) {
                    progress = owner.progress();
                }
                if (Double.compare(progress, 1.0d) >= 0) {
                    super.setHidden(true);
                    return;
                }
            }
            if (progress < 0.0) {
                progress = 0;
            }
            if (progress > 1.0) {
                progress = 1;
            }
            // Moving while entering restarts the fade-in from 0 at the new spot.
            if (!super.getPosition().equals(lastPosition) && drawState == ProgressBarState.ProgressBarEnter) {
                stateChangeCompletion = 0;
            }
            lastPosition = super.getPosition();
            double currentTime = GameContext.instance().nowAsDouble();
            double deltaTime = currentTime - lastTime;
            lastTime = currentTime;

            if (drawState == ProgressBarState.ProgressBarEnter) {
                // Example: completion 0.3, delta 0.05 and speed 10 give min(1, 0.3 + 0.5) = 0.8.
                stateChangeCompletion = Math.min(1.0, stateChangeCompletion + (stateChangeSpeed * deltaTime));
            } else {
                stateChangeCompletion = Math.max(0.0, stateChangeCompletion - (stateChangeSpeed * deltaTime));
            }
            if (animating) {
                time += deltaTime;
                // Wrapping keeps time, and with it the texture offsets, from growing without
                // limit.
                if (time > 1000) {
                    time = 0.0d;
                }
            }

            Size updatedSize = billBoardSize(billboardCenter());        //call base class billboard functionality for basic operation

            GLWrapper.gl.glColor4f(1.0F, 1.0F, 1.0F, (float) stateChangeCompletion);

            for (int i = 0; i < layers.size(); i++) {
                ProgressLayer layer = layers.get(i);
                Quad quad = billboardQuad();         
                // make more offset from center of action
                Vertex widthModifier = DriveEngine.currentScene.getCamera().rightVector.multiply((updatedSize.width / 16) * (1 - (float) stateChangeCompletion));
                // Shrink of 1/16 of the width and 1/4 of the height, scaled by the remaining fade;
                // width 160, height 40 and completion 0.5 move each corner 5 along right and 5
                // along up, and at completion 1 nothing moves.
                Vertex heightModifier = DriveEngine.currentScene.getCamera().upVector.multiply((updatedSize.height / 4)* (1 -  (float) stateChangeCompletion));
                // The signs move the corners toward each other: 0 and 3 gain right while 1 and 2
                // lose it, and 0 and 1 gain up while 2 and 3 lose it.
                quad.vertex[0] = quad.vertex[0].add(widthModifier).add(heightModifier);
                quad.vertex[1] = quad.vertex[1].subtract(widthModifier).add(heightModifier);
                quad.vertex[2] = quad.vertex[2].subtract(widthModifier).subtract(heightModifier);
                quad.vertex[3] = quad.vertex[3].add(widthModifier).subtract(heightModifier);
                draw(quad, layer, progress, (float) time, margin);
            }
            GLWrapper.gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            return;
        }
        super.setHidden(true);

    }
}
