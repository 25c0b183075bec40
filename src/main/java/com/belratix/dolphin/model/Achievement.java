/*
 * Holds one achievement definition from game data: its display texts, its ranks keyed by decimal
 * strings, and an optional category map that decides which items count toward it. Static helpers
 * look definitions up in GameContext's achievements map by type code.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;

import java.util.Collection;
import java.util.HashMap;

public class Achievement {
	/**
	 * Type codes are the keys of GameContext's achievements map, stored as their decimal string,
	 * so 10 is looked up as "10".
	 */
	public static final int AchievementTypeHarvestCount = 10;
	public static final int AchievementTypeFriendCount = 20;
	public static final int AchievementTypeSentGiftCount = 30;
	public static final int AchievementTypeCollectedGiftCount = 40;
	public static final int AchievementTypeWateredCount = 50;
	public static final int AchievementTypeSpentFavorPoints = 60;
	public static final int AchievementTypeCollectedFoodCount = 80;

	public static final int AchievementTypeSpentCash = 70;
	
	public String name;
	public HashMap<String,AchievementRank> ranks;
	public String unlockText;
	public String statusText;
	public int displayOrder;
	public StormHashMap categories;
	public int achievementType;



	public void setUnlockText(String unlockText_)
	{
		// Turns "%@" placeholders into Java "%s" format specifiers; a null argument throws.
		unlockText = unlockText_.replace("%@", "%s");
	}

	public void setStatusText(String statusText_)
	{
		statusText = statusText_.replace("%@", "%s");
	}
	
	public int type()
	{
		return achievementType;
	}
	
	public static boolean isEnabled()
	{
		// True only when the achievements map exists and holds at least one entry.
		return GameContext.instance().achievements != null && GameContext.instance().achievements.size() > 0;
	}
	
	public static Achievement achievementForType(int type)
	{
		Achievement achievement = null;
		
		GameContext gc = GameContext.instance();
		if (gc.achievements != null)
		{
			// Returns null when no entry matches the type.
			achievement = gc.achievements.get(String.valueOf(type));
		}
		return achievement;
	}

	public AchievementRank achievementRank(int rank)
	{
		return ranks.get(String.valueOf(rank));
	}
	
	public boolean isItemCounted(Integer category, Integer subcategory)
	{
		boolean result = false;
		
		if(categories != null)
		{
	        // A null category becomes the key "null".
	        Object categoryObj = categories.get(String.valueOf(category));
	        
	        // A scalar value means every subcategory of that category counts; a collection counts
	        // only the subcategories it contains, compared by equals.
	        if((categoryObj instanceof Integer) || (categoryObj instanceof String))
	        {
	        	result = true;
	        }
	        else if((categoryObj instanceof Collection<?>) && (((Collection<?>) categoryObj).contains(subcategory)))
	        {
	        	result = true;
	        }
		}
		
		return result;
	}
	
	public boolean isItemCountAchievement()
	{
		return categories != null;
	}

	
	public int maxRank()
	{
		// The number of entries in ranks.
		return ranks.size();
	}
}
