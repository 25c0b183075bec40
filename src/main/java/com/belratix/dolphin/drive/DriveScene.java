/*
 * Keeps one shared scene that owns the camera, a list of camera-facing billboards and model groups
 * keyed by texture, and turns them into GL draw calls each frame. A frame needs setupNextFrame
 * first, which re-sorts billboards and rebuilds the layer-ordered model map when their dirty flags
 * are set, and then drawFrame. drawFrame draws the optional ground texture, then the model groups,
 * then the optional grid border, and then the billboards with blending on and depth writes off.
 * Billboard registration is posted to the GL thread so the list only changes there. Screen input
 * is turned into world positions by casting a camera ray onto a horizontal plane.
 */
package com.belratix.dolphin.drive;

import android.graphics.Point;

import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Plane;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

public class DriveScene {
	private static DriveScene sceneInstance = null;

	/**
	 * Orders billboards by layer, then by far distance, then by x, then by z, then by priority,
	 * and last by hashCode, with larger values later. The two scratch vertices are reused by every
	 * comparison, so sorting allocates nothing per compare.
	 */
	public static final Comparator<BillboardPrimitive> billBoardComparator = new Comparator<BillboardPrimitive>() {
		private final Vertex p1Position = Vertex.make();
		private final Vertex p2Position = Vertex.make();

		@Override
		public int compare(BillboardPrimitive p1, BillboardPrimitive p2) {

			int result = 1;
			// First sort by layer.
			int p1Layer = p1.getLayer();
			int p2Layer = p2.getLayer();
			if (p1Layer != p2Layer) {
				if (p1Layer > p2Layer) {
					result = 1;
				} else {
					result = -1;
				}
			} else {
				// Give an 'error factor' if the objects are close, to avoid
				// rapid switching: far distances in the same 0.01 step count as
				// equal (steps, unlike a tolerance, keep the order transitive).
				double p1Far = Math.floor(p1.getFarDistance() / 0.01);
				double p2Far = Math.floor(p2.getFarDistance() / 0.01);
				if (p1Far != p2Far) {
					if (p1Far > p2Far) {
						result = 1;
					} else {
						result = -1;
					}
				} else {
					p1.getPosition(p1Position);
					p2.getPosition(p2Position);
					if (p1Position.x != p2Position.x) {
						if (p1Position.x > p2Position.x) {
							result = 1;
						} else {
							result = -1;
						}
					} else if (p1Position.z != p2Position.z) {
						if (p1Position.z > p2Position.z) {
							result = 1;
						} else {
							result = -1;
						}
					} else {

						if (p1.priority != p2.priority) {
							if (p1.priority > p2.priority) {
								result = 1;
							} else {
								result = -1;
							}
						} else {
							// Last tie-break; this branch never returns 0, so distinct billboards
							// with equal keys still get a definite order.
							if (p1.hashCode() > p2.hashCode()) {
								result = 1;
							} else {
								result = -1;
							}
						}
					}
				}
			}
			return result;
		}
	};

	/**
	 * Scratch buffers for drawQuad: 3 floats per vertex times 4 vertices times 4 bytes gives 48
	 * bytes, and 2 texture floats times 4 vertices times 4 bytes gives 32 bytes.
	 */
	private static final ByteBuffer vbb = ByteBuffer.allocateDirect(3 * 4 * 4);
	private static final ByteBuffer tbb = ByteBuffer.allocateDirect(2 * 4 * 4);
	private static FloatBuffer vertexBuffer;
	private static FloatBuffer texBuffer;

	public long currentFrameStartTime;

	private int gridHeight;
	private int gridWidth;

	/**
	 * Orders texture keys by the layer of their group, looked up in the unsorted map, so each key
	 * being sorted must already be in base.
	 */
	class ModelLayerComparator implements Comparator<Integer> {
		Map<Integer, TextureModelGroup> base;

		public ModelLayerComparator(Map<Integer, TextureModelGroup> base_) {
			base = base_;
		}

		public int compare(Integer a, Integer b) {
			if (base.get(a).layer > base.get(b).layer) {
				return 1;
			}

			return -1;
		}
	}

