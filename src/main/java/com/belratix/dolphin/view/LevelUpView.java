/*
 * Builds the level-up dialog and fills it from the current game state. The constructor inflates
 * the layout, looks up its views, wires the close, okay and optional Facebook buttons, then calls
 * init. init reads the player's level from the GameContext singleton. It fills up to three
 * "unlocked now" slots, areas first and then items for that level, and up to three "next level"
 * slots from the items of the following level. Areas and the skill-points dialog are loaded by
 * class name through reflection only in RPG story mode, and any failure there is logged and
 * skipped. Every close path ends in dismiss, which may open the skill-points dialog and always
 * notifies TutorialParser before the base dismissal.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class LevelUpView extends TutorialDialogView 
{
	/*
	 * Views
	 */
	TextView levelLabel;
	/**
	 * Looked up by resource name instead of an R constant, so it may be null in layouts that lack
	 * it; init checks before use.
	 */
	TextView levelLabel2;
	TextView unlockedLabel;
	View unlockedItem1View;
	View unlockedItem2View;
	View unlockedItem3View;	
	S8ImageView unlockedItem1ImageView;
	S8ImageView unlockedItem2ImageView;
	S8ImageView unlockedItem3ImageView;	
	TextView unlockedItem1Label;
	TextView unlockedItem2Label;
	TextView unlockedItem3Label;	
	/**
	 * The next-level slot views are only touched in init when unlockedNextView is non-null.
	 */
	View unlockedNextItem1View;
	View unlockedNextItem2View;
	View unlockedNextItem3View;	
	S8ImageView unlockedNextItem1ImageView;
	S8ImageView unlockedNextItem2ImageView;
	S8ImageView unlockedNextItem3ImageView;	
	ImageView levelUpTextImageView;
	ImageView levelUpStarImageView;
	LinearLayout unlockedNextView;
	/*
	 * Local
	 */
	View fbView;
	/**
	 * Closing through this button records a counter change event before dismissing; okay dismisses
	 * without one.
	 */
	ImageButton close1;
	View okay;

		
	public LevelUpView(Context context)
	{
		super(context);
		
		// Inflating with attachToRoot true must come before every findViewById below, otherwise
		// all lookups would return null.
		S8LayoutInflater.getInflater(getContext()).inflate(R.layout.level_up_view, this, true);
		
		levelLabel = (TextView) findViewById(R.id.level_label);
		levelLabel2 = (TextView) findViewById(ResourceHelper.getId("level_label2"));
		unlockedLabel = (TextView) findViewById(R.id.unlocked_label);
		unlockedItem1View = findViewById(R.id.unlocked_item1_view);
		unlockedItem2View = findViewById(R.id.unlocked_item2_view);
		unlockedItem3View = findViewById(R.id.unlocked_item3_view);		
		unlockedItem1ImageView = (S8ImageView) findViewById(R.id.unlocked_item1_image_view);
		unlockedItem2ImageView = (S8ImageView) findViewById(R.id.unlocked_item2_image_view);
		unlockedItem3ImageView = (S8ImageView) findViewById(R.id.unlocked_item3_image_view);		
		unlockedItem1Label = (TextView) findViewById(R.id.unlocked_item1_label);
		unlockedItem2Label = (TextView) findViewById(R.id.unlocked_item2_label);
		unlockedItem3Label = (TextView) findViewById(R.id.unlocked_item3_label);
		unlockedNextItem1View = findViewById(ResourceHelper.getId("unlocked_next_item_1_view"));
		unlockedNextItem2View = findViewById(ResourceHelper.getId("unlocked_next_item_2_view"));
		unlockedNextItem3View = findViewById(ResourceHelper.getId("unlocked_next_item_3_view"));
		unlockedNextItem1ImageView = (S8ImageView) findViewById(ResourceHelper.getId("unlocked_next_item_1_image_view"));
		unlockedNextItem2ImageView = (S8ImageView) findViewById(ResourceHelper.getId("unlocked_next_item_2_image_view"));
		unlockedNextItem3ImageView = (S8ImageView) findViewById(ResourceHelper.getId("unlocked_next_item_3_image_view"));
		levelUpTextImageView = (ImageView) findViewById(R.id.level_up_text_image_view);
		levelUpStarImageView = (ImageView) findViewById(R.id.level_up_star_image_view);
		// Assigns the field inherited from TutorialDialogView, since it is not declared in this
		// class.
		tutorialArrowImageView = (ImageView) findViewById(R.id.tutorial_arrow_image_view);
		
		unlockedNextView = (LinearLayout) findViewById(ResourceHelper.getId("unlocked_next_view"));
		
		fbView = findViewById(R.id.fb_view);
		
		this.close1 = (ImageButton)findViewById(R.id.close1);
		this.close1.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View button)
				{
					close1Pressed(button);
				}
			}
		);
		
		this.okay = findViewById(R.id.okay);
		this.okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button)
			{
				dismiss();
			}
		});
		
		View facebookButton = findViewById(R.id.facebook_button);
		// The Facebook button is optional in the layout, so its listener is only attached when the
		// view exists.
		if (facebookButton != null) {
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button)
				{	
					fbpressed(button);
				}
			});
		}

		// Runs last, after every view field is assigned, so the slots show the level and items as
		// they are at construction time.
		init();
	}

	@SuppressWarnings("rawtypes")
	public void init()
	{
		GameContext gcontext = GameContext.instance();
		AppConstants appConstants = gcontext.appConstants;
		
		int level = gcontext.userInfo.getLevel();
		// Stays 0 outside RPG story mode, and also when the reflective block throws, because it is
		// assigned last in that block; all three slots then go to items.
		int numberOfUnlockedAreaToShow = 0;
		List unlockedAreas = null;
		List<Item> unlockedItems = Item.loadItemsAtLevel(level);
		List<Item> unlockedNextItems = Item.loadItemsAtLevel(level + 1);
		
		if (AppBase.RPG_STORY()) {
			/*
			 * Area
			 */
			try {
				@SuppressWarnings("unchecked")
				Class<?> objClass = Class.forName("com.belratix.app.model.UserAreaManager");
				Method aMethod = objClass.getMethod("instance");
				Object userAreaManagerObj = aMethod.invoke(null);
				aMethod = objClass.getMethod("listOfAreaAtLevel", int.class);
				unlockedAreas = (List) aMethod.invoke(userAreaManagerObj, level);
				// Read by field name through reflection; a missing field throws and is caught
				// below.
				int maxNumberOfUnlockedAreaToShow = gcontext.appConstants.getClass().getField("maxNumberOfUnlockedAreaToShow").getInt(gcontext.appConstants);
				// Capped at both the constant and the three slots, e.g. 5 areas with a maximum of
				// 2 gives 2.
				numberOfUnlockedAreaToShow = Math.min(Math.min(unlockedAreas.size(), maxNumberOfUnlockedAreaToShow), 3);
			} catch (Exception e) {
				Log.e("Storm8", "LevelUpView: UserAreaManager not available for RPG Games. Fix it", e);
			}
		}

		// Items fill whatever slots the areas leave, e.g. 2 areas and 4 items gives min(1, 4) = 1
		// item, placed in the third slot.
		int numberOfUnlockedItemToShow = Math.min(3 - numberOfUnlockedAreaToShow, unlockedItems.size());
		
		levelLabel.setText(String.valueOf(level));
		if (levelLabel2 != null) {
			levelLabel2.setText(String.valueOf(level));
		}

		// Parallel arrays let the loop address the three numbered slots by index i.
		View[] nowViews = {unlockedItem1View, unlockedItem2View, unlockedItem3View};
		S8ImageView[] nowImageViews = {unlockedItem1ImageView, unlockedItem2ImageView, unlockedItem3ImageView};
		TextView[] nowLabels = {unlockedItem1Label, unlockedItem2Label, unlockedItem3Label};
		View[] nextViews = {unlockedNextItem1View, unlockedNextItem2View, unlockedNextItem3View};
		S8ImageView[] nextImageViews = {unlockedNextItem1ImageView, unlockedNextItem2ImageView, unlockedNextItem3ImageView};
		
		for (int i = 0; i < 3; i++) {
			
			// Slot order is areas, then items, then hidden slots.
			if (i < numberOfUnlockedAreaToShow) {
				/*
				 * Area
				 */
				 if (AppBase.RPG_STORY()) {
					Object areaObj;
					try {
						// If anything here throws, this slot keeps the visibility it had in the
						// layout.
						areaObj = unlockedAreas.get(i);
						@SuppressWarnings("unchecked")
						Class<?> objClass = Class.forName("com.belratix.dolphin.rpg.model.Area");
						int areaId = objClass.getField("id").getInt(areaObj);
						String areaName = objClass.getField("name").get(areaObj).toString();
						// Show this item on screen
						nowViews[i].setVisibility(View.VISIBLE);
						nowImageViews[i].setImageUrl(ImageUtilExtensions.areaSmallImageUrlWithAreaId(areaId));
						if (nowLabels[i] != null) {
							nowLabels[i].setText(areaName);
							nowLabels[i].setVisibility(View.VISIBLE);
						}
						nowImageViews[i].setVisibility(View.VISIBLE);
					} catch (Exception e) {
						Log.e("Storm8", "LevelUpView: Area class not available for RPG Games. Fix it", e);
					}
				}
			} else if (i < (numberOfUnlockedAreaToShow + numberOfUnlockedItemToShow)) {
				/*
				 * Items
				 */
				Item item = unlockedItems.get(i - numberOfUnlockedAreaToShow);
							
				// Show this item on screen
				nowViews[i].setVisibility(View.VISIBLE);
				nowImageViews[i].setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
				if (nowLabels[i] != null) {
					nowLabels[i].setText(item.name);
					nowLabels[i].setVisibility(View.VISIBLE);
				}
				nowImageViews[i].setVisibility(View.VISIBLE);
				
				// This image is set on each item or empty slot, so the last such slot wins; with
				// one item, slot 1 shows it and slots 2 and 3 hide it again.
				if (levelUpTextImageView != null) {
					levelUpTextImageView.setVisibility(VISIBLE);
				}
			} else {
				nowViews[i].setVisibility(View.INVISIBLE);
				if (nowLabels[i] != null) {
					nowLabels[i].setVisibility(View.INVISIBLE);
				}
				nowImageViews[i].setVisibility(View.INVISIBLE);
				
				if (levelUpTextImageView != null) {
					levelUpTextImageView.setVisibility(INVISIBLE);
				}
			}
			
			// Show next level unlockable items on screen
			if (unlockedNextView != null) {
				// Next-level slots use index i directly and ignore the area count, showing up to
				// the first three next-level items.
				if (i < unlockedNextItems.size()) {
					Item item = unlockedNextItems.get(i);
					nextViews[i].setVisibility(View.VISIBLE);
					nextImageViews[i].setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
					nextImageViews[i].setVisibility(View.VISIBLE);
				} else {
					nextViews[i].setVisibility(View.INVISIBLE);
					nextImageViews[i].setVisibility(View.INVISIBLE);
				}
			}
		}
		
		// Show next level unlockable text
		if (unlockedNextItems.size() > 0) {
			// The unlock message appears only when the next level has at least one item.
			unlockedLabel.setText(ResourceHelper.getString("level_up_unlock_items_msg"));
			unlockedLabel.setVisibility(View.VISIBLE);
		} else {
			unlockedLabel.setVisibility(View.INVISIBLE);
		}
		
		// Plays on every init call, i.e. once per constructed dialog.
		AppBase.instance().playSound("level_up");
		
    	this.okay.setVisibility(View.VISIBLE);
    	// The okay button is always shown and the Facebook view always hidden when init finishes.
    	this.fbView.setVisibility(View.INVISIBLE);
    	
	}
	
	public void fbpressed(View sender)
    {
    }
    
	public void close1Pressed(View sender)
    {
    	GameContext gcontext = GameContext.instance();
		ChangeEvent.Counter event = new ChangeEvent.Counter();
		event.time = gcontext.now();
		// Payload embeds the current level, e.g. level 12 gives "levelUp::12:dialogSame:close".
		event.payload = String.format("levelUp::%d:dialogSame:close", gcontext.userInfo.getLevel());
		gcontext.addChangeEvent(event);

    	// Goes through the overridden dismiss, so the skill-points check and the tutorial
    	// notification still happen.
    	this.dismiss();
    }
	
	public void fbDone(Integer result)
	{
		this.dismiss();
	}
	
	@Override
	public void dismiss() {
		if (AppBase.RPG_STORY()) {
			/*
			 * Skill Points
			 */
			GameContext gcontext = GameContext.instance();
			try {
				// A missing constant field throws, is caught and logged, and skips only the
				// skill-points dialog; the tutorial call and super.dismiss still run.
				int minLevelToShowSkillPoints = gcontext.appConstants.getClass().getField("minLevelToShowSkillPoints").getInt(gcontext.appConstants);
				if (gcontext.userInfo.getLevel() >= minLevelToShowSkillPoints) {
					@SuppressWarnings("unchecked")
					Class<?> objClass = Class.forName("com.belratix.dolphin.rpg.view.SkillPointsDialogView");
					Constructor<?> constructor = objClass.getConstructor(new Class[] {android.content.Context.class});
					// Built with the current activity from AppBase, not this view's context, then
					// shown through its "show" method found by name.
					View view = (View) constructor.newInstance(AppBase.instance().currentActivity());
					Method aMethod = objClass.getMethod("show");
					aMethod.invoke(view);
				}
			} catch (Exception e) {
				Log.e("Storm8", "error in LevelUpView.dissmiss()", e);
			}
		}
		
		// Reached on every dismissal path, before the base class removes the dialog.
		TutorialParser.instance().leveledUpViewed();
		super.dismiss();
	}
	
	
}
