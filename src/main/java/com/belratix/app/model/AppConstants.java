package com.belratix.app.model;

import com.belratix.dolphin.model.AppGameConstants;

public class AppConstants extends AppGameConstants {
	// the restaurant's rating (userInfo.happiness) is kept between baseRating and maxRating;
	// a customer changes it by one of the three ratings below when leaving
	public int baseRating;
	public int maxRating;
	public int goodRating;				// fed and happy
	public int noFoodRating;			// left without being served
	public int restaurantFullRating;	// found no free table

	// seconds a customer waits for a table, and for its food, before leaving unhappy
	public int maxAvatarWaitTime;
	// seconds a customer spends eating once served
	public int avatarEatingTime;
}
