package com.belratix.dolphin.model;

// A player's public profile (gameData.foreignProfileInfo for the board being visited).
public class ProfileInfo {
	public int accountId;
	public String profileId;
	public String name;
	public String avatar;
	public int level;
	public int rating;
	public int water;
}
