/*
 * A singleton board model behind the expansion sign. refresh chooses the expansion the sign stands
 * for: the one under construction, or else the board's next one. expansionItems finds the two
 * market items that grow the board to cover that expansion, and expansionsAtScreenPoint returns
 * them when a screen point hits the sign's view. expansion stays null until refresh runs.
 */
package com.belratix.dolphin.model;

import android.graphics.Point;

import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.OnBoardExpansionDriveStar;

public class OnBoardExpansion extends DriveModel {
	private static OnBoardExpansion instance = null;

	private Expansion expansion;
	private UserExpansion userExpansion;

	public static OnBoardExpansion instance() {
		if (instance == null) {
			instance = new OnBoardExpansion();
		}
		return instance;
	}

	// picks the expansion the sign stands for
	public void refresh() {
		Board board = GameContext.instance().board;
		userExpansion = board != null ? board.incompleteUserExpansion() : null;
		// An expansion still under construction takes precedence over the next one to buy.
		if (userExpansion != null) {
			expansion = userExpansion.expansion();
		} else {
			expansion = board != null ? board.nextExpansion() : null;
		}
		// Flags the associated view so it reflects the new choice.
		associatedViewDirty = true;
	}

	public void reset() {
		clearAssociatedView();
		expansion = null;
		userExpansion = null;
		refresh();
	}

	// the market's coin and gem expansions that grow the home board over the next expansion, or null
	public int[] expansionItems() {
		Board board = GameContext.instance().board;
		// No items are offered while an expansion is being built or when there is none.
		if (expansion == null || userExpansion != null || board == null) {
			return null;
		}
		// This is the board size once the expansion is included; for a 10x10 board and an
		// expansion at x 8, width 4, z 0, height 6, it is 12x10.
		int width = Math.max(board.width, expansion.x + expansion.width);
		int height = Math.max(board.height, expansion.z + expansion.height);
		// An expansion inside the current bounds needs no purchase.
		if (width == board.width && height == board.height) {
			return null;
		}
		int[] items = new int[2];
		for (Item item : GameContext.instance().items.values()) {
			// A matching item has reward type 1 and reward values equal to the new width and
			// height. A cost puts it in slot 0, a favor cost in slot 1, and a later match
			// overwrites an earlier one.
			if (item.rewardType == 1 && item.rewardValue == width && item.rewardValue2 == height) {
				if (item.cost > 0) {
					items[0] = item.id;
				} else if (item.favorCost > 0) {
					items[1] = item.id;
				}
			}
		}
		// Both items are required, and an id of 0 counts as missing.
		return items[0] > 0 && items[1] > 0 ? items : null;
	}

	// the expansions of the sign under the screen point, or null
	public int[] expansionsAtScreenPoint(CGPoint point) {
		DriveStar sign = associatedView;
		// The point is truncated to whole pixels, and the hit position goes into a throwaway
		// vertex.
		if (sign == null || !sign.intersectsWithRay(DriveEngine.currentScene.getCamera().getRay(new Point((int) point.x, (int) point.y)), Vertex.make())) {
			return null;
		}
		return expansionItems();
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new OnBoardExpansionDriveStar(this);
	}
}
