/*
 * Shows an animated dialog for a found collection item. init inflates the layout, finds the first
 * ensemble that contains the item, fills up to four item slots with that ensemble's items, labels
 * the dialog with the ensemble name and plays a sound. show adds the view to the hosting Activity
 * and slides contentView in. When that animation ends, showAnimationDidStop stores the item,
 * refreshes the slots, pulses the found item and schedules the hide animation, whose end makes the
 * view invisible. itemView and originalFrame are set only for collection items, and
 * rewardPosition, showFrame, hideFrame and animateItemView depend on them.
 */
package com.belratix.dolphin.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.model.Ensemble;

import java.util.ArrayList;

public class CollectionFoundDialogViewBase extends RelativeLayout {
	protected Context context;
    protected RelativeLayout.LayoutParams originalFrame;
    protected RelativeLayout contentView;
    protected TextView descriptionLabel;
    protected CollectionItemView item1View;
    protected CollectionItemView item2View;
    protected CollectionItemView item3View;
    protected CollectionItemView item4View;
    /**
     * The slot whose item id matches itemId; it stays null if the item is not among the first four
     * items of its ensemble.
     */
    protected CollectionItemView itemView;
    protected int itemId;
	
	public CollectionFoundDialogViewBase(Context context, int itemId) {
		super(context);
		this.context = context;
		init(itemId);
	}
	
	public int getLayout() {
    	return ResourceHelper.getLayout("collection_found_dialog_view");
    }
	
	/**
	 * Views are looked up only after inflating into this layout, since findViewById searches this
	 * view's children.
	 */
	protected void init(int itemId) {	
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(this.getLayout(), this, true);
		
		descriptionLabel = (TextView)findViewById(R.id.name_label);
		item1View = (CollectionItemView)findViewById(ResourceHelper.getId("item_view_1"));
		item2View = (CollectionItemView)findViewById(ResourceHelper.getId("item_view_2"));
		item3View = (CollectionItemView)findViewById(ResourceHelper.getId("item_view_3"));
		item4View = (CollectionItemView)findViewById(ResourceHelper.getId("item_view_4"));
		contentView = (RelativeLayout)findViewById(R.id.content_view);
		
		this.itemId = itemId;
		Item collectionItem = Item.loadById(itemId);
    	if(collectionItem.isCollection()) {
    		GameContext gc = GameContext.instance();
        	// Only the first matching ensemble is used, because of the break below; if no ensemble
        	// matches, no slot or label is filled here.
        	for(Object o : gc.ensembles) {
        		Ensemble ensemble = (Ensemble)o;
        		if(ensemble.containsItem(collectionItem.id)) {
        			ArrayList<CollectionItemView> ensembleItemViews = new ArrayList<CollectionItemView>();
            		ensembleItemViews.add(item1View);
            		ensembleItemViews.add(item2View);
            		ensembleItemViews.add(item3View);
            		ensembleItemViews.add(item4View);
            		
            		// Slots are filled by position: with an ensemble of 3 items, slots 1 to 3 are
            		// shown and slot 4 is made invisible; items past the fourth get no slot.
            		int ensembleSize = ensemble.items.size();
            		int ensembleItemViewsSize = ensembleItemViews.size();
            		for(int i = 0; i < ensembleItemViewsSize; i++) {
            			CollectionItemView ensembleItemView = ensembleItemViews.get(i);
            			if(i < ensembleSize) {
            				ensembleItemView.setVisibility(View.VISIBLE);
            				// Ensemble items are read through toString, so each must print as a
            				// decimal integer or parseInt throws NumberFormatException.
            				int ensembleItemId = Integer.parseInt(ensemble.items.get(i).toString());
            				ensembleItemView.setup(Item.loadById(ensembleItemId));
            				if(itemId == ensembleItemId) {
            					itemView = ensembleItemView;
            				}
            			} else {
            				ensembleItemView.setVisibility(View.INVISIBLE);
            			}
            		}
            		
            		descriptionLabel.setText(ensemble.name);
            		
            		break;
        		}
        	}
    		
    		SoundEffect.play("found_treasure");
    		
    		// Saved as the base for showFrame and hideFrame, which copy it into new params rather
    		// than change contentView's own.
    		originalFrame = (RelativeLayout.LayoutParams)contentView.getLayoutParams();
    	}
	}
	
