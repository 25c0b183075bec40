/*
 * A player's profile data: ids, name, avatar, level, rating and water.
 */
package com.belratix.dolphin.model;

public class ProfileInfo {
	public int accountId;
	public String profileId;
	public String name;
	public String avatar;
	public int level;
	public int rating;
	public int water;
}