	private List<BillboardPrimitive> billboardsToDraw = new ArrayList<BillboardPrimitive>();
	private Map<Integer, TextureModelGroup> texKeyIdToModels = new HashMap<Integer, TextureModelGroup>();
	private ModelLayerComparator modelLayerComparator = new ModelLayerComparator(
			texKeyIdToModels);
	/**
	 * Layer-ordered copy that drawFrame walks; it is refilled from texKeyIdToModels in
	 * setupNextFrame whenever textureModelGroupSortDirty is set.
	 */
	private TreeMap<Integer, TextureModelGroup> sortedTexKeyIdToModels = new TreeMap<Integer, TextureModelGroup>(
			modelLayerComparator);
	private boolean textureModelGroupSortDirty = true;
	public Camera camera = new Camera();
	private boolean billboardSortDirty = true;
	/**
	 * Set by any change that needs a redraw; drawFrame clears it only once the camera has reached
	 * its animation targets.
	 */
	private boolean sceneDirty = true;

	/**
	 * Time from GameContext of the last exception caught in drawFrame.
	 */
	static int lastException = 0;
	public boolean drawBorder = false;

	/**
	 * Texture key of the ground drawn under the models; 0 means no ground is drawn.
	 */
	private int customExteriorBackground = 0;

	public boolean touchInProgress = false;
	public Color topGradientColor = new Color(0, 0, 0, 255);
	public Color bottomGradientColor = new Color(0, 0, 0, 255);

	/**
	 * Zoom saved by updateToMaxZoom and restored by updateToCachedZoom.
	 */
	float cachedZoom = 0.0f;

	/**
	 * Private so the scene is only made through instance().
	 */
	private DriveScene() {
		setupCamera();
	}

	static {
		vbb.order(ByteOrder.nativeOrder()); // use the device hardware's native byte order
		// The float views are made after the byte order is set, because a view takes the order its
		// buffer has when the view is created.
		vertexBuffer = vbb.asFloatBuffer();

		tbb.order(ByteOrder.nativeOrder());
		texBuffer = tbb.asFloatBuffer();
	}

	/**
	 * Creates the scene on first call, which also runs setupCamera.
	 */
	public static DriveScene instance() {
		if (sceneInstance == null) {
			sceneInstance = new DriveScene();
		}
		return sceneInstance;
	}

	void setOrientation(int newOrientation, double duration) {
		camera.setOrientation(newOrientation, duration);
	}

	public CGPoint screenCoordinatesForVertex(Vertex worldPoint) {
		CGPoint result = camera.screenCoordinatesForVertex(worldPoint);

		return result;
	}

	public void setCustomExteriorBackground(String textureFile) {
		customExteriorBackground = TextureManager.instance
				.texKeyForTexFile(textureFile);
	}

	void billboard(CGPoint size, Vertex point, float angle, Quad quad) {
		camera.cameraFacingQuad(size, point, angle, quad);
	}

	/**
	 * The add runs on the GL thread, so the list never changes while drawFrame walks it; adding
	 * marks the sort dirty because the new entry is not yet in place.
	 */
	public void registerBillboard(final BillboardPrimitive billboard) {
		RootAppBase.runOnGLThread(new Runnable() {
			BillboardPrimitive bb = billboard;

			@Override
			public void run() {
				billboardsToDraw.add(bb);
				dirtyBillboardSort();
			}
		});
	}

	/**
	 * Removal keeps the others in order, so only a redraw is requested, not a re-sort.
	 */
	public void unregisterBillboard(final BillboardPrimitive billboard) {
		RootAppBase.runOnGLThread(new Runnable() {
			BillboardPrimitive bb = billboard;

			@Override
			public void run() {
				billboardsToDraw.remove(bb);
				dirtyScene();
			}
		});
	}

	public void onLowMemory() {
		ImageUtil.instance().releaseImages();
		System.gc();
	}

	public static Comparator<BillboardPrimitive> billBoardComparator() {
		return billBoardComparator;
	}

	/**
	 * Sorts only when at least two billboards exist and the order is dirty; the flag is cleared
	 * only after a sort completes.
	 */
	protected void sortBillboards() {

		if (billboardsToDraw != null && billboardsToDraw.size() >= 2
				&& billboardSortDirty) {
			try {
				Collections.sort(billboardsToDraw, billBoardComparator);
				billboardSortDirty = false;
			} catch (Exception e) {
				// This is thrown if the order of objects has changed since the
				// sort started.
				// In this case dirty the sort so it will be sorted next frame.
				// Worst case it might not display content properly on this
				// frame.
				dirtyBillboardSort();
			}
		}
	}

	/**
	 * Must run before drawFrame so the draw uses the current billboard order, model layering and
	 * camera state.
	 */
	public void setupNextFrame(double secondsPassed) {
		sortBillboards();
		if (textureModelGroupSortDirty) {
			sortedTexKeyIdToModels.clear();
			sortedTexKeyIdToModels.putAll(texKeyIdToModels);
			textureModelGroupSortDirty = false;
		}
		camera.setupNextFrame(secondsPassed);
	}

