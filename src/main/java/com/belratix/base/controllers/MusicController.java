/*
 * Plays background music from a playlist of raw-resource track names, one MediaPlayer at a time,
 * and stores the playlist and the current track index in the shared preferences. When a track
 * ends, the completion listener only raises a flag; handleFrame sees it, releases the player,
 * moves to the next track and asks syncMusicSettings to start it. syncMusicSettings plays or
 * pauses according to isMusicWanted, and checkAudioStatus retries it whenever nothing of ours is
 * playing and no other music is active.
 */
package com.belratix.base.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicController {
	/**
	 * Used whenever no playlist has been saved yet.
	 */
	private static final String[] DEFAULT_PLAYLIST = { "farm_2r1", "item2", "item1001_3" };
	private static final String PLAYLIST_KEY = "musicPlaylist";
	private static final String TRACK_KEY = "musicTrack";

	private static MusicController instance;

	private List<String> playlist = new ArrayList<String>(Arrays.asList(DEFAULT_PLAYLIST));
	private int currentTrack;
	private MediaPlayer player;
	private boolean trackFinished;

	public static synchronized MusicController instance() {
		if (instance == null) {
			instance = new MusicController();
		}
		return instance;
	}

	/**
	 * An empty saved string falls back to the default list. A saved index past the end restarts at
	 * track 0; for example, index 5 with a three-track list plays track 0.
	 */
	public void loadPlaylistFromDisk() {
		SharedPreferences preferences = RootAppBase.preferences();
		String saved = preferences.getString(PLAYLIST_KEY, "");
		// Track names are split on commas, so a name cannot contain one.
		playlist = new ArrayList<String>(Arrays.asList(saved.length() > 0 ? saved.split(",") : DEFAULT_PLAYLIST));
		currentTrack = preferences.getInt(TRACK_KEY, 0);
		if (currentTrack >= playlist.size()) {
			currentTrack = 0;
		}
	}

	public void savePlaylistToDisk() {
		StringBuilder sb = new StringBuilder();
		for (String track : playlist) {
			// Joins the names with commas and no trailing separator, for example [a, b] becomes
			// "a,b", which is the form loadPlaylistFromDisk splits.
			sb.append(sb.length() > 0 ? "," : "").append(track);
		}
		SharedPreferences preferences = RootAppBase.preferences();
		synchronized (preferences) {
			preferences.edit().putString(PLAYLIST_KEY, sb.toString()).putInt(TRACK_KEY, currentTrack).commit();
		}
	}

	/**
	 * Clearing the flag here keeps a completion from a released player from skipping a track
	 * later.
	 */
	public void releaseResource() {
		if (player != null) {
			player.release();
			player = null;
		}
		trackFinished = false;
	}

	// plays or pauses the music as the player's setting says
	public void syncMusicSettings() {
		if (isMusicWanted()) {
			play();
		} else if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	// called every second while the game runs: music of another app silences ours
	public void checkAudioStatus() {
		if (player != null && player.isPlaying()) {
			return;
		}
		AudioManager audioManager = (AudioManager) RootAppBase.instance().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.isMusicActive()) {
			return;
		}
		syncMusicSettings();
	}

	// moves on to the next track once the current one has ended
	public void handleFrame(double secondsPassed) {
		// The switch happens here rather than in the completion listener, so releasing the player
		// and starting the next one run on the frame loop.
		if (trackFinished) {
			trackFinished = false;
			releaseResource();
			// Wraps around the list: with three tracks, index 2 advances to 0.
			currentTrack = (currentTrack + 1) % playlist.size();
			syncMusicSettings();
		}
	}

	private boolean isMusicWanted() {
		RootGameController gameController = (RootGameController) ConfigManager.instance().getValue("GameController");
		GameContext gameContext = GameContext.instance();
		// Music is off while the game is stopped and before userInfo exists, which is the case
		// before login.
		return !gameController.isGameStopped() && gameContext.userInfo != null && gameContext.userInfo.isMusicSoundEnabled;
	}

	private void play() {
		if (player == null) {
			String track = playlist.get(currentTrack);
			try {
				// Looks up the R.raw field whose name equals the track name. An unknown name is
				// logged and leaves player null, so nothing plays until a later call tries again.
				Field field = R.raw.class.getField(track);
				player = MediaPlayer.create(RootAppBase.instance(), field.getInt(null));
			} catch (Exception e) {
				Log.e("Storm8", "Unable to load the music track " + track);
			}
			if (player == null) {
				return;
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					trackFinished = true;
				}
			});
		}
		// A paused player is resumed, not recreated, so the track continues where it stopped.
		if (!player.isPlaying()) {
			player.start();
		}
	}
}
