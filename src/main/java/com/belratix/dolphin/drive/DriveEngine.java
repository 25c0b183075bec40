/*
 * Static entry points onto the one shared DriveScene held in currentScene, to which frame setup,
 * drawing and billboarding are forwarded unchanged. setupInitialOpenGLState, also run by the
 * constructor, puts the fixed-function pipeline into a known state through GLWrapper.gl, so that
 * field must already refer to a live context. takeScreenShotGivenOrientation reads the current
 * framebuffer in strips into an ARGB bitmap, and orientedCopy moves one pixel per call into a
 * rotated or mirrored destination.
 */
package com.belratix.dolphin.drive;

import android.graphics.Bitmap;
import android.util.Log;

import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class DriveEngine {
	
	
	public static DriveScene currentScene = DriveScene.instance();

	
	public DriveEngine() {
        setupInitialOpenGLState();
	}
	
	/**
	 * Buffers are row-major with srcWidth columns. For srcWidth 4, srcHeight 3 and pixel (1,2) the
	 * source index is 9; orientation 2 mirrors left-right to 10, 1 flips top-bottom to 1, 3 writes
	 * to 6 in a buffer srcHeight wide, and any other value transposes to 5.
	 */
	static void orientedCopy(int[] srcBuffer, int[] destBuffer, int x, int y, int srcWidth, int srcHeight, int orientation) {
	    int srcIndex = (y * srcWidth) + x;
	    int destIndex;
	    
	    if (orientation == 2) {
	        destIndex = (y * srcWidth) + (srcWidth - 1 - x);
	    } else if (orientation == 1) {
	        destIndex = ((srcHeight - 1 - y)* srcWidth) + x;
	    } else if (orientation == 3) {
	        destIndex = ((srcWidth - 1 - x) * srcHeight) + (srcHeight - 1 - y);
	    } else {
	        destIndex = (x * srcHeight) + y;
	    }
	    
	    destBuffer[destIndex] = srcBuffer[srcIndex];
	}

	public static void setupInitialOpenGLState()
    {
        GLWrapper.gl.glDisable(GL10.GL_BLEND);
        GLWrapper.gl.glDisable(GL10.GL_ALPHA_TEST);
        GLWrapper.gl.glDisable(GL10.GL_LIGHTING);
        GLWrapper.gl.glDisable(GL10.GL_FOG);
        GLWrapper.gl.glEnable(GL10.GL_CULL_FACE);
        GLWrapper.gl.glEnable(GL10.GL_DEPTH_TEST);
        GLWrapper.gl.glDepthMask(true);
        GLWrapper.gl.glEnable(GL10.GL_TEXTURE_2D);
        // The blend function is set even with blending off, so later code that only enables
        // GL_BLEND gets standard alpha blending.
        GLWrapper.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        GLWrapper.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        GLWrapper.gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    }
	
    public static Bitmap takeScreenShotGivenOrientation(int orientation) {
        
        float uiScale = 1.0f;
        
        int   width = (int) (ScreenMetrics.nativeWidth * uiScale);
        int   height = (int) (ScreenMetrics.nativeHeight * uiScale);
        
        // Reading in strips of at most 256 rows keeps the staging buffer at width*256 ints; a
        // 600-row screen is read as 256, 256 and 88 rows.
        int stripHeight = Math.min(height, 256);
        
        int pixelCount = width * height;
        // A zero width or height returns null before any allocation; callers must also handle null
        // after an OutOfMemoryError.
        if (pixelCount == 0) {
            return null;
        }
        
        int[] pixels;
        int[] outPixels;
        try {
            pixels = new int[width * stripHeight];
            outPixels = new int[pixelCount];
        } catch (OutOfMemoryError e) {
            Log.e("Storm8", "OutOfMemoryError in DriveEngine.takeScreenShotGivenOrientation while creating buffers for screenshot.");
            return null;
        }
            
        IntBuffer bufferWrapper = IntBuffer.wrap(pixels);
        int stripY = 0;
        while (stripY < height) {
            int curStripHeight = Math.min(height - stripY, stripHeight);
            
            GLWrapper.gl.glReadPixels(0, stripY, width, curStripHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bufferWrapper);
            
            // Flip the image and swap the red and blue color channels
            int pixelIndex = 0;
            // glReadPixels returns rows bottom-up, so GL row stripY lands at output row
            // height-1-stripY; with height 600 the first row read becomes row 599.
            int curScanLine = height - stripY - 1;
            for (int curY = 0; curY < curStripHeight; curY++) {
                for (int x = 0; x < width; x++) {
                    int pixelIn = pixels[pixelIndex];
                    
                    // Swaps the lowest and third bytes while keeping green and alpha, so
                    // 0xFF112233 becomes 0xFF332211.
                    int r = (pixelIn >> 16) & 0x000FF;
                    int g = pixelIn & 0x0FF00;
                    int b = (pixelIn << 16) & 0x0FF0000;
                    int a = pixelIn & 0xFF000000;
                    
                    int pixelOut = a | b | g | r;
                    
                    outPixels[(curScanLine * width) + x] = pixelOut;
                    pixelIndex++;
                }
                curScanLine--;
                // stripY advances once per row here, so the outer loop moves on by curStripHeight
                // rows per strip.
                stripY++;
            }
        }
        
        //Convert the buffer to a Bitmap
        try {
            // Requests collection around the full-size bitmap allocation; if it still fails, null
            // is returned.
            System.gc();
            Bitmap im = Bitmap.createBitmap(outPixels, width, height, Bitmap.Config.ARGB_8888);
             System.gc();
            return im;
        }
       
        catch (OutOfMemoryError e) {
            Log.e("Storm8", "OutOfMemoryError in DriveEngine.takeScreenShotGivenOrientation while creating Bitmap object for screenshot.");
            return null;
        }

    }
	
	
    public static void drawFrame(double secondsPassed) throws Exception {
	    currentScene.drawFrame(secondsPassed);
	}
    
    public static void setupNextFrame(double secondsPassed) {
       currentScene.setupNextFrame(secondsPassed); 
    }
   
    public static void billboard(CGPoint sizeOfRect, Vertex center, float rotationAngle, Quad output) {
        currentScene.billboard(sizeOfRect, center, rotationAngle, output);
    }
    
    
}
