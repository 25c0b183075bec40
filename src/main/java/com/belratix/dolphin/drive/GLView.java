package com.belratix.dolphin.drive;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;

public class GLView extends GLSurfaceView {
	private static final float DEFAULT_FRAME_RATE = 30.0f;

	/** The device orientation the scene is drawn for (1, 2 portrait; 3, 4 landscape). */
	public int orientation;

	private final DemoRenderer renderer;

	public GLView(Context context, RawInputHandler inputHandler) {
		super(context);
		renderer = new DemoRenderer();
		renderer.setParent(this);
		renderer.setFrameRate(DEFAULT_FRAME_RATE);
		setPreserveEGLContextOnPause(true);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setOnTouchListener(inputHandler);
	}

	public void setViewSize(int width, int height) {
		renderer.setViewSize(width, height);
	}

	/** Resumes the GL thread and draws continuously. */
	public void startRendering() {
		onResume();
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	/** Stops drawing and pauses the GL thread. */
	public void stopRendering() {
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		onPause();
	}

	public boolean isCurrentGLThread() {
		return Thread.currentThread() == renderer.glThread;
	}

	public float getCurrentFrameRate() {
		return renderer.currentFrameRate;
	}

	public void setFrameRate(float rate) {
		renderer.setFrameRate(rate);
	}

	/** Frees the textures and the scene's GL resources, on the GL thread. */
	public void releaseResource() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				TextureManager.instance.releaseResource();
				DriveEngine.currentScene.releaseResource();
			}
		});
	}
}
