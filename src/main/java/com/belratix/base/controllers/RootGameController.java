/*
 * Drives the game's update loop and its stop/resume lifecycle. A background GameControllerTimer
 * thread measures elapsed time and posts updateGameState to the UI thread at a configurable rate,
 * while named GameLoopTimerSelector entries are kept in a shared list guarded by its own lock.
 * gameStopped and screenOff lead to gameDidStop, which pauses the timer, saves and releases music,
 * flushes pending state to the server and frees textures and bitmaps. gameResumed and screenOn
 * lead to gameDidResume, which restarts audio checks and resumes the timer. The isGameStopped and
 * isScreenOff flags make each transition run once and decide whether a resume waits for the
 * screen.
 */
package com.belratix.base.controllers;

import android.content.Context;
import android.os.PowerManager;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormApiBase;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.base.view.ImageLoader;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.TextureManager;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class RootGameController {
	public static final float NORMAL_UPDATE_RATE = 30.0f;
	public static final float BACKGROUND_UPDATE_RATE = 6.0f;
	public static boolean firstPre = true;
	public static boolean firstPost = true;
	/**
	 * Every access in this class locks on this list, so selectors can be added or invalidated from
	 * other threads.
	 */
	public List<GameLoopTimerSelector> timedSelectors = new LinkedList<GameLoopTimerSelector>();
	protected GameControllerTimer timer;
	protected boolean isGameStopped;
	protected boolean isScreenOff;
	/**
	 * This var is used to determine whether a resume should reload
	 * the music playlist from disk
	 */
	private boolean gameStoppedBefore;
	/**
	 * Holds the rate in effect before the last setUpdateRate call; it stays 0 until that first
	 * call.
	 */
	private float previousUpdateRate;

	protected float currentZoomMinRatio;

	protected RootGameController() {
		// Hook for subclasses; it runs before the timer field is assigned, so an override must not
		// touch timer.
		setupGameLoopTimer();
		timer = null;
		// Starting as stopped lets the first gameResumed call run gameDidResume.
		isGameStopped = true;

		// Check if the screen is off by default before brining up the game.
		PowerManager pm = (PowerManager) ((RootAppBase) ConfigManager.instance().getValue("AppBase")).getSystemService(Context.POWER_SERVICE);
		isScreenOff = !pm.isScreenOn();

		timer = new GameControllerTimer();
		// 30 per second gives an updateCycle of (long)(1000 / 30) = 33 ms.
		timer.setUpdateRate(NORMAL_UPDATE_RATE);
	}

	public void addGameLoopTimerSelector(GameLoopTimerSelector gameLoopTimerSelector, boolean isUnique) {
		if (gameLoopTimerSelector == null) {
			return;
		}

		synchronized (timedSelectors) {
			// With isUnique false, the first entry with the same name is replaced in place and
			// keeps its position. With true, the selector is appended even if that name already
			// exists.
			if (!isUnique) {
				ListIterator<GameLoopTimerSelector> iter = timedSelectors.listIterator();
				while (iter.hasNext()) {
					GameLoopTimerSelector timerSelector = iter.next();
					if (timerSelector.name.equals(gameLoopTimerSelector.name)) {
						iter.set(gameLoopTimerSelector);
						return;
					}
				}
			}

			timedSelectors.add(gameLoopTimerSelector);
		}
	}

	public void addGameLoopTimerSelector(GameLoopTimerSelector gameLoopTimerSelector) {
		addGameLoopTimerSelector(gameLoopTimerSelector, false);
	}

	public void removeGameLoopTimerSelector(String name) {
		synchronized (timedSelectors) {
			for (GameLoopTimerSelector timerSelector : timedSelectors) {
				if (timerSelector.name.equals(name)) {
					// Matching entries stay in the list and are only flagged invalid, so
					// isInGameLoopTimedSelector still finds them.
					timerSelector.isValid = false;
				}
			}
		}
	}

	protected GameLoopTimerSelector getGameLoopTimedSelector(String name) {
		synchronized (timedSelectors) {
			for (GameLoopTimerSelector timerSelector : timedSelectors) {
				if (timerSelector.name.equals(name)) {
					// Returns the first entry with this name, whether or not it has been
					// invalidated.
					return timerSelector;
				}
			}
		}
		return null;
	}

	public boolean isInGameLoopTimedSelector(String name) {
		return getGameLoopTimedSelector(name) != null;
	}

	public void fireGameLoopTimedSelector(String name) {
		GameLoopTimerSelector timedSelector = getGameLoopTimedSelector(name);

		if (timedSelector != null && timedSelector.isValid) {
			timedSelector.fire();
		}
	}

	public void setUpdateRate(float rate) {
		// Reads the rate back from the truncated cycle, so it is not always the rate that was set:
		// 30 becomes 1000 / 33, about 30.3.
		previousUpdateRate = timer.getUpdateRate();
		timer.setUpdateRate(rate);
	}

	public void setUpdateRateToPreviousRate() {
		// 0 means setUpdateRate was never called, so the normal rate is used. Because
		// setUpdateRate overwrites previousUpdateRate, calling this twice switches back and forth
		// between two rates.
		if (previousUpdateRate == 0) {
			previousUpdateRate = 30.0f;
		}
		setUpdateRate(previousUpdateRate);
	}

	public void updateGameState(double secondsPassed) {

	}

	public void performTimedOutAdRequest() {
		// get a new ad
		StormApiBase stormApi = (StormApiBase) ConfigManager.instance().getValue("StormApi");
		stormApi.getAds(null);
	}

	public void setupGameLoopTimer() {

	}

	// this will release the OpenGL resources and flush the batch updates to the server
	protected void gameDidStop() {
		// Pausing first means no update is posted while resources are being torn down.
		timer.pauseUpdate();

		MusicController.instance().savePlaylistToDisk();
		MusicController.instance().releaseResource();
		flushPendingStateChanges();
		ImageLoader.instance().clearTasks();
		ViewUtil.popAllOverlays();
		RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
		C2DMBaseReceiver.gameStopped(appBase.getApplicationContext());

		// Flush GameContext upload changes to the server
		GameController.instance().flushPendingStateChanges();
		RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
		if (gameContext.hasChangeEvents()) {
			StormApiBase stormApi = (StormApiBase) ConfigManager.instance().getValue("StormApi");
			stormApi.applyChanges(null);
		}

		TextureManager.instance.releaseResource();
		S8Bitmap.clearBitmapCache();

		// GC
		System.gc();
	}

	public void flushPendingStateChanges() {

	}

	public void gameStopped() {
		if (!isGameStopped) {
			isGameStopped = true;
			// Marks that the playlist was saved to disk, so the next gameDidResume reloads it.
			gameStoppedBefore = true;
			gameDidStop();
		}
	}

	// this will restart the audio checks and resume the game loop timer
	protected void gameDidResume() {
		if (gameStoppedBefore) {
			MusicController.instance().loadPlaylistFromDisk();
		}

		String timerSelectorName = "MusicController.checkAudioStatus()";
		GameLoopTimerSelector audioCheckTimerSelector = GameLoopTimerSelector.timerSelector(timerSelectorName, new Runnable() {
			public void run() {
				MusicController.instance().checkAudioStatus();
			}
		}, 0, 1, true);
		// A non-unique add replaces the existing entry with this name, so repeated resumes keep a
		// single audio check.
		addGameLoopTimerSelector(audioCheckTimerSelector);

		RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
		C2DMBaseReceiver.gameStarted(appBase.getApplicationContext());

		if (!RootAppBase.isNetworkAlive) {
			if (!ViewUtil.isConnectionErrorShowing()) {
				ConnectionErrorDialogView.getView(appBase.currentActivity(), "").show();
			}
		}
		timer.resumeUpdate();

		// The in-app purchase support flag is reset and then queried again on every resume.
		StoreManager.instance().resetIAPSupported();
		StoreManager.instance().isIAPSupported();
	}

	public void gameResumed() {
		if (isGameStopped) {
			isGameStopped = false;
			// While the screen is off, the flag still clears, but resuming is left to screenIsOn.
			if (!isScreenOff()) {
				gameDidResume();
			}
		}
	}

	protected void openGLDidResume() {

	}

	public boolean isGameStopped() {
		return isGameStopped;
	}

	public boolean isScreenOff() {
		return isScreenOff;
	}

	public void screenOff() {
		if (!isScreenOff) {
			isScreenOff = true;
			screenIsOff();
		}
	}

	protected void screenIsOff() {
		gameStopped();
	}

	public void screenOn() {
		if (isScreenOff) {
			isScreenOff = false;
			screenIsOn();
		}
	}

	protected void screenIsOn() {
		// Resumes if gameResumed already ran while the screen was off, or if the game activity is
		// active even though the game is still marked stopped.
		if (!isGameStopped || CallCenter.getGameActivity().isActive()) {
			isGameStopped = false;
			gameDidResume();
		}
	}

	public static void initiateMusic() {
		MusicController.instance().loadPlaylistFromDisk();
	}

	public boolean checkFeature(String feature) {
		return checkFeature(feature, false);
	}

	public boolean checkFeature(String feature, boolean showInfo) {
		return true;
	}

	public void setCurrentZoomMinRatio(float newZoomMinRatio) {
		currentZoomMinRatio = newZoomMinRatio;
		DriveEngine.currentScene.setZoomMinByRatio(newZoomMinRatio);
	}

	public void resetCurrentZoomMinRatio() {
		RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
		// Only the field changes; the ratio already applied to the scene is left as it is.
		currentZoomMinRatio = gameContext.getZoomMinRatio();
	}

	public void mainDialogButtonClicked() {

	}

	public static class GameControllerTimer extends Thread {
		long updateCycle = 0; // in milliseconds

		long lastUpdateTime = 0;

		private volatile boolean isPaused = false;
		private boolean isStopped = false;

		@Override
		public void run() {
			setName("GCT-" + GameContext.instance().userInfo.id);
			lastUpdateTime = System.currentTimeMillis();
			// Each pass sleeps until lastUpdateTime + updateCycle and then posts the elapsed time.
			// If the previous pass overran, sleepTime is 0 or less and the loop does not sleep.
			while (!isStopped) {
				if (isPaused) {
					synchronized (this) {
						try {
							while (isPaused) {
								// pauseUpdate only sets the volatile flag; resumeUpdate clears it
								// and calls notify under the same monitor, so this wait ends.
								wait();
							}
						} catch (InterruptedException e) {
						}
					}
					// Restarting the clock keeps the time spent paused out of the next elapsed
					// value.
					lastUpdateTime = System.currentTimeMillis();
				}

				long nextUpdateTime = lastUpdateTime + updateCycle;
				long sleepTime = nextUpdateTime - System.currentTimeMillis();
				if (sleepTime > 0) {
					try {
						sleep(sleepTime);
					} catch (InterruptedException e) {
					}
				}

				long currentTime = System.currentTimeMillis();
				// This value is in milliseconds and is divided by 1000 only when posted. For
				// example, 40 ms is passed as 0.04.
				final double secondsPassed = currentTime - lastUpdateTime;
				// send the update() message along with duration since last update() message
				RootAppBase.runOnUiThread(new Runnable() {
					public void run() {
						((RootGameController) ConfigManager.instance().getValue("GameController")).updateGameState(secondsPassed / 1000);
					}
				});

				lastUpdateTime = currentTime;
			}
		}

		void setUpdateRate(float rate) {
			// For example, a rate of 6 gives (long)(1000 / 6) = 166 ms.
			updateCycle = (long) (1000.0f / rate);
		}

		float getUpdateRate() {
			return 1000.0f / updateCycle;
		}

		void pauseUpdate() {
			isPaused = true;
		}

		void resumeUpdate() {
			synchronized (this) {
				if (isPaused) {
					isPaused = false;
					this.notify();
				}
			}
		}
	}

}
