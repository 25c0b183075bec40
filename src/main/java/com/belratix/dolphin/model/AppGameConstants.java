/*
 * Holds game-wide configuration values as public fields, most with no logic. A few accessors
 * supply fallbacks: characterImagePath() for an empty path, tutorialGuide() for an empty guide,
 * and avatarDistancePerAnimation() for a non-positive distance. gameGuide() and guideImagePath()
 * are worked out from the current user's avatar in GameContext rather than from stored fields.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.AppConstantsBase;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.List;

public class AppGameConstants extends AppConstantsBase {
	
	/**
	 * Private and read only through characterImagePath(), so callers always get the fallback when
	 * it is unset.
	 */
	private String characterImagePath;
	/**
	 * Used when the configured avatarDistancePerAnimation is 0 or negative.
	 */
	private static final float DEFAULT_AVATAR_DISTANCE_PER_ANIMATION = 0.13f;
	
	public int streetCredId;
	public String defaultAvatar;
	
	public float happinessHappy;
	public float happinessVeryHappy;
	public float happinessNeutral;
	public float happinessSad;

	public int guestbookFirstQuestId;
	public int newbieLevel;
	public int newbieHelpTextDelayMultiplier;
	public float rewardShowingPeriod;
	public float rewardMassCollectionDelay;
	public int rewardCollectionRadius;
	public int rewardTapFallThruRadius;

	public int masteryPointsForHarvestingItem;
	public int masteryPointsForPlantingItem;
	public int minimumLevelForItemMastery;

	public ArrayList<String> mandatoryAvatarItemLocations;
	public int tutorialFinishState;

	public int microtappableInterval;
	public int proratedTimeInterval;
	public float avatarStepSize;
	/**
	 * Raw value; read through avatarDistancePerAnimation() to get the default for unset or
	 * non-positive values.
	 */
	public float avatarDistancePerAnimation;
	public int avatarStepFrequency;
	public boolean isProratedFertilizeCost;
	public boolean unlockedMode;
	public StormHashMap uiImagePaths;
	public ArrayList<Object> karmaRatingSchedule;
	public StormHashMap ratingSchedule;
	public int defaultMaxEnergy;
	public int maxEnergyLevelIncrement;
	public int energyIncrement;
	public int energyRecoveryTime;
	public int maxFpSuggestion;
	public int slotUnlockCost;
	public int maxPartsPerDay;
	public int maxNumberMicroTappable;
	public int saleEndTime;
	public boolean showFarmBorder;
	
	public String tutorialGuide;
	/**
	 * This field, not the gameGuide() method, is the fallback that tutorialGuide() uses.
	 */
	public String gameGuide;
	public String tutorialProfileId;
	public int minLevelToMoveItemsToTheFront;
	public boolean moveCurrentLevelItemsToTheFront;

	public int gatherAllAnimalsTreesItemId; 
	public int fertilizeAllItemId;
	public int cashRewardPileAmount;
	public int tutorialInitZoom;
	public int tutorialItemId;
	public int defaultWallTileItemId;
	public int defaultGroundTileItemId;
	public int minimumLevelForBuyFood;
	public int storedItemTimeout;
	public int cashStoreCategory;
	public int cashStoreSubcategory;
	public int fpStoreCategory;
	public int fpStoreSubcategory;
	public boolean isTutorialDisabled;
	public int fertilizerItemId;
	public int energyPurchaseItemId;
	public int sellItemCostConfirmThreshold;

	// random quest thumbnail image path
	public String questThumbnailImagePath;

	public String serverImagePathRoot;
	public String itemImagePath;
	public String characterImagePath() {
		// A null or empty path returns a fixed local host URL instead.
		return characterImagePath != null && characterImagePath.length() != 0
				? characterImagePath : "http://localhost/";
	}

	public String tutorialGuide() {
		// The bare name gameGuide reads the field, so an empty tutorial guide falls back to the
		// stored gameGuide string and not to the user's avatar.
		return tutorialGuide != null && tutorialGuide.length() != 0
				? tutorialGuide : gameGuide;
	}

	public String gameGuide()
	{
		// Gives the current user's avatar, or null when no user info is loaded, and ignores the
		// gameGuide field.
		return GameContext.instance().userInfo != null ? GameContext.instance().userInfo.avatar : null;
	}

	// image paths
	public String areaImagePath;
	public String colorButtonImagePath;
	public String itemCategoryImagePath;
	public String animationsImagePath;
	public String itemThumbnailImagePath;
	public String itemPreviewImagePath;
	public String achievementImagePath;

	public int guideImagePath()
	{
		// Passes the avatar from gameGuide(), which may be null, to the image helper and returns
		// that helper's int result.
		return ImageUtilExtensions.avatarProfileImageWithAvatar(gameGuide());
	}

	// invites
	public String invitationEmailSubject;
	public String invitationEmailBody;
	public String invitationTextBody;
	public boolean allowFacebookInvite;

	// facebook
	public boolean isFacebookEnabled;
	public String fbApiKey;
	public String fbPermissions;
	public String fbConnectProxy;
	public boolean facebookFeedEnabled;
	public boolean showMessageCenterAtLogin;

	public ArrayList<String> achievementRankNames;
	public String appSpecificAppStoreUrlPrefix;
	public String appSpecificAppStoreUrlPostfix;

	public int loginTimeout;

	public boolean giftRecipientPreSelect;

	public int changeEventSyncInterval;

	public int cancelFactoryContractRefundPercentage;
	public boolean isCollectionEnabled;
	public int waterActionExpBonus;
	public long waterActionCashBonus;
	public int waterActionKarmaBonus;
	public int waterHarvestExperienceBonus;
	public int waterHarvestCashBonus;
	public int waterHarvestKarmaBonus;
	public int homeFavorButtonMinLevel;
	public int gatherAllWateredBuildingItemId;
	public int fbLevelMinLevel;
	public int wallItemIdOffset;
	public int groundTileItemIdOffset;
	public int wallDecorationItemIdOffset;

	public int changeNameCost;

	// auto refreshing of ads delay
	public int adRefreshSeconds;
	public int crossPromoteInterval;

	// expansion guide constants
	public int expansionGroundTileItemId;
	public int expansionPermitId;

	public float zoomMinRatio;
	public float zoomMaxModifier;

	// quest menu constants
	public int questIntroDialogDelay;
	public int questMenuItemLimit;
	public List<Integer> hiddenQuestIds;
	public boolean isAarkiOffersEnabled;

	@Override
	public String defaultImagePath() {
		return itemImagePath;
	}

	public float avatarDistancePerAnimation() {
		// An unset field is 0, so it returns 0.13f; a configured 0.2f is returned as is.
		if (avatarDistancePerAnimation <= 0)
			return DEFAULT_AVATAR_DISTANCE_PER_ANIMATION;
		else
			return avatarDistancePerAnimation;
	}

	public int rewardEnableFlags;

	public void setCharacterImagePath(String path){
		characterImagePath = path;
	}
}
