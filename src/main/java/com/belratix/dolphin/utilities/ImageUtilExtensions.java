/*
 * Builds versioned image URLs by joining a path prefix from the app constants, a file name and a
 * "?v=" query holding the content CDN version, and picks bundled drawables for avatars and image
 * buttons. Most builders taking a file name return "" for a null or empty name, while those taking
 * ids, guide names and other names format their inputs as given. Variants add direction and crop
 * suffixes before ".png" in the file name.
 */
package com.belratix.dolphin.utilities;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtilExtensions extends ImageUtil {
	/**
	 * For "chair.png" with content version 7 this gives itemThumbnailImagePath + "chair.png?v=7".
	 */
	public static String itemThumbnailImageUrlWithFileName(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		else {
			AppConstants appConstants = GameContext.instance().appConstants;
			return appConstants.itemThumbnailImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
		}		
	}
	
	public static String itemPreviewImageUrlWithFileName(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		else {
			AppConstants appConstants = GameContext.instance().appConstants;
			return appConstants.itemPreviewImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
		}		
	}
	
	/**
	 * Adds "-direction" before ".png", so "chair.png" with direction 2 becomes "chair-2.png"; it
	 * then delegates, so prefix and version come from the one-argument form. String.replace
	 * changes every ".png" occurrence, and a name without one is left as it is.
	 */
	public static String itemPreviewImageUrlWithFileName(String fileName, int direction) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		else {
			return itemPreviewImageUrlWithFileName(fileName.replace(".png", "-" + direction + ".png"));
		}		
	}

	/**
	 * Origin 10,20 turns "chair.png" into "chair_10x20.png" before the preview prefix and version
	 * are added.
	 */
	public static String itemPreviewImageUrlWithFileNameWithCropping(String fileName, int originX, int originY) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		else {
			fileName = fileName.replace(".png", "_" + originX + "x" + originY + ".png");
			AppConstants appConstants = GameContext.instance().appConstants;
			return appConstants.itemPreviewImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
		}		
	}

	/**
	 * Direction comes before the crop suffix: direction 2 with origin 10,20 turns "chair.png" into
	 * "chair-2_10x20.png".
	 */
	public static String itemPreviewImageUrlWithFileNameWithCropping(String fileName, int direction, int originX, int originY) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		else {
			fileName = fileName.replace(".png", "-" + direction + "_" + originX + "x" + originY + ".png");
			AppConstants appConstants = GameContext.instance().appConstants;
			return appConstants.itemPreviewImagePath + fileName+ "?v=" + GameContext.instance().contentCdnVersion;
		}		
	}
	
	/**
	 * fileName must be non-null, since replace is called on it directly. A bundled drawable is
	 * tried first under a name without ".png" and with hyphens as underscores, so "tab-food.png"
	 * looks up "tab_food". A result of 0 means no such drawable and falls back to loading the
	 * category image URL.
	 */
	public static void setImageButtonToFileName(S8ImageButton imageButton, String fileName) {
		String frameName= fileName.replace(".png", "").replace('-', '_');
		int drawable = ResourceHelper.getDrawable(frameName);
		if (drawable != 0) {
			imageButton.setImageResource(drawable);
		}
		else {
			imageButton.setImageUrl(itemCategoryImageUrlWithFileName(fileName));
		}
	}
	
	public static String itemCategoryImageUrlWithFileName(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		else {
			AppConstants appConstants = GameContext.instance().appConstants;
			return appConstants.itemCategoryImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
		}		
	}
	
	public static String itemImageUrlWithFileName(String fileName) {
		if (fileName != null && fileName.startsWith("http://")) {
			// already a http path
			return fileName;
		}
		else if (fileName == null || fileName.length() == 0) {
			return "";
		}
		else {
			AppConstants appConstants = GameContext.instance().appConstants;
			return appConstants.itemImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
		}		
	}
		
	public static String animationUrlWithFileName(String fileName) {
		if (fileName != null && fileName.startsWith("http://")) {
			// already a http path
			return fileName;
		}
		else if (fileName == null || fileName.length() == 0) {
			return "";
		}
		else {
			AppConstants appConstants = GameContext.instance().appConstants;
			return appConstants.animationsImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
		}		
	}
	
	public static String colorButtonImageUrlWithFileName(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		else {
			AppConstants appConstants = GameContext.instance().appConstants;
			return appConstants.colorButtonImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
		}		
	}
	
	/**
	 * In RPG or animal story builds the avatar JSON gives gender and index, with index 0 treated
	 * as 1, so {"gender":"female","index":0} picks "avatar_female_1_thumb". A parse failure or a
	 * missing key falls back to "avatar_male_1_thumb". Elsewhere, and for a null string, only the
	 * exact text {"gender":"male"} selects the boy image; anything else selects the girl image.
	 */
	public static int avatarThumbnailImageWithAvatar(String avatarString) {
		int thumbnailImage = 0;
		if ((AppBase.RPG_STORY() || AppBase.ANIMAL_STORY()) && avatarString != null) {
			try {
				JSONObject avatarInfo = new JSONObject(avatarString);
				String gender = avatarInfo.getString("gender");
				int avatarIndex = avatarInfo.getInt("index");
				if (avatarIndex == 0)
					avatarIndex = 1;
				thumbnailImage = ResourceHelper.getDrawable(String.format("avatar_%s_%d_thumb", gender, avatarIndex));
			} catch (JSONException e) {
				thumbnailImage = ResourceHelper.getDrawable("avatar_male_1_thumb");
			}
		}
		else if (avatarString != null && avatarString.equals("{\"gender\":\"male\"}")) {
			thumbnailImage = ResourceHelper.getDrawable("avatar_boy_thumb");
		}
		else {
			thumbnailImage = ResourceHelper.getDrawable("avatar_girl_thumb");
		}

		return thumbnailImage;
	}
	
	/**
	 * Same selection rules as avatarThumbnailImageWithAvatar, with drawable names lacking the
	 * "_thumb" suffix.
	 */
	public static int avatarProfileImageWithAvatar(String avatarString) {
		int profileImage = 0;
		if ((AppBase.RPG_STORY() || AppBase.ANIMAL_STORY()) && avatarString != null) {
			try {
				JSONObject avatarInfo = new JSONObject(avatarString);
				String gender = avatarInfo.getString("gender");
				int avatarIndex = avatarInfo.getInt("index");
				if (avatarIndex == 0)
					avatarIndex = 1;
				profileImage = ResourceHelper.getDrawable(String.format("avatar_%s_%d", gender, avatarIndex));
			} catch (JSONException e) {
				profileImage = ResourceHelper.getDrawable("avatar_male_1");
			}
		}
		else if (avatarString != null && avatarString.equals("{\"gender\":\"male\"}")) {
			profileImage = ResourceHelper.getDrawable("avatar_boy");
		}
		else {
			profileImage = ResourceHelper.getDrawable("avatar_girl");
		}
		
		return profileImage;
	}
	
	/**
	 * The relative path is looked up by name in uiImagePaths and placed after serverImagePathRoot.
	 */
	public static String uiImagePathWithName(String name) {
		GameContext gameContext = GameContext.instance();
		AppConstants appConstants = gameContext.appConstants;
		String path = appConstants.uiImagePaths.getString(name);		
		return appConstants.serverImagePathRoot + path + "?v=" + gameContext.contentCdnVersion;
	}
	
	/**
	 * Area 3 gives areaImagePath + "area_small_3.png?v=" + version.
	 */
	public static String areaSmallImageUrlWithAreaId(int areaId) {
        GameContext gameContext = GameContext.instance();
        AppConstants appConstants = gameContext.appConstants;
        return String.format("%sarea_small_%d.png?v=%s", appConstants.areaImagePath, areaId, gameContext.contentCdnVersion);
	}
	
	public static String areaIntroImageUrlWithAreaId(int areaId) {
        GameContext gameContext = GameContext.instance();
        AppConstants appConstants = gameContext.appConstants;        
        return String.format("%sarea_intro_%d.png?v=%s", appConstants.areaImagePath, areaId, gameContext.contentCdnVersion);
	}
	
	/**
	 * The guide builders share one pattern: characterImagePath() + guideName + a fixed suffix such
	 * as "_cta" + ".png".
	 */
	public static String guideCtaImageUrl(String guideName) {
        GameContext gameContext = GameContext.instance();
        AppConstants appConstants = gameContext.appConstants;        
        return String.format("%s%s_cta.png?v=%s", appConstants.characterImagePath(), guideName, gameContext.contentCdnVersion);		
	}
	
	public static String guideFullScreenImageUrl(String guideName) {
        GameContext gameContext = GameContext.instance();
        AppConstants appConstants = gameContext.appConstants;        
        return String.format("%s%s_fullscreen.png?v=%s", appConstants.characterImagePath(), guideName, gameContext.contentCdnVersion);		
	}
	
	public static String guidePopupImageUrl(String guideName) {
        GameContext gameContext = GameContext.instance();
        AppConstants appConstants = gameContext.appConstants;        
        return String.format("%s%s_popup.png?v=%s", appConstants.characterImagePath(), guideName, gameContext.contentCdnVersion);		
	}
	
	public static String guideThumbnailImageUrl(String guideName) {
        GameContext gameContext = GameContext.instance();
        AppConstants appConstants = gameContext.appConstants;        
        return String.format("%s%s_thumb.png?v=%s", appConstants.characterImagePath(), guideName, gameContext.contentCdnVersion);		
	}
	
	public static String guideTutorialImageUrl(String guideName) {
        GameContext gameContext = GameContext.instance();
        AppConstants appConstants = gameContext.appConstants;        
        return String.format("%s%s_tutorial.png?v=%s", appConstants.characterImagePath(), guideName, gameContext.contentCdnVersion);		
	}

	/**
	 * name is used as the full file name, extension included.
	 */
	public static String achievementImageUrl(String name) {
        GameContext gameContext = GameContext.instance();
        AppConstants appConstants = gameContext.appConstants;        
        return String.format("%s%s?v=%s", appConstants.achievementImagePath, name, gameContext.contentCdnVersion);		
	}
	
	/**
	 * Unlike the other builders, this one adds "&x=1" after the version.
	 */
	public static String questThumbnailImageUrlWithFileName(String fileName) {
        GameContext gameContext = GameContext.instance();
        AppConstants appConstants = gameContext.appConstants;        
        return String.format("%s%s?v=%s&x=1", appConstants.questThumbnailImagePath, fileName, gameContext.contentCdnVersion);		
	}

  /**
   * The prefix comes from the caller's path rather than the app constants; type 4 at level 2 gives
   * path + "thumb_habitat4-2.png?v=" + version.
   */
  public static String habitatImageUrl(int habitatTypeId, int habitatLevel, String path) {
      GameContext gameContext = GameContext.instance();
      return String.format("%sthumb_habitat%d-%d.png?v=%s", path, habitatTypeId, habitatLevel, gameContext.contentCdnVersion);
  }
}