	/**
	 * The clear colour is set to the top colour, then a quad over the whole screen is drawn with
	 * the top colour on its first two vertices and the bottom colour on the last two, which GL
	 * blends between.
	 */
	public void drawBackgroundGradient() {
		GLWrapper.gl.glClearColor(topGradientColor.r / 255.0f, topGradientColor.g
				/ 255.0f, topGradientColor.b / 255.0f, topGradientColor.a / 255.0f);

		// draws quad with linear gradient from top to bottom using
		// topGradientColor and bottomGradientColor

		Quad quad = new Quad();

		// disable depth test/mask
		GLWrapper.gl.glDisable(GL10.GL_DEPTH_TEST);
		GLWrapper.gl.glDepthMask(false);

		// bind null texture
		GLWrapper.gl.glDisable(GL10.GL_TEXTURE_2D);

		// set model
		quad.vertex[0] = worldPointFromScreenPoint(new CGPoint(0, 0), 0, 0, 0);
		quad.vertex[1] = worldPointFromScreenPoint(new CGPoint(ScreenMetrics
				.orientedWidth(), 0), 0, 0, 0);
		quad.vertex[2] = worldPointFromScreenPoint(new CGPoint(ScreenMetrics
				.orientedWidth(), ScreenMetrics.orientedHeight()), 0, 0, 0);
		quad.vertex[3] = worldPointFromScreenPoint(new CGPoint(0, ScreenMetrics
				.orientedHeight()), 0, 0, 0);

		// set buffers
		ByteBuffer vertBuff = ByteBuffer.allocateDirect(3 * 4 * 4);
		vertBuff.order(ByteOrder.nativeOrder()); // use the device hardware's
		// native byte order
		FloatBuffer vertexBuffer = vertBuff.asFloatBuffer();

		ByteBuffer texBuff = ByteBuffer.allocateDirect(2 * 4 * 4);
		texBuff.order(ByteOrder.nativeOrder()); // use the device hardware's
		// native byte order
		FloatBuffer texCoordBuffer = texBuff.asFloatBuffer();

		ByteBuffer colorBuff = ByteBuffer.allocateDirect(4 * 4 * 4);
		colorBuff.order(ByteOrder.nativeOrder()); // use the device hardware's
		// native byte order
		FloatBuffer colorBuffer = colorBuff.asFloatBuffer();

		int vpos = 0;
		int tpos = 0;
		int cpos = 0;
		Color color = null;
		for (int i = 0; i < 4; i++) {
			vertexBuffer.put(vpos++, quad.vertex[i].x);
			vertexBuffer.put(vpos++, quad.vertex[i].y);
			vertexBuffer.put(vpos++, quad.vertex[i].z);

			texCoordBuffer.put(tpos++, quad.u[i]);
			texCoordBuffer.put(tpos++, quad.v[i]);

			// Vertices 0 and 1 lie on the top screen edge and 2 and 3 on the bottom edge, so the
			// index picks the colour.
			color = i < 2 ? topGradientColor : bottomGradientColor;
			colorBuffer.put(cpos++, color.r / 255.0f);
			colorBuffer.put(cpos++, color.g / 255.0f);
			colorBuffer.put(cpos++, color.b / 255.0f);
			colorBuffer.put(cpos++, color.a / 255.0f);
		}

		GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_COLOR_ARRAY); 

		GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		GLWrapper.gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

		GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// The colour array is turned off again so later draws take their colour from glColor4f.
		GLWrapper.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		// restore depth test/mask and texture
		GLWrapper.gl.glEnable(GL10.GL_TEXTURE_2D);
		GLWrapper.gl.glEnable(GL10.GL_DEPTH_TEST);
		GLWrapper.gl.glDepthMask(true);
	}

	/**
	 * Records the frame start time, clears colour and depth, and draws in a fixed order; any
	 * exception stops the rest of the frame and is only recorded in lastException.
	 */
	public void drawFrame(double secondsPassed) throws Exception {
		currentFrameStartTime = System.currentTimeMillis();
		try {

			GLWrapper.ResetClearColor();
			GLWrapper.gl.glClear(GL10.GL_COLOR_BUFFER_BIT
					| GL10.GL_DEPTH_BUFFER_BIT);

			GLWrapper.gl.glEnable(GL10.GL_DEPTH_TEST);

			GLWrapper.gl.glDepthMask(true);

			GLWrapper.gl.glShadeModel(GL10.GL_SMOOTH);

			if (customExteriorBackground != 0) {
				TextureManager.instance.use(customExteriorBackground);
				// Ground quad from -40 to 60 on x and z, with its texture repeated 20 times each
				// way, sits at y = -0.03 so it stays below the models and the border.
				drawQuad(-40, -0.03f, -40, 60, -0.03f, 60, 20, 20);
			}

			for (Map.Entry<Integer, TextureModelGroup> entry : sortedTexKeyIdToModels
					.entrySet()) {
				TextureModelGroup group = entry.getValue();
				int key = entry.getKey();
				// Groups with no points, or whose texture cannot be bound, are skipped.
				if (group.pointCount > 0) {
					if (TextureManager.instance.use(key)) {
						group.draw();
					}
				}
			}

			// draw tile border
			GLWrapper.gl.glEnable(GL10.GL_BLEND);
			GLWrapper.gl.glDisable(GL10.GL_DEPTH_TEST);
			GLWrapper.gl.glDepthMask(false);

			if (drawBorder) {
				// bind null texture
				GLWrapper.gl.glDisable(GL10.GL_TEXTURE_2D);

				// set color
				GLWrapper.gl.glColor4f(0.33f, 0.51f, 0.11f, 1.0f);

				// Four strips 0.1 wide at y = -0.02 frame the grid from 0 to gridWidth on x and 0
				// to gridHeight on z; tile counts of 0 leave texture coordinates unset while
				// texturing is off.
				drawQuad(-0.1f, -0.02f, -0.1f, 0.1f + gridWidth, -0.02f, 0, 0, 0);

				drawQuad(-0.1f, -0.02f, gridHeight - .01f, 0.1f + gridWidth,
						-0.02f, 0.1f + gridHeight, 0, 0);

				drawQuad(-0.1f, -0.02f, 0, 0, -0.02f, gridHeight, 0, 0);

				drawQuad(gridWidth - .01f, -0.02f, -0.1f, 0.1f + gridWidth,
						-0.02f, gridHeight, 0, 0);


				// set color
				GLWrapper.gl.glEnable(GL10.GL_TEXTURE_2D);
				GLWrapper.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			}

			// The frustum is refreshed just before the billboards, which are drawn after it.
			camera.calculateFrustum();

			// The list is copied to an array so the loop walks a fixed snapshot.
			BillboardPrimitive[] billboards = new BillboardPrimitive[billboardsToDraw
					.size()];
			billboardsToDraw.toArray(billboards);

			for (int i = 0; i < billboards.length; i++) {
				BillboardPrimitive p = billboards[i];
				p.draw();
			}

			// restore depth test/mask
			GLWrapper.gl.glDepthMask(true);
			GLWrapper.gl.glEnable(GL10.GL_DEPTH_TEST);

			// restore alpha blending
			GLWrapper.gl.glDisable(GL10.GL_BLEND);

			// restore color
			GLWrapper.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			// Clears the dirty flag only when position and zoom have reached their animation
			// targets, so frames keep being drawn while the camera moves.
			if (camera.target.equals(camera.animateToPosition)
					&& camera.zoom == camera.animateToZoom)
				sceneDirty = false;

		} catch (Exception ex) {
			lastException = GameContext.instance().now();
		}
	}

	/**
	 * Both touch points are projected onto y = 0 without snapping; the focus moves by minus their
	 * world offset so the ground follows the finger. Example: if the point under the finger moves
	 * from x 3 to x 4, the focus x drops by 1. An offset over 5 units on an axis is set to 0 for
	 * that axis.
	 */
	public void scrollFromScreenPoint(CGPoint point1, CGPoint point2) {
		Vertex worldPoint1 = worldPointFromScreenPoint(point1, 0, 0, 0.0f);
		Vertex worldPoint2 = worldPointFromScreenPoint(point2, 0, 0, 0.0f);
		Vertex worldOffset = Vertex.make();
		worldOffset.x = worldPoint2.x - worldPoint1.x;
		worldOffset.y = worldPoint2.y - worldPoint1.y;
		worldOffset.z = worldPoint2.z - worldPoint1.z;
		if (Math.abs(worldOffset.x) > 5)
			worldOffset.x = 0;
		if (Math.abs(worldOffset.z) > 5)
			worldOffset.z = 0;
		Vertex newFocus = Vertex.make();
		newFocus.x = camera.animateToPosition.x - worldOffset.x;
		newFocus.y = camera.animateToPosition.y - worldOffset.y;
		newFocus.z = camera.animateToPosition.z - worldOffset.z;

		camera.setFocus(Vertex.make(newFocus.x, 0, newFocus.z),
				DriveEngine.currentScene.touchInProgress);
		dirtyScene();
	}

	/**
	 * Uses a denominator of 2 on both axes, so results snap to half tiles on the ground plane.
	 */
	public Vertex worldPointFromScreenPoint(CGPoint screenPoint) {
		return worldPointFromScreenPoint(screenPoint, 2, 2, 0.0f);
	}

	public Vertex worldPointFromScreenPoint(CGPoint screenPoint,
			int xTileDenominator, int zTileDenominator, float height) {
		if (screenPoint == null)
			return null;

		// Screen points are scaled by GLWrapper.scale and cut to whole pixels before the ray is
		// built.
		Vertex v1 = Vertex.make((int) (screenPoint.x * GLWrapper.scale),
				(int) (screenPoint.y * GLWrapper.scale), 0); // z is not used

		Line l = camera.getRay(new Point((int) v1.x, (int) v1.y));

		Plane p = new Plane();
		p.origin.set(0, height, 0);
		p.normal.set(0, 1, 0);

		Vertex result = Vertex.make(0, height, 0);
		l.intersectsPlane(p, result);
		// snap to fractions of a tile
		if (xTileDenominator > 0 && zTileDenominator > 0) {
			if (result.x >= 0.0f) {
				result.x = (int) (result.x * xTileDenominator)
						/ (float) xTileDenominator;
			} else {
				result.x = (float) (Math.floor(result.x * xTileDenominator)
						/ (float) xTileDenominator);
			}

			if (result.z >= 0.0f) {
				result.z = (int) (result.z * zTileDenominator)
						/ (float) zTileDenominator;
			} else {
				result.z = (float) Math.floor(result.z * zTileDenominator)
						/ zTileDenominator;
			}

			result.y = height;
		}
		return result;
	}

	public void zoom(float zoomAmount, CGPoint screenPoint) {
		camera.setZoomDiff(screenPoint, zoomAmount);
		dirtyScene();
	}

	/**
	 * Moves the camera by half the change in grid size, so growing the width from 20 to 30 moves x
	 * by 5. It then resets target and animation x and z to 1 and stores the new size as camera
	 * bounds.
	 */
	public void resize(int width, int height) {
		// pan is the camera's own position vertex, so the edits below change it directly.
		Vertex pan = camera.position;

		pan.x = pan.x + ((width - gridWidth) / 2.0f);
		pan.z = pan.z + ((height - gridHeight) / 2.0f);
		camera.position.set(pan);
		Vertex target = camera.target;
		target.x = 1.0f;
		target.z = 1.0f;
		camera.target.set(target);
		camera.animateToPosition.set(1.0f, 0.0f, 1.0f);

		gridWidth = width;
		gridHeight = height;

		camera.bounds = new Point(gridWidth, gridHeight);
	}

	/**
	 * If the zoom is past zoomMax after the target update, an animation back to the scaled maximum
	 * starts.
	 */
	public void updateZoom() {
		camera.updateTargetZoom();
		if (camera.zoom > camera.zoomMax) {
			camera.setAnimateToZoom(camera.zoomMax * Camera.zoomMaxModifier);
		}
	}
	
	public void updateToCachedZoom(){
		camera.setAnimateToZoom(cachedZoom);
	}
	
	/**
	 * Saves the current zoom in cachedZoom, capped at the scaled maximum, on the calling thread,
	 * then posts the animation to the maximum to the GL thread.
	 */
	public void updateToMaxZoom() {
		camera.updateTargetZoom();
		if (camera.zoom > camera.zoomMax) {
			cachedZoom = camera.zoomMax * Camera.zoomMaxModifier;
		}else{
			cachedZoom = camera.zoom;
		}
		
		AppBase.runOnGLThread(new Runnable() {
			public void run() {	
				camera.setAnimateToZoom(camera.zoomMax * Camera.zoomMaxModifier);
			}
		});
	}

	public void setZoomMinByRatio(float zoomFactor) {
		camera.setZoomMinByRatio(zoomFactor);
	}

	void focusCameraOnPoint(FarmPoint point) {
		camera.setFocus(FarmPointUtil.convertToVertex(point), false);
	}

	public void focusCameraOnPoint(Vertex point) {
		camera.setFocus(point, false);
	}

	public Vertex cameraPosition() {
		return camera.position;
	}

	/**
	 * Creates a group on first use of a key and marks the layer order dirty; a new group is drawn
	 * only after the next setupNextFrame.
	 */
	public TextureModelGroup modelGroupForTexKey(int texKey) {
		TextureModelGroup group = texKeyIdToModels.get(texKey);
		if (group == null) {
			group = new TextureModelGroup();
			texKeyIdToModels.put(texKey, group);
			textureModelGroupSortDirty = true;
		}
		return group;
	}

	public void releaseResource() {
	}

	/**
	 * A new order always needs a redraw, so the scene is marked dirty too.
	 */
	public void dirtyBillboardSort() {
		billboardSortDirty = true;
		dirtyScene();
	}

	public void dirtyScene() {
		sceneDirty = true;
	}

	public boolean isSceneDirty() {
		return sceneDirty;
	}

	public void setCamera3d(boolean is3d) {
		camera.setIs3d(is3d);
	}

	/**
	 * Zoom limits follow the largest screen dimension: at 1280 this gives zoomMin 480 and a
	 * starting zoom of 537.6, with zoomMax fixed at 800.
	 */
	void setupCamera() {

		camera.setFovD(1.0f);
		camera.position.set(40, 50, 40);
		camera.target.set(0, 0, 0);
		camera.screenAngle = 0.0f;
		camera.zoomMin = GLWrapper.largestDimension() * 0.375f;
		camera.zoom = GLWrapper.largestDimension() * 0.42f;
		camera.zoomMax = 800f;
		camera.scrollBorder = 2;

		// Orientation 1 is used when the interface idiom is 0 and 3 otherwise.
		if (UI.UI_USER_INTERFACE_IDIOM() == 0) {
			camera.orientation = 1;
		} else {
			camera.orientation = 3;
		}
	}

	/**
	 * Draws a flat quad at height y1 as a strip through corners (x1,z2), (x2,z2), (x1,z1) and
	 * (x2,z1). Texture coordinates go from 0 to tiles_x and tiles_y, so the texture repeats that
	 * many times. When both counts are 0 the texture pointer is not set.
	 */
	private void drawQuad(float x1, float y1, float z1, float x2, float y2,
							float z2, float tiles_x, float tiles_y) {
		
		vertexBuffer.put(0, x1);
		vertexBuffer.put(1, y1);
		vertexBuffer.put(2, z2);
		vertexBuffer.put(3, x2);
		vertexBuffer.put(4, y1);
		vertexBuffer.put(5, z2);
		vertexBuffer.put(6, x1);
		vertexBuffer.put(7, y1);
		vertexBuffer.put(8, z1);
		vertexBuffer.put(9, x2);
		vertexBuffer.put(10, y1);
		vertexBuffer.put(11, z1);
		
		if (tiles_x > 0 || tiles_y > 0) {
			texBuffer.put(0, 0);
			texBuffer.put(1, 0);
			texBuffer.put(2, tiles_x);
			texBuffer.put(3, 0);
			texBuffer.put(4, 0);
			texBuffer.put(5, tiles_y);
			texBuffer.put(6, tiles_x);
			texBuffer.put(7, tiles_y);
		}

		GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		if (tiles_x > 0 || tiles_y > 0) {
			GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		}

		GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		((Buffer) vertexBuffer).clear();
		((Buffer) texBuffer).clear();
	}

	public int getGridWidth() {
		return gridWidth;
	}

	public int getGridHeight() {
		return gridHeight;
	}

	public void setMaxBoundsModifier(float value) {
		camera.maxBoundsModifier = value;
	}

	public void setMinBoundsModifier(float value) {
		camera.minBoundsModifier = value;
	}

	public void cameraFacingQuad(CGPoint size, Vertex point, float angle, 	Quad quad) {
		camera.cameraFacingQuad(size, point, angle, quad);
	}

	public Camera getCamera() {
		return camera;
	}
	
	/**
	 * Takes raw pixel coordinates, unlike worldPointFromScreenPoint, which scales by
	 * GLWrapper.scale first.
	 */
	public Line getCameraRay(Point point) {
		return camera.getRay(point);
	}
	
	public void setFovD(float fovD) {
		camera.setFovD(fovD);
	}
	
	public void setZoom(float z) { 
		camera.setZoom(z);
	}
	
	public void setAnimateToZoom(float z) {
		camera.setAnimateToZoom(z);
	}
	
	public float zoomFactor() {
		return camera.zoomFactor();
	}
}
