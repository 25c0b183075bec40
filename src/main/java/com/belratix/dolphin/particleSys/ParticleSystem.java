/*
 * Shared singleton that loads particle scheme files and sets a global emission throttle.
 * schemesForFile returns the cached list from the root game context, or returns null and starts
 * one download per file. downloadComplete reads the stream, parses the JSON and keeps the
 * "emitters" entries that came out as ParticleScheme objects. It stores the list under the file
 * name, as an empty list if reading failed, so the file is not requested again.
 * updateGlobalParticleThrottle maps measured fps onto a 0..1 factor that emitters multiply into
 * their emission rate.
 */
package com.belratix.dolphin.particleSys;

import android.util.Log;

import com.belratix.base.AppConstantsBase;
import com.belratix.base.JsonParserJackson;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.view.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ParticleSystem implements DownloadManager.DownloadDelegate {
	public static final ParticleSystem instance = new ParticleSystem();

	/**
	 * File names with a download in flight; a failed add means a request is already pending.
	 */
	private final Set<String> loading = new HashSet<String>();
	/**
	 * Volatile because it is written by the fps update and read by drawing code without a lock.
	 */
	private volatile float throttle = 1.0f;

	/** Share of the scheme's emission rate to generate: 1 at the target fps or above, 0 at the cut-off fps or below. */
	public float throttle() {
		return throttle;
	}

	public void updateGlobalParticleThrottle(float fps) {
		RootGameContext context = RootGameContext.instance();
		AppConstantsBase constants = context != null ? context.appConstants : null;
		if (constants == null) {
			return;
		}
		float target = constants.getParticleTargetFPS();
		float cutOff = constants.getParticleCutOffFPS();
		// With no range between cut-off and target there is no ramp, so the throttle is all or
		// nothing.
		if (target <= cutOff) {
			throttle = fps > cutOff ? 1.0f : 0.0f;
		} else {
			// Linear ramp clamped to 0..1: cut-off 20, target 30 and fps 25 give 0.5.
			throttle = Math.max(0.0f, Math.min(1.0f, (fps - cutOff) / (target - cutOff)));
		}
	}

	/** The emitters of a scheme file, or null while it is loading (the first call starts the download). */
	public synchronized ArrayList<ParticleScheme> schemesForFile(String file) {
		RootGameContext context = RootGameContext.instance();
		// The cache map lives on the root context and is created on first use.
		if (context.particleSystemSchemes == null) {
			context.particleSystemSchemes = new HashMap<String, ArrayList<ParticleScheme>>();
		}
		ArrayList<ParticleScheme> schemes = context.particleSystemSchemes.get(file);
		if (schemes == null && loading.add(file)) {
			StormHashMap data = new StormHashMap();
			// The file name travels with the download so the callback knows where to store the
			// result.
			data.put("file", file);
			DownloadManager.instance().loadFile(ImageUtil.itemImageUrlWithFileName(file), this, data);
		}
		return schemes;
	}

	@Override
	public void downloadComplete(DownloadManager.Download download) {
		// No data attached for this delegate means the download is not one this class started.
		StormHashMap data = download.data(this);
		if (data == null) {
			return;
		}
		String file = data.getString("file");
		InputStream in = DownloadManager.instance().getIuputStream(download);
		if (in == null) {
			// the download was started again; it calls back when done
			return;
		}
		ArrayList<ParticleScheme> schemes = new ArrayList<ParticleScheme>();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads to the end of the stream into memory before parsing.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			StormHashMap scheme = JsonParserJackson.instance().parse(out.toString("UTF-8"));
			if (scheme != null && scheme.getArray("emitters") != null) {
				for (Object emitter : scheme.getArray("emitters")) {
					if (emitter instanceof ParticleScheme) {
						schemes.add((ParticleScheme)emitter);
					}
				}
			}
		} catch (Exception e) {
			Log.d("Storm8", "ParticleSystem: could not read particle scheme " + file, e);
		}
		// Stores the list and clears the loading mark under the same lock as schemesForFile, so a
		// caller never finds the file neither cached nor loading and requests it twice.
		synchronized (this) {
			RootGameContext.instance().particleSystemSchemes.put(file, schemes);
			loading.remove(file);
		}
	}
}
