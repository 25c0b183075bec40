// Stand-in for the device's GL host under Robolectric: a GLSurfaceView there never gets a surface, so its GLThread
// never calls the renderer. This shadow keeps the renderer and the queued events, and drawFrames drives
// onSurfaceCreated, onSurfaceChanged and onDrawFrame with the GL11 stand-in of FakeGL. Registered for the whole suite
// and the start runner (robolectric.properties).
package stub.glhost;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class GLHostShadow extends ShadowGLSurfaceView {
	private GLSurfaceView.Renderer renderer;
	private final List<Runnable> queuedEvents = new ArrayList<Runnable>();
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean renderRequested;
	private boolean paused;
	private boolean surfaceCreated;
	private int surfaceWidth = -1, surfaceHeight = -1;
	private final GL10 gl = FakeGL.create();

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		synchronized (queuedEvents) {
			queuedEvents.add(r);
		}
	}

	@Implementation
	protected void requestRender() {
		renderRequested = true;
	}

	@Implementation
	protected void setRenderMode(int mode) {
		renderMode = mode;
	}

	@Implementation
	@Override
	protected void onPause() {
		paused = true;
	}

	@Implementation
	@Override
	protected void onResume() {
		paused = false;
	}

	/** Runs the queued events, then draws up to n frames at the given surface size, as the GL thread would. */
	public void drawFrames(int width, int height, int n) {
		runQueuedEvents();
		if (renderer == null) {
			return;
		}
		if (!surfaceCreated) {
			renderer.onSurfaceCreated(gl, null);
			surfaceCreated = true;
		}
		if (width != surfaceWidth || height != surfaceHeight) {
			surfaceWidth = width;
			surfaceHeight = height;
			renderer.onSurfaceChanged(gl, width, height);
		}
		for (int i = 0; i < n; i++) {
			runQueuedEvents();
			if (paused || (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY && !renderRequested)) {
				continue;
			}
			renderRequested = false;
			renderer.onDrawFrame(gl);
		}
	}

	private void runQueuedEvents() {
		while (true) {
			Runnable r;
			synchronized (queuedEvents) {
				if (queuedEvents.isEmpty()) {
					return;
				}
				r = queuedEvents.remove(0);
			}
			r.run();
		}
	}

	public static GLHostShadow of(GLSurfaceView view) {
		return (GLHostShadow) Shadow.extract(view);
	}
}
