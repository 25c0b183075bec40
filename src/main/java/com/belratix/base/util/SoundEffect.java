package com.belratix.base.util;

import com.belratix.base.RootAppBase;

// Plays a sound effect loaded by the app (RootAppBase.loadSound) by its raw resource name.
public class SoundEffect {

	public static void play(String name) {
		RootAppBase.instance().playSound(name);
	}
}
