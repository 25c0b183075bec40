/*
 * Draws a layered avatar from a ProfileAvatar, with one image view per wearable slot and hair
 * split into a front and a back layer. In interactive mode it also shows the total price of
 * unpurchased items and the undo and buy-all buttons. initViews inflates the layout and records
 * each layer's designed origin and the root's designed size. setupWithAvatar then binds an avatar,
 * clears all layers and calls refresh, which scales to the view's current size and redraws only
 * slots whose item changed. adjustView places and sizes each layer from the item's cropping data,
 * and button taps go to avatarChangeDelegate, which must be set before a tap.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.S8NoClearImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvatarDisplayView extends FrameLayout implements Refreshable {

	private S8NoClearImageView avatarBodyImageView;
	private S8NoClearImageView avatarEyesImageView;
	private S8NoClearImageView avatarMouthImageView;
	private S8NoClearImageView avatarTopImageView;
	private S8NoClearImageView avatarBottomImageView;
	private S8NoClearImageView avatarShoesImageView;
	private S8NoClearImageView avatarHairBackImageView;
	private S8NoClearImageView avatarHairFrontImageView;
	private S8NoClearImageView avatarFaceAccessoryImageView;
	private S8NoClearImageView avatarUpperAccessoryImageView;
	private S8NoClearImageView avatarLeftAccessoryImageView;
	private S8NoClearImageView avatarRightAccessoryImageView;
         
    private ImageButton undoButton;
    private ImageButton buyAllButton;

    private View coinGemView;
    private TextView gemCostLabel;
    private TextView coinGemCostLabel;
    private View coinOnlyView;
    private ImageView coinImageView;
    private TextView coinCostLabel;
    
    public ProfileAvatar avatar;
    
    public AvatarChangeDelegate avatarChangeDelegate;

    public boolean interactiveDisplay;
    /**
     * Item last drawn per slot key, compared by reference in refresh so unchanged slots are
     * skipped. setupWithAvatar replaces it with an empty map, which makes each body-part slot
     * redraw, and makes the hair pair redraw when a hair item is set.
     */
    private Map<String, Item> currentlyDisplayedItems;
    
    /**
     * Set by the first refresh; the body layer is forced visible only on that pass.
     */
    private boolean hasRunBefore;
    
    /**
     * Layout origin of each layer as declared in the inflated layout, so adjustView scales from
     * the designed position each time rather than from a previously adjusted one.
     */
    protected HashMap<S8ImageView, CGPoint> imageOriginMap;

    /**
     * Ratio of the current layout size to the designed size, recomputed at the start of each
     * refresh.
     */
    private float sizeScale;
    /**
     * Designed width and height of the root view, read once in initViews.
     */
    private float xibWidth;
    private float xibHeight;
    /**
     * Extra factor multiplied into item offsets and sizes in adjustView; initViews sets it to 1.
     */
    protected float xibScale;

    public AvatarDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    public AvatarDisplayView(Context context) {
        super(context);
        initViews();
    }
    
    public int getLayout()
    {
        return ResourceHelper.getLayout("avatar_display_view");
    }

    /**
     * Must run before anything else, because it fills the view fields, the origin map and the
     * designed size that refresh and adjustView read.
     */
    private void initViews() {
    	imageOriginMap = new HashMap<S8ImageView, CGPoint>();
    	
        LayoutInflater inflater;
        inflater = S8LayoutInflater.getInflater(getContext());    
        inflater.inflate(getLayout(), this, true);
        
        View rootView = findViewById(ResourceHelper.getId("root_view"));
        
        avatarHairBackImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_hair_back_image_view"));
        avatarBodyImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_body_image_view"));
        avatarEyesImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_eyes_image_view"));
        avatarMouthImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_mouth_image_view"));
        avatarShoesImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_shoes_image_view"));
        avatarBottomImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_bottom_image_view"));
        avatarTopImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_top_image_view"));
        avatarHairFrontImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_hair_front_image_view"));
        avatarLeftAccessoryImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_left_accessory_image_view"));
        avatarRightAccessoryImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_right_accessory_image_view"));
        avatarUpperAccessoryImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_upper_accessory_image_view"));        
        avatarFaceAccessoryImageView = (S8NoClearImageView)findViewById(ResourceHelper.getId("avatar_face_accessory_image_view"));
        coinGemView =  findViewById(ResourceHelper.getId("coin_gem_view"));
        gemCostLabel = (TextView)findViewById(ResourceHelper.getId("gem_cost_label"));
        coinGemCostLabel = (TextView)findViewById(ResourceHelper.getId("coin_gem_cost_label"));
        coinOnlyView = findViewById(ResourceHelper.getId("coin_only_view"));
        coinImageView = (ImageView)findViewById(ResourceHelper.getId("coin_image_view"));
        coinCostLabel = (TextView)findViewById(ResourceHelper.getId("coin_cost_label"));
        undoButton = (ImageButton)findViewById(ResourceHelper.getId("undo_button"));

        // The undo and buy-all buttons are optional in the layout, so listeners are attached only
        // when they exist.
        if (undoButton!=null) {
        	undoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AvatarDisplayView.this.undoTapped(v);
				}
        	});
        }

        buyAllButton = (ImageButton)findViewById(R.id.buy_all_button);
        if (buyAllButton!=null) {
        	buyAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AvatarDisplayView.this.buyAllTapped(v);
				}
        	});
        }
        	
        // Each layer must carry AbsoluteLayout params here; a missing layer is skipped and so gets
        // no origin entry.
        S8ImageView[] viewArray = getViewArray();
        for (S8ImageView view : viewArray) {
        	if (view!=null) {
        		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        		imageOriginMap.put(view, new CGPoint(params.x, params.y));
        	}
        }

        xibScale = 1.0f;
        
        // The root view's layout params give the designed size that refresh divides by; a zero
        // width or height yields an infinite or NaN ratio.
        ViewGroup.LayoutParams xibFrame = rootView.getLayoutParams();
        xibWidth = xibFrame.width;
        xibHeight = xibFrame.height;
    }
    
    public void setupWithAvatar(ProfileAvatar avatar_) {
    	setupWithAvatar(avatar_, false);
    }
    
    /**
     * Resets the displayed-item record and blanks every layer with resource 0, so images from a
     * previous avatar do not remain until their slot is redrawn.
     */
    public void setupWithAvatar(ProfileAvatar avatar_, boolean interactive) {

    	this.avatar = avatar_;
    	this.interactiveDisplay = interactive;
    	this.currentlyDisplayedItems = new HashMap<String, Item>();
    	
        S8ImageView[] viewArray = getViewArray();
        for(S8ImageView view : viewArray) {
            if (view!=null) {
                view.setImageResource(0);
            }
        }
        refresh();
    }
    
	@Override
    public void refresh()
    {
        
        // Parallel to keyArray: the view at index i shows the item under key i. Hair is handled
        // separately because one item feeds two layers.
        S8ImageView[] viewArray = new S8ImageView[]{
                avatarBodyImageView,
                avatarEyesImageView,
                avatarMouthImageView,
                avatarTopImageView,
                avatarFaceAccessoryImageView,
                avatarUpperAccessoryImageView,
                avatarShoesImageView,
                avatarBottomImageView,
                avatarLeftAccessoryImageView,
                avatarRightAccessoryImageView
        };
        String[] keyArray={
                "body",
                "eyes",
                "mouth",
                "top",
                "faceAccessory",
                "upperAccessory",
                "shoes",
                "bottom",
                "leftAccessory",
                "rightAccessory",
        };
                
        {
        	// scale to fit into
        	ViewGroup.LayoutParams frame = getLayoutParams();
        	// Fits the design inside the current size while keeping its aspect ratio. For example,
        	// params of 200x300 over a 100x200 design give min(2.0, 1.5) = 1.5. Layout params must
        	// be set before the first refresh.
        	sizeScale = Math.min(frame.width / xibWidth, frame.height / xibHeight);
        }
        
        for (int i=0; i < viewArray.length; i++){
            
            S8ImageView view = viewArray[i];
            if (view!=null) {
	            String key = keyArray[i];
	            Item item = avatar.itemForKey(key);
	            Item currentlyDisplayedItem = currentlyDisplayedItems.get(key);
	            // Redraws when the reference changes. A slot with no recorded item is also
	            // redrawn, which hides it again when the avatar has nothing there.
	            if (currentlyDisplayedItem==null || currentlyDisplayedItem!=item) {
	            	
	            	currentlyDisplayedItems.put(key, item);
		            if (item != null){
		                view.setVisibility(View.VISIBLE);
		                // -1 selects the uncropped image URL and the whole cropping dictionary.
		                adjustView(view, item, -1);
		            }else{
		                view.setVisibility(View.INVISIBLE);
		            }
	            }
            }
        }
        
        {
	        Item hairItem = avatar.itemForKey("hair");
	        if (currentlyDisplayedItems.get("hair")!=hairItem) {
	            currentlyDisplayedItems.put("hair", hairItem);
	            if (hairItem != null) {
	                avatarHairFrontImageView.setVisibility(View.VISIBLE);
	                avatarHairBackImageView.setVisibility(View.VISIBLE);
	                // The front layer uses cropping frame 0 and the back layer uses frame 1 of the
	                // same hair item.
	                adjustView(avatarHairFrontImageView, hairItem, 0);
	                adjustView(avatarHairBackImageView, hairItem, 1);
	            } else {
	                avatarHairFrontImageView.setVisibility(View.INVISIBLE);
	                avatarHairBackImageView.setVisibility(View.INVISIBLE);
	            }
	        }
        }
        
        // coinGemView stands for the whole cost area. When it is present, the other cost views and
        // both buttons are expected too, and all are hidden, with buy-all re-enabled at full
        // alpha, before the interactive block decides what to show.
        if (coinGemView!=null) {
        	coinGemView.setVisibility(View.INVISIBLE);
        	coinOnlyView.setVisibility(View.INVISIBLE);
        	undoButton.setVisibility(View.INVISIBLE);
        	buyAllButton.setVisibility(View.INVISIBLE);
        	setBuyAllButtonEnabled(true);
        	buyAllButton.setAlpha(255);
        }
        
        // On the first pass only, the body layer ends up visible even if the loop above hid it for
        // lack of a body item.
        if(!hasRunBefore) {
            avatarBodyImageView.setVisibility(View.INVISIBLE);
            showBody();
            hasRunBefore = true;
        }
        
        if(interactiveDisplay) {
            // Sums coin cost and favor cost over the unpurchased items. For example, items of 100
            // coins and of 50 coins plus 5 favor give 150 coins and 5 favor, which selects the
            // combined coin-and-gem view.
            List<Item> unpurchasedItems = avatar.unpurchasedItems();
			int totalCoinCost = 0;
            int totalFavorCost = 0;
            
            for(Item item : unpurchasedItems) {
                totalCoinCost += item.cost;
                totalFavorCost += item.favorCost;            
            }
            
            View costView = null;
            if((totalFavorCost > 0) && (totalCoinCost > 0)) {
                costView = coinGemView;
            	buyAllButton.setVisibility(View.VISIBLE);
                gemCostLabel.setText(StringUtil.stringWithAmount(totalFavorCost));
                coinGemCostLabel.setText(StringUtil.stringWithAmount(totalCoinCost));
            } else if(totalFavorCost > 0) {
                costView = coinOnlyView;
            	buyAllButton.setVisibility(View.VISIBLE);
                S8Bitmap.setImageResource(coinImageView, R.drawable.factory_item_gems);
                coinCostLabel.setText(StringUtil.stringWithAmount(totalFavorCost));
            } else if(totalCoinCost > 0) {
                costView = coinOnlyView;
            	buyAllButton.setVisibility(View.VISIBLE);
                S8Bitmap.setImageResource(coinImageView, R.drawable.factory_item_coins);
                coinCostLabel.setText(StringUtil.stringWithAmount(totalCoinCost));
            } else {
                costView = coinOnlyView;
            	buyAllButton.setVisibility(View.VISIBLE);
                setBuyAllButtonEnabled(false);
            	buyAllButton.setAlpha(127);
                coinCostLabel.setText("0");
            }
            costView.setVisibility(View.VISIBLE);
            
            // Undo appears only when the edited avatar differs, by equals, from the one parsed
            // from the user's stored avatar JSON.
            ProfileAvatar storedAvatar = ProfileAvatar.profileAvatarFromJson(GameContext.instance().userInfo.avatar);
            boolean showUndo = !this.avatar.equals(storedAvatar);
            undoButton.setVisibility(showUndo ?View.VISIBLE:View.INVISIBLE);
        }
    }

    /**
     * Positions, sizes and loads one layer. A frameId of 0 or more reads the sub-dictionary named
     * "frame" plus frameId from the cropping info, and a negative frameId uses the cropping info
     * itself. Without cropping data the layout is left as is and only the uncropped preview URL is
     * set.
     */
    public void adjustView(S8ImageView view, Item item, int frameId)
    {
        if(view != null) {
        	
            StormHashMap dict = null;
            if(item.croppedImageInfo != null) {
                if(frameId >= 0) {
                    dict = item.croppedImageInfo.getDictionary("frame" + frameId);
                } else {
                    dict = item.croppedImageInfo;
                }
            }
            
            
			float density = ScreenMetrics.density;
			
            if(dict != null)
            {
		        float offsetX = dict.getFloat("offsetX");
		        float offsetY = dict.getFloat("offsetY");
		        float width = dict.getFloat("width");
		        float height = dict.getFloat("height");
		        
		        AbsoluteLayout.LayoutParams newFrame = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		        // The view needs an origin recorded in initViews, and only views from getViewArray
		        // have one.
		        CGPoint baseOrigin = imageOriginMap.get(view);
		        
		        float finalScale = xibScale * sizeScale;
		        
		        {
			        // The origin is scaled by sizeScale only, while offsets and sizes also take
			        // xibScale and screen density. For example, origin x 10, sizeScale 1.5,
			        // xibScale 1, density 2 and offsetX 5 give round(15 + 15) = 30, and width 40
			        // gives 40 × 1.5 × 2 = 120.
			        float x = Math.round(baseOrigin.x * sizeScale + offsetX * finalScale * density);
			        float y = Math.round(baseOrigin.y * sizeScale + offsetY * finalScale * density);
			        newFrame.x = (int)x;
			        newFrame.y = (int)y;
		        }
		        {
			        int w = Math.round(width * finalScale * density);
			        int h = Math.round(height * finalScale * density);
			        newFrame.width = w;
			        newFrame.height = h;
		        }
		        view.setLayoutParams(newFrame);
		        
		        if (frameId >= 0) {
		            // Offsets are truncated to int for the cropped image URL.
		            view.setImageUrl(ImageUtilExtensions.itemPreviewImageUrlWithFileNameWithCropping(item.previewImagePath, frameId, (int)offsetX, (int)offsetY));
		        } else {
		            view.setImageUrl(ImageUtilExtensions.itemPreviewImageUrlWithFileNameWithCropping(item.previewImagePath, (int)offsetX, (int)offsetY));
		        }
            } else {
		        if (frameId >= 0) {
		            view.setImageUrl(ImageUtilExtensions.itemPreviewImageUrlWithFileName(item.previewImagePath, frameId));
		        } else {
		            view.setImageUrl(ImageUtilExtensions.itemPreviewImageUrlWithFileName(item.previewImagePath));
		        }
            }    
        }
    }
    
    private void showBody() 
	{
        avatarBodyImageView.setVisibility(View.VISIBLE);
    }
        
    public void setItem(Item item)
    {
        // Puts the item into the avatar slot the item names and then redraws; an avatar must
        // already be bound.
        avatar.setItem(item.avatarLocationKey(), item);
        refresh();
    }
    
    public void unsetItem(Item item)
    {
        avatar.setItem(item.avatarLocationKey(), null);
        refresh();
    }

    public void undoTapped(View sender)
	{
        avatarChangeDelegate.undoAllRequested(this);
    }
    
    public void buyAllTapped(View sender)
	{
        avatarChangeDelegate.buyAllRequested(this);
    }
      
    /**
     * Drops the delegate and the avatar. refresh, setItem and the button taps all use them, so
     * none of these should run afterwards.
     */
    public void dealloc() 
    {
        avatarChangeDelegate = null;
        avatar = null;
    }
    
    
    /**
     * The first ten entries follow the order of refresh's slot arrays and the last two are the
     * hair layers. The array is used to record origins and to clear images.
     */
    protected S8ImageView[] getViewArray() {
    	S8ImageView[] viewArray = new S8ImageView[] {
                avatarBodyImageView,
                avatarEyesImageView,
                avatarMouthImageView,
                avatarTopImageView,
                avatarFaceAccessoryImageView,
                avatarUpperAccessoryImageView,
                avatarShoesImageView,
                avatarBottomImageView,
                avatarLeftAccessoryImageView,
                avatarRightAccessoryImageView,
                
                avatarHairBackImageView,
                avatarHairFrontImageView
        };
    	return viewArray;
    }
    
    /**
     * When the FASHION_STORY flag is on, the button image is also swapped between the enabled and
     * disabled drawables; otherwise only the enabled state changes.
     */
    protected void setBuyAllButtonEnabled(boolean enabled) {
    	if (buyAllButton!=null) {
        	buyAllButton.setEnabled(enabled);
        	
        	if (AppBase.FASHION_STORY()) {
        		if (enabled) {
        			S8Bitmap.setImageResource(buyAllButton, ResourceHelper.getDrawable("avatar_button_buyall"));
        		} else {
        			S8Bitmap.setImageResource(buyAllButton, ResourceHelper.getDrawable("avatar_button_buyall_disabled"));
        		}
        	}
    	}
    }
    
}
