package com.belratix.dolphin.activity;

import com.belratix.base.activity.S8ActivityBase;

/**
 * The game's screens (market, social, profile, quests...) sit on this class, between the
 * engine-wide S8ActivityBase and the game's own activities.
 */
public class S8Activity extends S8ActivityBase {
}
