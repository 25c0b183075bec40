package com.belratix.dolphin.drive;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.belratix.dolphin.drive.images.Color;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLWrapper {
	public static final int STATE_ALPHA_BLEND = 0;
	public static final int STATE_ALPHA_TEST = 1;
	public static final int STATE_DEPTH_TEST = 20;
	public static final int STATE_DEPTH_WRITE = 21;

	/** Floats per interleaved vertex: x, y, z, u, v, r, g, b, a. */
	private static final int INTERLEAVED_FLOATS = 9;

	public static GL11 gl;
	/** View points to GL pixels. */
	public static float scale = 1.0f;

	private static int viewWidth;
	private static int viewHeight;

	public static void initGLState(GL11 newGL) {
		gl = newGL;
		ResetClearColor();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glAlphaFunc(GL10.GL_GREATER, 0.0f);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_CULL_FACE);
	}

	public static void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/** The larger side of the view; before the view is sized (class initialisation, no GL yet), that of the display. */
	public static int largestDimension() {
		int largest = Math.max(viewWidth, viewHeight);
		if (largest > 0) {
			return largest;
		}
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		largest = Math.max(dm.widthPixels, dm.heightPixels);
		return largest > 0 ? largest : ScreenMetrics.largestDimension;
	}

	/** Clears to the scene's background colour (its top gradient colour). */
	public static void ResetClearColor() {
		Color c = DriveEngine.currentScene.topGradientColor;
		gl.glClearColor(c.r / 255.0f, c.g / 255.0f, c.b / 255.0f, c.a / 255.0f);
	}

	public static void SetState(int state, boolean on) {
		switch (state) {
		case STATE_ALPHA_BLEND:
			enable(GL10.GL_BLEND, on);
			break;
		case STATE_ALPHA_TEST:
			enable(GL10.GL_ALPHA_TEST, on);
			break;
		case STATE_DEPTH_TEST:
			enable(GL10.GL_DEPTH_TEST, on);
			break;
		case STATE_DEPTH_WRITE:
			gl.glDepthMask(on);
			break;
		default:
			break;
		}
	}

	private static void enable(int cap, boolean on) {
		if (on) {
			gl.glEnable(cap);
		} else {
			gl.glDisable(cap);
		}
	}

	/** Draws count vertices of an interleaved buffer (x, y, z, u, v, r, g, b, a per vertex); the colours only if useVertexColors. */
	public static void glDrawArraysWithVertexArray(FloatBuffer vertices, int mode, int first, int count, boolean useVertexColors) {
		int stride = INTERLEAVED_FLOATS * 4;
		FloatBuffer b = vertices.duplicate();
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		b.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, stride, b.slice());
		b.position(3);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, stride, b.slice());
		if (useVertexColors) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			b.position(5);
			gl.glColorPointer(4, GL10.GL_FLOAT, stride, b.slice());
		} else {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		gl.glDrawArrays(mode, first, count);
		if (useVertexColors) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
	}
}