	/**
	 * Returns the centre of the found item's slot, shifted by the shown dialog's offset; e.g. a
	 * slot leftMargin of 10 and width of 60 with a dialog leftMargin of 100 gives x = 10 + 30 +
	 * 100 = 140. Needs itemView to be set.
	 */
	public CGPoint rewardPosition() {
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams)itemView.getLayoutParams();
		RelativeLayout.LayoutParams dialogFrame = showFrame();
		return new CGPoint(frame.leftMargin + frame.width / 2 + dialogFrame.leftMargin, frame.topMargin + frame.height / 2 + dialogFrame.topMargin);
	}
    
    /**
     * Places the content at the top edge, centred horizontally: a width of 320 on an oriented
     * width of 480 gives leftMargin (480 - 320) / 2 = 80.
     */
    public RelativeLayout.LayoutParams showFrame() {
        RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams((MarginLayoutParams)originalFrame);
        frame.topMargin = 0;
        frame.leftMargin = (ScreenMetrics.orientedWidth() - frame.width) / 2;
        return frame;
    }
    
    /**
     * Uses the same horizontal centring as showFrame, but topMargin = -height puts the content
     * just above the top edge.
     */
    public RelativeLayout.LayoutParams hideFrame() {
    	RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams((MarginLayoutParams)originalFrame);
    	frame.topMargin = 0 - frame.height;
        frame.leftMargin = (ScreenMetrics.orientedWidth() - frame.width) / 2;
        return frame;
    }
    
    public void show() {
    	Animation collectionAnimationStart = AnimationUtils.loadAnimation(this.context, ResourceHelper.getAnim("show_collection_dialog"));
        collectionAnimationStart.setZAdjustment(Animation.ZORDER_TOP);
        collectionAnimationStart.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				showAnimationDidStop();
			}
		});
        contentView.startAnimation(collectionAnimationStart);
        
        // The context must be an Activity for this cast; the view is attached with wrap-content
        // size after the animation has been started on contentView.
        Activity activity = (Activity)this.context;
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        activity.addContentView(this, params);
    }
    
    /**
     * Fades the found item's button from full to 30% opacity and back; 4 repeats in reverse mode
     * give five 400 ms passes, 2000 ms in all, matching the hide animation's start offset.
     */
    public void animateItemView() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
        anim.setDuration(400);
        anim.setRepeatCount(4);
        anim.setRepeatMode(Animation.REVERSE);
        itemView.itemButton.startAnimation(anim);
    }
    
    public void showAnimationDidStop() {
    	// The item is stored before the slots refresh, so each refreshState call runs after the
    	// board has it.
    	BoardManager.instance().storeItem(itemId);
    	item1View.refreshState();
    	item2View.refreshState();
    	item3View.refreshState();
    	item4View.refreshState();
        animateItemView();
        
        Animation collectionAnimationEnd = AnimationUtils.loadAnimation(this.context, ResourceHelper.getAnim("hide_collection_dialog"));
        collectionAnimationEnd.setZAdjustment(Animation.ZORDER_TOP);
        // Delays the hide until the 2000 ms pulse from animateItemView has run.
        collectionAnimationEnd.setStartOffset(2000);
        collectionAnimationEnd.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The end callback is handed to AppBase.runOnUiThread so the hide runs on the UI
				// thread.
				AppBase.runOnUiThread(new Runnable() {
					public void run() {
						hideAnimationDidStop();
					}
				});
			}
		});
        contentView.startAnimation(collectionAnimationEnd);
    }
    
    public void hideAnimationDidStop() {
    	hide();
    }
    
    /**
     * Only makes the view invisible; it stays attached to the Activity's content.
     */
    public void hide() {
    	setVisibility(View.INVISIBLE);
    }
}
