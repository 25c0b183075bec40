/*
 * Plays a named sound through the app base instance.
 */
package com.belratix.base.util;

import com.belratix.base.RootAppBase;

public class SoundEffect {

	public static void play(String name) {
		RootAppBase.instance().playSound(name);
	}
}
