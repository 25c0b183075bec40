/*
 * Drives the restaurant's people on top of GameControllerBase. Each spawn pass places one host at
 * the first host table, and adds at most one customer while free tables outnumber the customers
 * still looking for one. A one-second game-loop timer also updates MicroTappable, but only while
 * the home board is shown. Avatars are kept in knownAvatars, and idle ones are reused before new
 * ones are created.
 */
package com.belratix.app.controllers;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.controllers.GameControllerBase;
import com.belratix.dolphin.controllers.InputHandling.MicroTappable;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.promotion.model.PromotionAdBillboardModel;

import java.util.ArrayList;
import java.util.List;

public class GameController extends GameControllerBase {
	private static GameController instance = null;

	/**
	 * Lazily created singleton; the private constructor makes this the only way to get one.
	 */
	public static GameController instance() {
		if (instance == null) {
			instance = new GameController();
		}
		return instance;
	}

	private GameController() {
		super();
	}

	@Override
	public void setupGameLoopTimer() {
		super.setupGameLoopTimer();
		// micro-tappables turn up on the player's own board (MicroTappable.update keeps their interval and number)
		addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("MicroTappable.update()", new Runnable() {
			public void run() {
				if (GameContext.instance().isCurrentBoardHome()) {
					MicroTappable.instance().update();
				}
			}
		}, 1.0, 1.0, true));
	}

	@Override
	public boolean avatarsCanSpawn() {
		Board board = Board.currentBoard();
		// Checked in order: a missing board or path finder returns false before the activity's
		// market tab flag or the tutorial is consulted.
		return board != null
				&& board.pathFinder() != null
				&& !CallCenter.getGameActivity().marketTabMode
				&& TutorialParser.instance().avatarsAllowed();
	}

	@Override
	public void addAvatarToWorld() {
		super.addAvatarToWorld();
		// The base step always runs; only the host and customer steps depend on avatarsCanSpawn.
		if (!this.avatarsCanSpawn()) {
			return;
		}
		// hostAvatarAdded stays false while the board has no host table, so the host is retried on
		// every pass until one can be placed.
		if (!this.hostAvatarAdded) {
			this.addHostAvatar();
		}
		this.addCustomerIfSeatsFree();
	}

	/** the promotion billboard standing on the board takes the taps the people don't */
	@Override
	public AvatarBase avatarAtPoint(CGPoint point) {
		AvatarBase avatar = super.avatarAtPoint(point);
		if (avatar == null) {
			// Only the single billboard instance is tested, and the model found is returned cast
			// to an avatar.
			ArrayList<PromotionAdBillboardModel> billboards = new ArrayList<PromotionAdBillboardModel>();
			billboards.add(PromotionAdBillboardModel.instance());
			avatar = (AvatarBase) driveModelAtPoint(point, billboards);
		}
		return avatar;
	}

	/** restarts the restaurant's people at once (after coming home) instead of on the next timer tick */
	public void checkSimulationState() {
		if (GameContext.instance().isCurrentBoardHome()) {
			this.addAvatarToWorld();
		}
	}

	protected void addHostAvatar() {
		List<Cell> hostTables = BoardManager.instance().hostTables();
		if (hostTables.isEmpty()) {
			return;
		}
		Avatar host = null;
		for (Avatar avatar : this.knownAvatars) {
			// If several avatars are in state IsHost, the last one found is the one reused.
			if (avatar.getState() == Avatar.AvatarState.IsHost) {
				host = avatar;
			}
		}
		if (host == null) {
			host = new Avatar();
			this.knownAvatars.add(host);
		}
		// A reused or new avatar is reset to host, placed facing the first host table and made
		// visible.
		host.setState(Avatar.AvatarState.IsHost);
		host.setAssociatedBoard(Board.currentBoard());
		host.setLocationToFaceCell(hostTables.get(0));
		host.setHide(false);
		host.refreshView();
		this.hostAvatarAdded = true;
	}

	protected void addCustomerIfSeatsFree() {
		Board board = Board.currentBoard();
		// one customer a table, as Avatar.seat reserves it: the free tables BoardManager.findFreeTable would give
		List<Cell> freeTables = new ArrayList<Cell>();
		// A table with several free chairs is counted once, hence the contains check: two free
		// chairs at table A and one at table B give two free tables.
		for (Cell[] chairAndTable : board.tablesWithChairs(null)) {
			if (chairAndTable[0].getAvatar() == null && !chairAndTable[1].isTableReserved()
					&& !freeTables.contains(chairAndTable[1])) {
				freeTables.add(chairAndTable[1]);
			}
		}
		int customers = 0;
		Avatar idle = null;
		for (Avatar avatar : this.knownAvatars) {
			Avatar.AvatarState state = avatar.getState();
			// Customers without a table in state Fresh, WaitingForTable or WalkingToTable count as
			// waiting; the first inactive avatar not counted becomes the one to reuse.
			if ((state == Avatar.AvatarState.Fresh || state == Avatar.AvatarState.WaitingForTable
					|| state == Avatar.AvatarState.WalkingToTable) && avatar.getTable() == null) {
				customers++;
			} else if (!avatar.isActive() && idle == null) {
				idle = avatar;
			}
		}
		// With 2 free tables, 2 waiting customers stop here, while 1 lets one more customer in.
		if (customers >= freeTables.size()) {
			return;
		}
		Avatar customer = idle;
		if (customer == null) {
			customer = new Avatar();
			this.knownAvatars.add(customer);
		}
		// A reused avatar gets a new random type and the current board before it is set to Fresh.
		customer.randomizeType();
		customer.setAssociatedBoard(board);
		customer.setState(Avatar.AvatarState.Fresh);
		// a fresh customer enters through a usable door, or goes out again if there is none
		customer.act();
	}
}
