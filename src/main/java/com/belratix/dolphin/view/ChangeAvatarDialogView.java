/*
 * Shows a dialog for choosing the player's avatar, and an app-wide flag decides at construction
 * which of two set-ups it wires onto the inflated layout. In the customized mode it links an
 * avatar display view to a market tab view and shows coin and favor balances in a header. On close
 * it first shows a purchase summary that totals the unbought items in coins and/or gems. In the
 * older mode it offers fixed male and female buttons, or under a second flag three indexed avatars
 * per gender tab, and hands a small JSON avatar string to the profile activity. It registers for
 * "userInfo" data updates when built so balances refresh, and dismiss unregisters it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.model.UserInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAvatarDialogView extends DialogView implements PostGameDataUpdateDelegate {
    
    /**
     * Set only in the customized mode; null otherwise, and dealloc also nulls it, which is why the
     * methods below null-check it before use.
     */
    private AvatarDisplayView avatarDisplayView;
    private AvatarMarketTabView avatarMarketTabView;
    
    private ImageButton boyAvatarsTab;
    private ImageButton girlAvatarsTab;
    
    /**
     * The three avatar buttons, their choose buttons and the gender tabs are set only in the RPG
     * branch of the old-style mode.
     */
    private S8ImageButton avatar1Button;
    private S8ImageButton avatar2Button;
    private S8ImageButton avatar3Button;

    private View choose1Button;
    private View choose2Button;
    private View choose3Button;

    /**
     * Summary panel holding two alternative price views: coinGemView shows both currencies, and
     * coinOnlyView shows one currency with a swappable icon.
     */
    private View confirmPurchaseView;
    private View coinGemView;
    private View coinOnlyView;
    private TextView gemCostLabel;
    private TextView coinGemCostLabel;
    private ImageView coinImageView;
    private TextView coinCostLabel;
    private ImageButton closeButton;
    private ImageButton backButton;
    private ImageButton closeConfirmButton;

    private ImageButton buyAllButton;
    private ImageButton undoAllButton;

    private Button coinsAddButton;
    private Button favorAddButton;

    private ImageView favorSaleImageView;  // sale tag for closet

    /**
     * Gender whose avatar set is shown: "male", "female" or whatever loadAvatarSet was given. It
     * is null until the first loadAvatarSet and is used as the "gender" value in
     * avatarButtonTapped.
     */
    private String avatarSex;

    /**
     * Static shortcut for the constructor, with identical effect.
     */
    public static ChangeAvatarDialogView dialog(Context context){
        return new ChangeAvatarDialogView(context);
    }

    public ChangeAvatarDialogView(Context context){
        super(context);        
        // Registration comes first, so data updates reach gameDataDidUpdate for the dialog's whole
        // life until dismiss unregisters it; updateCoinsAndFavorPoints null-checks every view it
        // touches, so updates arriving in old-style mode change nothing.
        GameController.instance().registerPostGameDataUpdateDelegate("userInfo", this);

        LayoutInflater inflater = S8LayoutInflater.getInflater(context);
        // Attaching to this view makes the layout's children its own, so the findViewById calls in
        // both init methods search this dialog.
        inflater.inflate(ResourceHelper.getLayout("change_avatar_dialog_view"), this, true);        
        
        // Only one init method runs, so the other mode's fields stay null; refresh,
        // showConfirmPurchaseView and updateCoinsAndFavorPoints depend on those nulls to skip
        // work.
        if(AppBase.FASHION_STORY()){
            initViewsForCustomizedAvatar();
        }else{
            initViewsForOldStyleAvatar();
        }
    }

    private void initViewsForCustomizedAvatar(){
        avatarDisplayView = (AvatarDisplayView) findViewById(ResourceHelper.getId("avatar_display_view"));
        avatarMarketTabView = (AvatarMarketTabView) findViewById(ResourceHelper.getId("avatar_market_tab_view"));
        // Cross-links the two views: the market tab gets the display view and this dialog as its
        // parent, and the display view reports avatar changes to the market tab.
        avatarMarketTabView.avatarDisplayView = avatarDisplayView;
        avatarMarketTabView.parentView = this;
        avatarDisplayView.avatarChangeDelegate = avatarMarketTabView;


        //initialize the confirm purchase view
        confirmPurchaseView = findViewById(ResourceHelper.getId("confirm_purchase_view"));

        // Unlike the old-style lookups, these are not null-checked, so the customized layout must
        // contain every one of these ids.
        coinGemView = confirmPurchaseView.findViewById(ResourceHelper.getId("coin_gem_view"));
        gemCostLabel = (TextView) coinGemView.findViewById(ResourceHelper.getId("gem_cost_label"));
        coinGemCostLabel = (TextView) coinGemView.findViewById(ResourceHelper.getId("coin_gem_cost_label"));

        coinOnlyView = confirmPurchaseView.findViewById(ResourceHelper.getId("coin_only_view"));
        coinImageView = (ImageView) coinOnlyView.findViewById(ResourceHelper.getId("coin_image_view"));
        coinCostLabel = (TextView) coinOnlyView.findViewById(ResourceHelper.getId("coin_cost_label"));

	    //add-cash and add-favor buttons
        View marketHeader = findViewById(ResourceHelper.getId("market_header"));
        coinsAddButton = (Button) marketHeader.findViewById(R.id.coins_add_button);
	    coinsAddButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    goToCashStore(v);
		    }
	    });
        favorAddButton = (Button) marketHeader.findViewById(R.id.favor_add_button);
	    favorAddButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    goToFPStore(v);
		    }
	    });

        favorSaleImageView = (ImageView) findViewById(ResourceHelper.getId("sale_tag_closet"));

        //initialize close button and consequent action
        OnClickListener closeOnClickListeners =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmPurchaseView(v);
            }
        };

        closeButton = ((ImageButton) findViewById(R.id.close_button));
        closeButton.setOnClickListener(closeOnClickListeners);

        closeConfirmButton = (ImageButton) confirmPurchaseView.findViewById(ResourceHelper.getId("close_confirm_button"));
        closeConfirmButton.setOnClickListener(closeOnClickListeners);

        //initialize buy all items button
        buyAllButton = (ImageButton) confirmPurchaseView.findViewById(R.id.buy_all_button);
        buyAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buying and undoing are left to the market tab, which holds the avatar's item
                // state.
                avatarMarketTabView.buyAllRequested(v);
            }
        });

        //initialize undo all items button
        undoAllButton = (ImageButton) confirmPurchaseView.findViewById(ResourceHelper.getId("undo_all_button"));
        undoAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarMarketTabView.undoAllRequested(v);
            }
        });
    }

    private void initViewsForOldStyleAvatar(){
        // Every old-style lookup below outside the RPG branch is null-checked, so a layout may
        // leave out any of these buttons.
        View.OnClickListener boyOnClickListener =  new View.OnClickListener() {
            public void onClick(View v) { boyAvatarButtonTapped(v); }
        };
        View.OnClickListener girlOnClickListener =  new View.OnClickListener() {
            public void onClick(View v) { girlAvatarButtonTapped(v); }
        };
        
        ImageButton oldStyleAvatarButton = ((ImageButton) findViewById(ResourceHelper.getId("boy_avatar_button")));
        if (oldStyleAvatarButton != null) { oldStyleAvatarButton.setOnClickListener(boyOnClickListener); }

        oldStyleAvatarButton = ((ImageButton) findViewById(ResourceHelper.getId("boy_choose_button")));
        if (oldStyleAvatarButton != null) { oldStyleAvatarButton.setOnClickListener(boyOnClickListener); }

        oldStyleAvatarButton = ((ImageButton) findViewById(ResourceHelper.getId("girl_avatar_button")));
        if (oldStyleAvatarButton != null) { oldStyleAvatarButton.setOnClickListener(girlOnClickListener); }

        oldStyleAvatarButton = ((ImageButton) findViewById(ResourceHelper.getId("girl_choose_button")));
        if (oldStyleAvatarButton != null) { oldStyleAvatarButton.setOnClickListener(girlOnClickListener); }
                
        closeButton = ((ImageButton) findViewById(R.id.close_button));
        if (closeButton != null) {
            // Close and back both go through dismiss, which in this mode deallocates and closes
            // directly.
            closeButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dismiss();} });
        }

        backButton = ((ImageButton) findViewById(R.id.back_button));
        if(backButton != null){
            backButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dismiss();} });
        }
        
        // These lookups are not null-checked, so the RPG layout must define all three avatar
        // buttons, choose buttons and both tabs.
        if(AppBase.RPG_STORY()){
            avatar1Button = (S8ImageButton) findViewById(R.id.avatar_button_1);
            avatar2Button = (S8ImageButton) findViewById(R.id.avatar_button_2);
            avatar3Button = (S8ImageButton) findViewById(R.id.avatar_button_3);
            
            choose1Button = findViewById(R.id.choose_button_1);
            choose2Button = findViewById(R.id.choose_button_2);
            choose3Button = findViewById(R.id.choose_button_3);            

            boyAvatarsTab = (ImageButton) findViewById(R.id.boy_avatars_tab);
            girlAvatarsTab = (ImageButton) findViewById(R.id.girl_avatars_tab);
            
            OnClickListener avatarOnClickListener = new View.OnClickListener() {
                public void onClick(View v) { avatarButtonTapped(v); }
            };
            
            avatar1Button.setOnClickListener(avatarOnClickListener);
            avatar2Button.setOnClickListener(avatarOnClickListener);
            avatar3Button.setOnClickListener(avatarOnClickListener);
            
            choose1Button.setOnClickListener(avatarOnClickListener);
            choose2Button.setOnClickListener(avatarOnClickListener);
            choose3Button.setOnClickListener(avatarOnClickListener);
            
            OnClickListener onTabClickListener = new View.OnClickListener() {
                public void onClick(View v) { avatarSexTabTapped(v); }
            };
            
            boyAvatarsTab.setOnClickListener(onTabClickListener);
            girlAvatarsTab.setOnClickListener(onTabClickListener);
            
            // Falls back to "male" when the stored avatar string does not parse or has no "gender"
            // key, and the empty catch keeps that default. For example,
            // {"gender":"female","index":2} gives "female".
            String gender = "male";
            try {
                JSONObject avatarJson = new JSONObject(GameContext.instance().userInfo.avatar);
                gender = avatarJson.getString("gender");
            } catch (JSONException e) { }
            
            // Runs with avatarSex still null, so the early return in loadAvatarSet cannot fire and
            // the tab and avatar images are always set once here.
            loadAvatarSet(gender);
        }
    }
    
    /**
     * In the customized mode this does not close directly: it goes to showConfirmPurchaseView,
     * which either toggles the summary or, when nothing is left unbought, closes through
     * closeButtonTapped. The unregister at the end runs on every call in both modes.
     */
    public void dismiss(){
        if(AppBase.FASHION_STORY()){
            showConfirmPurchaseView(null);
        }else{
            dealloc();
            super.dismiss();
        }
        GameController.instance().unregisterPostGameDataUpdateDelegate("userInfo", this);    }

    /**
     * Builds the JSON by string concatenation, so "male" gives {"gender":"male"}. The only callers
     * pass the literals "male" and "female".
     */
    private String avatarJsonForGender(String gender){
        return "{\"gender\":\"" + gender + "\"}";
    }
    
    /**
     * The display view is loaded from the stored avatar only while it has none, so later refreshes
     * keep any unsaved changes on screen. The market tab refreshes before the display view is made
     * interactive and redrawn, and the balances update last.
     */
    public void refresh(){
        if(avatarDisplayView != null){
            GameContext gcontext = GameContext.instance();
            if(avatarDisplayView.avatar == null){
                avatarDisplayView.setupWithAvatar(ProfileAvatar.profileAvatarFromJson(gcontext.userInfo.avatar), true);
            }
        }

        if(avatarMarketTabView != null){
            avatarMarketTabView.refresh();
        }
        if(avatarDisplayView != null){
            avatarDisplayView.interactiveDisplay = true;
            avatarDisplayView.refresh();
        }
        updateCoinsAndFavorPoints();
    }
    
    /**
     * implemented only for the customized avatar
     */
    public void closeButtonTapped(View sender){
        // Saves the displayed avatar into user info before dealloc nulls avatarDisplayView;
        // swapping these steps would lose the save.
        if(avatarDisplayView != null && avatarDisplayView.avatar != null){
            avatarDisplayView.avatar.updateUserInfoAvatar();
        }
        AppBase.instance().playTapSound();
        dealloc();
        ViewUtil.hideOverlay(this);

        GameActivity gvc = CallCenter.getGameActivity();
        // Restarts the game activity's GL rendering after the overlay is hidden.
        gvc.getGLView().startRendering();

        // Re-applies the activity's current display state, or Home when it has none.
        if(gvc.displayState() != null){
            gvc.setDisplayState(gvc.displayState());
        }else{
            gvc.setDisplayState(GameActivityBase.GameDisplayState.Home);
        }
        // Restores the game controller's update rate to what it was before.
        GameController.instance().setUpdateRateToPreviousRate();
    }

    /**
     * force to show all the items in the avatar to be purchased
     */
    public void showConfirmPurchaseView(View sender) {
        // The show branch runs only when the summary exists and is not yet visible; any other
        // state falls through to the hide branch at the bottom.
        if(confirmPurchaseView != null && confirmPurchaseView.getVisibility() != View.VISIBLE){
            if(avatarDisplayView != null && avatarDisplayView.avatar != null
                    && !avatarDisplayView.avatar.unpurchasedItems().isEmpty()){

                confirmPurchaseView.setVisibility(View.VISIBLE);
                // Both price panels are hidden first, so only the one chosen below ends up
                // visible.
                if(coinGemView != null) { coinGemView.setVisibility(View.INVISIBLE);}
                if(coinOnlyView != null) { coinOnlyView.setVisibility(View.INVISIBLE);}

                List<Item> unpurchasedItems = avatarDisplayView.avatar.unpurchasedItems();
                int totalCoinCost = 0;
                int totalFavorCost = 0;
                // Sums coin cost and favor cost over all unbought items; favor costs are shown
                // with the gem icon.
                for (Item item : unpurchasedItems) {
                    totalCoinCost += item.cost;
                    totalFavorCost += item.favorCost;
                }
                View viewToShow = null;
                // Both totals positive shows the two-currency panel: items of 100 coins and 5
                // favor give gem label 5 and coin label 100. Favor alone, for example 0 and 5,
                // uses the single panel with the gem icon. Otherwise, including items that all
                // cost 0, the single panel shows the coin total with the coin icon.
                if(totalFavorCost > 0 && totalCoinCost > 0){
                    viewToShow = coinGemView;
                    gemCostLabel.setText(StringUtil.stringWithAmount(totalFavorCost));
                    coinGemCostLabel.setText(StringUtil.stringWithAmount(totalCoinCost));
                }else if(totalFavorCost > 0){
                    viewToShow = coinOnlyView;
                    S8Bitmap.setImageResource(coinImageView, R.drawable.factory_item_gems);
                    coinCostLabel.setText(StringUtil.stringWithAmount(totalFavorCost));
                }else{
                    viewToShow = coinOnlyView;
                    S8Bitmap.setImageResource(coinImageView, R.drawable.factory_item_coins);
                    coinCostLabel.setText(StringUtil.stringWithAmount(totalCoinCost));
                }
                viewToShow.setVisibility(View.VISIBLE);
                // The avatar is made non-interactive while the summary is on screen, and the hide
                // branch turns this back on.
                avatarDisplayView.interactiveDisplay = false;
                avatarDisplayView.refresh();
                AppBase.instance().playTapSound();
            }else{
                // With nothing left to buy, the dialog closes outright instead of showing a
                // summary.
                closeButtonTapped(sender);
            }

        }else{
            // Hide path: reached by closing the open summary or by calling this in old-style mode,
            // where both views are null and only the tap sound plays.
            if(confirmPurchaseView != null){confirmPurchaseView.setVisibility(View.INVISIBLE);}
            if(avatarDisplayView != null){
                avatarDisplayView.interactiveDisplay = true;
                avatarDisplayView.refresh();
            }
            AppBase.instance().playTapSound();
        }
    }

    /**
     * Both store buttons hand off to the game activity, and the dialog stays open.
     */
    public void goToCashStore(View sender){
        CallCenter.getGameActivity().goToCashStore();
    }
    public void goToFPStore(View sender){
        CallCenter.getGameActivity().goToFPStore();
    }
    
    public void boyAvatarButtonTapped(View sender){
        // The overlay is hidden before the avatar is set; when the context is not a
        // ProfileActivity, hiding is all that happens.
        ViewUtil.hideOverlay(this);
        AppBase.instance().playTapSound();
        if(getContext() instanceof ProfileActivity){
            ((ProfileActivity)getContext()).setAvatar(avatarJsonForGender("male"));
        }
    }
    
    public void girlAvatarButtonTapped(View sender){
        ViewUtil.hideOverlay(this);
        AppBase.instance().playTapSound();
        if(getContext() instanceof ProfileActivity){
            ((ProfileActivity)getContext()).setAvatar(avatarJsonForGender("female"));
        }
    }
    
    /*
     * RPG Avatars
     */
    public void loadAvatarSet(String sex){
        // A null or empty sex resets to "male" and skips the early return, so the images are
        // redone. A sex equal to the current one returns at once without touching any images.
        if(sex != null && !sex.equals("")){
            if(sex.equals(avatarSex)) { return; }
            avatarSex = sex;
        }else{
            avatarSex = "male";
        }
                
        // Sexes other than "male" and "female" are stored in avatarSex but leave both the tab and
        // avatar images unchanged.
        if(avatarSex.equals("male")){
            S8Bitmap.setImageResource(boyAvatarsTab, ResourceHelper.getDrawable("dialog_tab_avatar_male_selected"));
            S8Bitmap.setImageResource(girlAvatarsTab, ResourceHelper.getDrawable("dialog_tab_avatar_female"));
        } else if (avatarSex.equals("female")){
            S8Bitmap.setImageResource(boyAvatarsTab, ResourceHelper.getDrawable("dialog_tab_avatar_male"));
            S8Bitmap.setImageResource(girlAvatarsTab, ResourceHelper.getDrawable("dialog_tab_avatar_female_selected"));
        }
        
        if(avatarSex.equals("male")){
            avatar1Button.setImageResource(ResourceHelper.getDrawable("avatar_male_1"));
            avatar2Button.setImageResource(ResourceHelper.getDrawable("avatar_male_2"));
            avatar3Button.setImageResource(ResourceHelper.getDrawable("avatar_male_3"));
        } else if (avatarSex.equals("female")){
            avatar1Button.setImageResource(ResourceHelper.getDrawable("avatar_female_1"));
            avatar2Button.setImageResource(ResourceHelper.getDrawable("avatar_female_2"));
            avatar3Button.setImageResource(ResourceHelper.getDrawable("avatar_female_3"));
        }        
    }
    
    public void avatarSexTabTapped(View button) {    
        
        // Tabs are told apart by their view tag: "0" for male, "1" for female. Any other tag, or
        // none, is ignored.
        if("0".equals(button.getTag())){
            loadAvatarSet("male");
        } else if("1".equals(button.getTag())){
            loadAvatarSet("female");
        }
    }
    
    public void avatarButtonTapped(View button) {    
        ViewUtil.hideOverlay(this);
        AppBase.instance().playTapSound();
        
        // The tag is inserted unquoted as a JSON number: with avatarSex "female" and tag "2" this
        // gives {"gender":"female","index":2}.
        String avatarString = String.format("{\"gender\":\"%s\",\"index\":%s}", avatarSex, button.getTag());
        if(getContext() instanceof ProfileActivity){
            ((ProfileActivity)getContext()).setAvatar(avatarString);
        }
    }

	/*
	 * Implement the 'PostGameDataUpdateDelegate'
	 */
	@Override
	public void gameDataDidUpdate(String updatedDataName) {

		// The update name is ignored, and every notification re-reads both balances.
		this.updateCoinsAndFavorPoints();
	}

	public void updateCoinsAndFavorPoints() {
        GameContext gcontext = GameContext.instance();
        UserInfo userInfo = gcontext.userInfo;

		//update cash and fp
		if(coinsAddButton != null){
			// The header buttons exist only in the customized mode, so each one is null-checked.
			coinsAddButton.setText(StringUtil.stringWithAmount(userInfo.cash));
		}

		if(favorAddButton != null){
            favorAddButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
        }

        //implemented only for the customized avatar
        if(favorSaleImageView != null){
            // The sale tag shows only when the store has products on sale and the user is not in
            // the tutorial; otherwise it is made invisible but keeps its space.
            if(StoreManager.instance().hasProductsOnSale()
                    && !TutorialParser.instance().isUserInTutorial()){
                favorSaleImageView.setVisibility(View.VISIBLE);
            }else{
                favorSaleImageView.setVisibility(View.INVISIBLE);
            }
        }
	}
    
    /**
     * Releases both linked views and nulls their fields, so later refresh, summary or close calls
     * skip them through their null checks. Calling it twice is harmless.
     */
    public void dealloc(){
        if(avatarDisplayView != null){
            avatarDisplayView.dealloc();
            avatarDisplayView = null;
        }
        if(avatarMarketTabView != null){
            avatarMarketTabView.dealloc();
            avatarMarketTabView = null;
        }

        // Only asks the runtime to collect garbage; the collection is not guaranteed to run.
        System.gc();
    }
}
