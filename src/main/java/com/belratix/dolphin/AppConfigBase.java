/*
 * Extends the shared root configuration with this app's setup: a single static init runs the root
 * setup, then adds the app's model classes to an inherited name-to-class table and stores shared
 * singleton objects in ConfigManager under string keys. Last, it turns on two named flags in
 * ConfigManager. The class holds no instance state; all effects of init land in static or
 * singleton holders.
 */
package com.belratix.dolphin;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.AnnouncementNotice;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppConfig;
import com.belratix.base.promotion.model.PromotionAdSocialRow;
import com.belratix.dolphin.model.Achievement;
import com.belratix.dolphin.model.AchievementRank;
import com.belratix.dolphin.model.AvatarMarketTab;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.DjSet;
import com.belratix.dolphin.model.Ensemble;
import com.belratix.dolphin.model.EnsembleMastery;
import com.belratix.dolphin.model.Expansion;
import com.belratix.dolphin.model.GameAppDescription;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.model.GiftSaleNotice;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.LimitedTimeItemNotice;
import com.belratix.dolphin.model.LoginInfo;
import com.belratix.dolphin.model.MarketTab;
import com.belratix.dolphin.model.OnBoardBlockExpansion;
import com.belratix.dolphin.model.OptionalNotice;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestTask;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.model.UserEnsembleMastery;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.particleSys.ParticleScheme;
import com.belratix.dolphin.promotion.model.PromotionAdAvatar;
import com.belratix.dolphin.promotion.model.PromotionAdBillboard;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * Subclass of RootAppConfig, so nameClassMap and the root init are reachable here without
 * qualification.
 */
public class AppConfigBase extends RootAppConfig
{
	/**
	 * Public string constant; nothing in this class reads it.
	 */
	public static final String MEMORY = "S8Memory";
	
	// Registers the model classes and shared singletons, then turns on the app's feature flags
	public static void init()
	{
		// The root setup runs first, so every registration below comes after it; if nameClassMap
		// is a map and the root registers one of these names, the put here replaces that entry.
		RootAppConfig.init();
		
		// Each key is the exact simple name of the class it maps to, so code that resolves a class
		// from its name finds it under that string; a misspelled key would leave the class
		// unreachable by name.
		nameClassMap.put("Achievement", Achievement.class);
		nameClassMap.put("AchievementRank", AchievementRank.class);
		nameClassMap.put("AnnouncementNotice", AnnouncementNotice.class);
		nameClassMap.put("AvatarMarketTab", AvatarMarketTab.class);
		nameClassMap.put("Board", Board.class);
		nameClassMap.put("CategorySlot", CategorySlot.class);
		nameClassMap.put("DjSet", DjSet.class);
		nameClassMap.put("Ensemble", Ensemble.class);
		nameClassMap.put("EnsembleMastery", EnsembleMastery.class);
		nameClassMap.put("Expansion", Expansion.class);
		nameClassMap.put("GameAppDescription", GameAppDescription.class);
		nameClassMap.put("GiftItem", GiftItem.class);
		nameClassMap.put("GiftSaleNotice", GiftSaleNotice.class);
		nameClassMap.put("Item", Item.class);
		nameClassMap.put("ItemMastery", ItemMastery.class);
		nameClassMap.put("LimitedTimeItemNotice", LimitedTimeItemNotice.class);
		nameClassMap.put("LoginInfo", LoginInfo.class);
		nameClassMap.put("MarketTab", MarketTab.class);
		nameClassMap.put("OnBoardBlockExpansion", OnBoardBlockExpansion.class);
		nameClassMap.put("OptionalNotice", OptionalNotice.class);
		nameClassMap.put("ParticleScheme", ParticleScheme.class);
		nameClassMap.put("ProfileInfo", ProfileInfo.class);
		nameClassMap.put("Quest", Quest.class);
		nameClassMap.put("QuestTask", QuestTask.class);
		nameClassMap.put("ReceivedGiftItem", ReceivedGiftItem.class);
		nameClassMap.put("SaleNotice", SaleNotice.class);
		nameClassMap.put("UserEnsembleMastery", UserEnsembleMastery.class);
		nameClassMap.put("UserInfo", UserInfo.class);
		nameClassMap.put("UserItem", UserItem.class);
		nameClassMap.put("UserItemMastery", UserItemMastery.class);
		
		// These promotion ad types live in two packages: the avatar and billboard models are
		// app-level, while the social row model comes from the base package.
		nameClassMap.put("PromotionAdAvatar", PromotionAdAvatar.class);
		nameClassMap.put("PromotionAdBillboard", PromotionAdBillboard.class);
		nameClassMap.put("PromotionAdSocialRow", PromotionAdSocialRow.class);
	
		// Each instance() call runs during init, so these singletons exist once init returns and
		// can be fetched from ConfigManager by key.
		ConfigManager.instance().setValue("GameContext", GameContext.instance());
		ConfigManager.instance().setValue("AppBase", AppBase.instance());
		ConfigManager.instance().setValue("GameController", GameController.instance());
		ConfigManager.instance().setValue("StormApi", StormApi.instance());
		ConfigManager.instance().setValue("DialogManager", DialogManager.instance());
		
		// Flags are switched on only after the classes and singletons are registered.
		ConfigManager.instance().turnOn("ENV_DOLPHIN");
		ConfigManager.instance().turnOn("DEFLATE_TEXTURE_CACHE");
	}
}
