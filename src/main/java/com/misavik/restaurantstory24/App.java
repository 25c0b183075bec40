/*
 * Sets up the application by extending AppBase with this game's own resources: onCreate runs the
 * base setup and then raises the current thread's priority, loadSound adds this game's sound names
 * on top of the base set, and registerActivities adds this game's screen classes to CallCenter
 * after the base registrations. Each override calls its super method first, so whatever the base
 * class prepares is already in place before these additions run.
 */
package com.misavik.restaurantstory24;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.activity.ProductionActivity;
import com.belratix.app.activity.StorageActivity;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.CategoryActivity;
import com.belratix.dolphin.activity.ConstructableActivity;
import com.belratix.dolphin.activity.EnsembleActivity;
import com.belratix.dolphin.activity.GiftRecipientActivity;
import com.belratix.dolphin.activity.HelpActivity;
import com.belratix.dolphin.activity.InviteActivity;
import com.belratix.dolphin.activity.MainMenuActivity;
import com.belratix.dolphin.activity.OfferActivity;
import com.belratix.dolphin.activity.PartRequestActivity;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.QuestMenuActivity;
import com.belratix.dolphin.activity.QuestPartActivity;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.activity.SettingsActivity;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.activity.VisitingActivity;

public class App extends AppBase
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runs after super.onCreate(), so the base setup is done at normal priority; only the
		// thread executing onCreate is raised, to Thread.MAX_PRIORITY (10).
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void loadSound()
	{
		// The base sounds load first; each call below then passes one sound name to the inherited
		// loadSound(String) overload, so adding a sound means adding one more line here.
		super.loadSound();
		loadSound("camera_snap");
		loadSound("cash");
		loadSound("delete_item");
		loadSound("fertilize_all");
		loadSound("found_cash");
		loadSound("found_treasure");
		loadSound("level_up");
		loadSound("market_category_change");
		loadSound("plant_crop");
		loadSound("plant_decoration");
		loadSound("plow_land");
		loadSound("stove_clean");
		loadSound("stove_cook1");
		loadSound("stove_cook2");
		loadSound("stove_cook3");
		loadSound("stove_prepare_post");
		loadSound("stove_prepare_pre");
		loadSound("stove_serve");
		loadSound("water_crop");
	}

	@Override
	protected void registerActivities()
	{
		// The base registrations come first, so the classes below extend the base set rather than
		// replacing it.
		super.registerActivities();

		// Each screen class, from both the app and dolphin activity packages, is registered by its
		// Class object; a screen missing from this list is not registered here.
		CallCenter.registerActivityClass(CategoryActivity.class);
		CallCenter.registerActivityClass(GiftActivity.class);
		CallCenter.registerActivityClass(GiftRecipientActivity.class);
		CallCenter.registerActivityClass(HelpActivity.class);
		CallCenter.registerActivityClass(MainMenuActivity.class);
		CallCenter.registerActivityClass(MarketActivity.class);
		CallCenter.registerActivityClass(GameActivity.class);
		CallCenter.registerActivityClass(ProductionActivity.class);
		CallCenter.registerActivityClass(ProfileActivity.class);
		CallCenter.registerActivityClass(SettingsActivity.class);
		CallCenter.registerActivityClass(SocialActivity.class);
		CallCenter.registerActivityClass(StorageActivity.class);
		CallCenter.registerActivityClass(VisitingActivity.class);
		CallCenter.registerActivityClass(InviteActivity.class);
		CallCenter.registerActivityClass(ScreenShotActivity.class);
		CallCenter.registerActivityClass(MessageCenterActivity.class);
		CallCenter.registerActivityClass(ConstructableActivity.class);
		CallCenter.registerActivityClass(PartRequestActivity.class);
		CallCenter.registerActivityClass(EnsembleActivity.class);
		CallCenter.registerActivityClass(QuestMenuActivity.class);
		CallCenter.registerActivityClass(QuestPartActivity.class);
		CallCenter.registerActivityClass(OfferActivity.class);
	}
}
