/*
 * Tests the camera's picking and the geometry built on it: a tap is mapped to a board cell or
 * floor point, a screen ray is cast onto the ground, and segments are hit-tested against a
 * camera-facing billboard quad. A last test checks that billboard sorting gives one order for
 * near-equal distances. seeAsGL must run before any projection call, because it fills the camera's
 * model-view and projection matrices. Each test gets a fresh session, and tearDown stops it.
 */
package com.belratix.dolphin.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.opengl.Matrix;

import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Plane;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardBase;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL11;

import stub.glhost.FakeGL;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * Only the first test launches this session, yet tearDown stops it after every test.
	 */
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	/** The GL host keeps no matrices: give the camera those that GL builds in setupOpenGL (look from position to target, frustum). */
	private static void seeAsGL(Camera camera) {
		Vertex p = camera.position, t = camera.target;
		// The world up is fixed at 0, 1, 0 here, matching the look-at the camera is expected to
		// use.
		Matrix.setLookAtM(camera.modelView.data, 0, p.x, p.y, p.z, t.x, t.y, t.z, 0, 1, 0);
		// Half the near-plane height is tan(fov / 2) times the near distance; the frustum is
		// symmetric, and its width is that height scaled by the aspect ratio.
		float top = (float) Math.tan(camera.frustum.fovR() / 2.0f) * camera.nearPlane();
		float right = top * camera.aspectRatio();
		Matrix.frustumM(camera.projection.data, 0, -right, right, -top, top, camera.nearPlane(), camera.farPlane());
		camera.setupOpenGL();
	}

	private static void assertNear(Vertex expected, Vertex actual) {
		// Compares within 0.01 world units, since matrix round trips carry float error.
		assertTrue(expected + " != " + actual, expected.distance(actual) < 0.01f);
	}

	@Test
	public void tapOnTheBoardPicksTheItemUnderTheFingerAndTheFloorCellElsewhere() {
		session.launch();
		Camera camera = DriveEngine.currentScene.camera;
		seeAsGL(camera);
		Cell table = null;
		for (Cell cell : Board.currentBoard().getCells()) {
			// The last cell whose item id matches is kept; table stays null if none does.
			if (cell.getItem().id == 11) {
				table = cell;
			}
		}
		// The point is half a unit into the cell in x and z, rather than its corner, so the tap
		// falls inside it.
		CGPoint onTable = camera.screenCoordinatesForVertex(table.getPoint().add(Vertex.make(0.5f, 0.0f, 0.5f)));
		assertSame(table, BoardBase.selectAtScreenPoint(onTable));

		CGPoint onFloor = camera.screenCoordinatesForVertex(Vertex.make(8.75f, 0.0f, 4.75f));
		assertNull(BoardBase.selectAtScreenPoint(onFloor));
		// The tapped point 8.75, 4.75 comes back as 8.5, 4.5, so the scene returns an adjusted
		// point rather than the exact hit.
		assertEquals(Vertex.make(8.5f, 0.0f, 4.5f), DriveEngine.currentScene.worldPointFromScreenPoint(onFloor));
	}

	@Test
	public void rayFromTheScreenCentreMeetsTheGroundAtTheTargetAndHitsABillboardQuadOnlyWithinIt() {
		// This test builds its own camera on a fake GL and the session's screen size, without
		// launching the game.
		GLWrapper.gl = (GL11) FakeGL.create();
		ScreenMetrics.setNativeDimensions(GameSession.WIDTH, GameSession.HEIGHT);
		Camera camera = new Camera();
		camera.setFovD(25.0f);
		camera.setNearPlane(1.0f);
		camera.position.set(20.0f, 30.0f, 25.0f);
		camera.target.set(4.0f, 0.0f, 6.0f);
		seeAsGL(camera);

		Line ray = camera.getRay(new Point(GameSession.WIDTH / 2, GameSession.HEIGHT / 2 - 1));
		Plane ground = new Plane();
		ground.normal.set(0.0f, 1.0f, 0.0f);
		Vertex onGround = Vertex.make();
		assertTrue(ray.intersectsPlane(ground, onGround));
		assertNear(camera.target, onGround);

		// a 2x1 billboard at the target, turned a quarter about the view axis: its width now runs along the screen's up
		Quad quad = new Quad();
		camera.cameraFacingQuad(new CGPoint(2.0f, 1.0f), camera.target, 90.0f, quad);
		// After the quarter turn, the 2-unit width edge from vertex 0 to vertex 1 equals twice the
		// up vector.
		assertNear(camera.upVector.multiply(2.0f), quad.vertex[1].subtract(quad.vertex[0]));

		Line toQuad = new Line();
		toQuad.start.set(camera.position);
		// The segment aims at target + 0.5·up and runs twice that distance from the camera, so it
		// crosses the quad's plane.
		toQuad.end = camera.position.add(camera.target.add(camera.upVector.multiply(0.5f)).subtract(camera.position).multiply(2.0f));
		Vertex hit = Vertex.make();
		Triangle triangle = new Triangle();
		assertTrue(toQuad.intersectsQuad(quad, hit, triangle));
		// 0.5 along up is a quarter of the 2-unit width past the middle, so u = 0.5 + 0.25 = 0.75;
		// v stays 0.5 at the centre line.
		assertNear(Vertex.make(0.75f, 0.5f, 0.0f), triangle.getUVFromVertex(hit));

		// 1.2 along up exceeds the half-width of 1, so the ray passes beside the quad.
		toQuad.end = camera.position.add(camera.target.add(camera.upVector.multiply(1.2f)).subtract(camera.position).multiply(2.0f));
		assertFalse("past the billboard's edge", toQuad.intersectsQuad(quad, hit, triangle));
		toQuad.end = camera.position.add(camera.target.subtract(camera.position).multiply(0.9f));
		assertFalse("a segment that ends before the billboard", toQuad.intersectsQuad(quad, hit, triangle));
	}

	@Test
	public void billboardsCloseInDistanceSortIntoOneOrderWhateverOrderTheyComeIn() {
		// far distances 0, 0.006 and 0.012: each pair but the outer one is within 0.01, and x falls from a to c
		DriveStar owner = new DriveStar(null);
		BillboardPrimitive a = new BillboardPrimitive(owner), b = new BillboardPrimitive(owner), c = new BillboardPrimitive(owner);
		a.setPosition(0.02f, 0.0f, -0.02f);
		b.setPosition(0.01f, 0.0f, -0.004f);
		c.setPosition(0.0f, 0.0f, 0.012f);
		// All six permutations of the three billboards.
		List<List<BillboardPrimitive>> orders = List.of(List.of(a, b, c), List.of(a, c, b), List.of(b, a, c), List.of(b, c, a), List.of(c, a, b), List.of(c, b, a));
		Set<List<BillboardPrimitive>> sorted = new HashSet<>();
		for (List<BillboardPrimitive> order : orders) {
			List<BillboardPrimitive> billboards = new ArrayList<>(order);
			Collections.sort(billboards, DriveScene.billBoardComparator);
			sorted.add(billboards);
		}
		// A single distinct result means the comparator orders these near-ties the same for every
		// input order.
		assertEquals(1, sorted.size());
	}
}
