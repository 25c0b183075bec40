/*
 * Lists every achievement from GameContext in one table section, ordered by displayOrder. init
 * copies and sorts the list once, and refresh only tells the adapter to redraw, so achievements
 * added to GameContext later are not picked up. The adapter reads its rows through achievements()
 * and refills reused AchievementRowView instances for recycled rows.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.model.Achievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileAchievementView  extends RelativeLayout implements Refreshable {
	protected ListView achievementTable;
	protected List<Achievement> achievements;
	protected String profileId;
	protected boolean loaded;

    public static ProfileAchievementView viewWithProfileId(Context context, String profileId) {
    	return new ProfileAchievementView(context, profileId);
    }
	
	 public ProfileAchievementView(Context context, String profileId) {
		super(context);
		
		init(profileId);
	 }
	
	public List<Achievement> achievements() {
		return achievements;
	}
	
	ProfileAchievementViewAdapter getAdapter() {
		return (ProfileAchievementViewAdapter)achievementTable.getAdapter();
	}
	
	protected void init(String profileId_) {
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(ResourceHelper.getLayout("profile_achievement_view"), this, true);
	    
		profileId = profileId_;

		// convert the achievements Map to List and sort
		GameContext gc = GameContext.instance();
		// No achievements map leaves the list null, which the adapter treats as zero rows.
		if (gc.achievements == null) {
			this.achievements = null;
		} else {
			this.achievements = new ArrayList<Achievement>(gc.achievements.values());
			// Sorts by ascending displayOrder: orders 2 and 5 compare as -3, so 2 comes first.
			Collections.sort(this.achievements, new Comparator<Achievement>() {
				public int compare(Achievement a1, Achievement a2) {
					return a1.displayOrder - a2.displayOrder;
				}
			});
		}

		achievementTable = (ListView)findViewById(ResourceHelper.getId("achievement_table"));
		achievementTable.setAdapter(new ProfileAchievementViewAdapter());
	}

    public void refresh() {
        getAdapter().notifyDataSetChanged();
    }
    
    protected class ProfileAchievementViewAdapter extends TableViewAdapter {
        @Override
        protected int getSections() {
            return 1;
        }

        @Override
        protected View getHeader(int section, View convertView, ViewGroup parent) {
        	// Headers are an empty placeholder view, reused when the list offers one.
        	return (convertView == null) ? (new View(getContext())) : convertView;
        }

        @Override
        protected int getRows(int section) {
            return (achievements() == null) ? 0 : achievements().size();
        }

        @Override
        protected View getView(int section, int row, View convertView, ViewGroup parent) {
        	AchievementRowView arv;
        	// Reuses a recycled row view or else creates one; either way it is refilled from the
        	// achievement at this row.
        	if (convertView == null) {
        		arv = new AchievementRowView(getContext());
        		convertView = arv;
        	} else {
        		arv = (AchievementRowView) convertView;
        	}
        	
            Achievement achievement = achievements().get(row);
            arv.setWithAchievement(achievement);
            return convertView;
        }
    }
}
