package com.belratix.dolphin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.testing.GameSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AvatarBaseTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void customersWalkCellByCellAroundTheItemsOfTheBoardToTheirChair() {
		session.launch();
		// the server's board: a chair, a table and a chair side by side on row 2, at columns 1, 2 and 3
		PathFinder board = Board.currentBoard().pathFinder();
		Avatar customer = new Avatar();

		// Points go in as (x, 0, row) and come back as (x, row, 0).
		assertTrue(customer.setPath(Vertex.make(0, 0, 2), Vertex.make(4, 0, 2), board));
		List<Vertex> path = customer.path.points;
		// Going around the three items takes 6 unit steps, for example 0,2 → 0,1 → 1,1 → 2,1 → 3,1
		// → 4,1 → 4,2, which is 7 points.
		assertEquals(7, path.size());
		assertEquals(Vertex.make(0, 2, 0), path.get(0));
		assertEquals(Vertex.make(4, 2, 0), path.get(6));
		for (int i = 1; i < path.size(); i++) {
			// Each step is exactly 1, so there are no diagonal moves.
			assertEquals(1.0f, path.get(i).distance(path.get(i - 1)), 0.0f);
			// The check includes the last point, which must itself be free.
			assertFalse(board.getMap((int) path.get(i).x, (int) path.get(i).y));
		}

		// a chair is solid, yet the walk to it ends on it, and it stays solid for the others
		assertTrue(customer.setPath(Vertex.make(0, 0, 0), Vertex.make(1, 0, 2), board));
		assertEquals(Vertex.make(1, 2, 0), path.get(path.size() - 1));
		// getMap true means blocked; the chair at (1, 2) is still marked as such.
		assertTrue(board.getMap(1, 2));

		// Column 12 is off the board, so setPath returns false.
		assertFalse("no way leads off the board", customer.setPath(Vertex.make(0, 0, 0), Vertex.make(12, 0, 2), board));
	}
}
