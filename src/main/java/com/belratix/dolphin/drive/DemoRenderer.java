/*
 * Drives a GLSurfaceView frame loop for the drive scene. On surface creation it records the GL
 * thread, initialises the texture manager, optionally sets an exterior background, raises the
 * thread priority and builds the quad buffers. Each frame then waits out the cycle set by
 * setFrameRate, measures the real rate, resets fixed-function state, advances and draws
 * DriveEngine.currentScene with a fixed step, and releases unused textures. drawQuad reuses the
 * two shared buffers, so it needs initQuadDraw to have run and belongs on the GL thread.
 */
package com.belratix.dolphin.drive;

import android.opengl.GLSurfaceView;

import com.belratix.base.RootAppBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class DemoRenderer   implements GLSurfaceView.Renderer {
	private static final long REPORT_CYCLE = 60000;
	float currentFrameRate;
	Thread glThread;
	FloatBuffer				texCoordsBuffer;
	FloatBuffer				verticesBuffer;
	final int farmSize = 20;
	GLView parent = null;
	
	DemoRenderer() {

	}
	
	public void setParent(GLView parent) {
		this.parent = parent;
	}
		
	public void setViewSize(int width, int height) {
		GLWrapper.setViewSize(width, height);
	}
	
	public void handleTouches() {
	}
	
	long frameCycle = 0; // in msecs
	/**
	 * Stores the target interval in whole milliseconds, truncated, so a rate of 30 gives 33 ms;
	 * while it stays 0 the draw loop never sleeps.
	 */
	public void setFrameRate(float rate) {
		frameCycle = (long)(1000.0f/rate);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Recorded as the thread running this GL context; this is the only place in the class that
		// sets it.
		glThread = Thread.currentThread();

		//step 1: initialize the texture manager
		TextureManager.instance.init();

		if (RootAppBase.FARM_STORY()) {
			//step 2 : load the custom exterior background
			DriveEngine.currentScene.setCustomExteriorBackground("grassloop.s8i");
		}

		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		// The cast requires the context to provide the GL11 interface, otherwise it throws
		// ClassCastException.
		GLWrapper.initGLState( (GL11) gl);

		initQuadDraw();
		
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                  GL10.GL_NICEST);
        
        gl.glShadeModel(GL10.GL_FLAT);
        
        frames		= 0L;
        reportTime	= 0L;

	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
	}

	public void initQuadDraw() {
        //create vertex and texture coordinate buffers for the quad
        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        verticesBuffer = vbb.asFloatBuffer();
        verticesBuffer.position(0); 
        
        ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        texCoordsBuffer = tbb.asFloatBuffer();
        texCoordsBuffer.position(0);
	}

	public void drawQuad(GL10 gl, float x1, float y1, float z1, float x2, float y2, float z2, float tiles_x, float tiles_y) {
	    //update vertex buffer for quad
	    float quadVertexBuffer[] = {  x1, y1, z2,	x2, y1, z2,
	    		                      x1, y1, z1,	x2, y1, z1 };
	    verticesBuffer.position(0);
	    verticesBuffer.put(quadVertexBuffer);
	    // Rewinding after put matters because glVertexPointer reads from the buffer's current
	    // position, which put left at the end.
	    verticesBuffer.position(0);
		    
		    //update texture buffer for quad
	    float texCoords[] = { 0.0f, 0.0f, tiles_x, 0.0f,
	                          0.0f, tiles_y, tiles_x, tiles_y };
	    texCoordsBuffer.position(0);
	    texCoordsBuffer.put(texCoords);
	    texCoordsBuffer.position(0);
		    
		    //draw quad
	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);
	    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordsBuffer);
	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	private long	lastRenderTime	= 0;
	private long	frames			= 0;
	private long	reportTime		= 0;
	@Override
	public void onDrawFrame(final GL10 gl)    {
		// Sleeps only for what remains of the cycle: with frameCycle 33 and 20 ms since the last
		// frame it sleeps 13 ms, a late frame skips the sleep, and an interrupt just ends the
		// sleep early.
		long nextRenderTime = lastRenderTime + frameCycle;
		long sleepTime = nextRenderTime - System.currentTimeMillis();
		if (sleepTime > 0) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
			}
		}
		long currentTime = System.currentTimeMillis();
		long cycle = (currentTime - lastRenderTime);
		
		// The rate comes from the measured gap, so 40 ms gives 25 fps; a zero gap keeps the
		// previous rate instead of dividing by zero.
		if (cycle > 0)
		currentFrameRate = 1000 / (float)cycle;

        lastRenderTime   = currentTime;


		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthMask(true);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glColor4f(1, 1, 1, 1);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);		
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_FOG);
        

    	gl.glColor4f(0.5f, 0.1f, 0.5f, 1.0f);

// Render scene/background
        
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        
        gl.glEnable( GL10.GL_BLEND );
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// draw basic white color.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);


		// fixed time step of one frame at 30 fps
		float timePassed = 0.033333335f;

		DriveEngine.currentScene.setupNextFrame(timePassed);
    	// Exceptions from drawing are printed and swallowed so the closing state reset and texture
    	// release still run every frame.
    	try {
			DriveEngine.currentScene.drawFrame(timePassed);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        //restore all the OpenGL settings that were modified
        gl.glDepthMask(true);
        gl.glEnable(GL10.GL_DEPTH_TEST);
		
        TextureManager.instance.releaseUnusedTexture();

	}
}
