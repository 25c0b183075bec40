/*
 * Shows one ensemble as a row: its name, its reward (an item thumbnail, or currency and experience
 * amounts), up to four required item slots and a mastery progress bar. setup stores the ensemble
 * and calls refresh, which redraws the widgets and ends in refreshMasteryView. refresh,
 * redeemEnsemble and earnMasteryReward all read that stored ensemble, so setup has to run first. A
 * redeem tap checks the shared stored-item map in GameContext. If every requirement is met, it
 * deducts the items, records a change event, credits the user, stores the reward item, grants
 * mastery, redraws the row and shows a success dialog; otherwise it shows a failure dialog.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.Ensemble;
import com.belratix.dolphin.model.EnsembleMastery;
import com.belratix.dolphin.model.UserEnsembleMastery;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.HashMap;

public class EnsembleRowView extends RelativeLayout {
    /**
     * Set only by setup; refresh and the redeem path dereference it, so it must be assigned before
     * either runs.
     */
    protected Ensemble ensemble;
    /**
     * Slot views filled in order from ensemble.items positions 0 to 3 by refresh.
     */
    protected EnsembleItemView item1View;
    protected EnsembleItemView item2View;
    protected EnsembleItemView item3View;
    protected EnsembleItemView item4View;
    /**
     * Container for the mastery bar and level label; masteryBarForegr's width is set as a fraction
     * of masteryBarBackgr's layout-params width.
     */
    protected View masteryView;
    protected View masteryBarBackgr;
    protected View masteryBarForegr;
    protected TextView masteryLevelLabel;
    /**
     * Currency and experience widgets are used only when the ensemble has no reward item.
     */
    protected TextView currencyLabel;
    protected ImageView currencyImageView;
    protected TextView experienceLabel;
    protected ImageView experienceImageView;
    protected S8ImageView itemImageView;
    protected S8ImageButton redeemButton;
    protected TextView ensembleNameLabel;
    protected ImageView level1MasteryImageView;
    protected ImageView level2MasteryImageView;
    protected ImageView level3MasteryImageView;
    protected ImageView level4MasteryImageView;

    public EnsembleRowView(Context context) {
        super(context);
        initView();
    }

    protected void initView() {
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());
        // Attaching to this view makes the inflated children its own, which is why the
        // findViewById calls below work directly on this.
        li.inflate(ResourceHelper.getLayout("ensemble_row_view"), this, true);

        // Some ids are looked up by name through ResourceHelper and others through R; both kinds
        // must name views inside ensemble_row_view for these casts to succeed.
        item1View = (EnsembleItemView) findViewById(ResourceHelper.getId("item_view_1"));
        item2View = (EnsembleItemView) findViewById(ResourceHelper.getId("item_view_2"));
        item3View = (EnsembleItemView) findViewById(ResourceHelper.getId("item_view_3"));
        item4View = (EnsembleItemView) findViewById(ResourceHelper.getId("item_view_4"));
        masteryView = findViewById(R.id.mastery_view);
        masteryBarBackgr = findViewById(R.id.mastery_bar_backgr);
        masteryBarForegr = findViewById(R.id.mastery_bar_foregr);
        masteryLevelLabel = (TextView) findViewById(R.id.mastery_level_label);
        currencyLabel = (TextView) findViewById(R.id.currency_label);
        currencyImageView = (ImageView) findViewById(ResourceHelper.getId("currency_image_view"));
        experienceLabel = (TextView) findViewById(R.id.experience_label);
        experienceImageView = (ImageView) findViewById(R.id.experience_image_view);
        itemImageView = (S8ImageView) findViewById(R.id.item_image_view);
        redeemButton = (S8ImageButton) findViewById(ResourceHelper.getId("dialog_button_redeem"));
        // The tap goes straight to redeemEnsemble, which decides between success and failure
        // itself.
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemEnsemble();
            }
        });

                
        ensembleNameLabel = (TextView) findViewById(R.id.ensemble_name_label);
    }

    public void setup(Ensemble ensemble) {
        this.ensemble = ensemble;
        refresh();
    }

    /**
     * The first loop only checks and the second only mutates, so nothing is deducted unless every
     * requirement passes. items and quantities are parallel lists indexed by i; with items
     * "12","40", quantities 2,1, a stored count of 3 for "12" and no entry for "40", canRedeem
     * becomes false.
     */
    public void redeemEnsemble() {
        boolean canRedeem = true;
        HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
        for (int i=0; i < ensemble.items.size(); i++) {
            // Entries are plain Objects, so they are parsed to int and turned back into a string
            // to form the map key.
            int itemId = Integer.parseInt(ensemble.items.get(i).toString());
            UserItem ui = storedItems.get(Integer.toString(itemId));
            // A missing stored entry and too small a count both block redemption.
            if (ui == null || ui.count < ensemble.quantities.get(i)) {
                canRedeem = false;
                break;
            }
        }
        if (canRedeem) {
            for (int i=0; i < ensemble.items.size(); i++) {
                int itemId = Integer.parseInt(ensemble.items.get(i).toString());
                UserItem ui = GameContext.instance().storedItems().get(Integer.toString(itemId));
                // An exact match removes the entry rather than leaving a zero count; otherwise the
                // amount is subtracted, e.g. count 3 minus quantity 2 leaves 1.
                if (ui.count == ensemble.quantities.get(i)) {
                    GameContext.instance().storedItems().remove(Integer.toString(itemId));
                } else {
                    ui.count -= ensemble.quantities.get(i);
                }
            }
            
            // Records the redemption by ensemble id, stamped with the game clock.
            ChangeEvent.RedeemEnsemble rec = new ChangeEvent.RedeemEnsemble();
            rec.time = GameContext.instance().now();
            rec.ensembleId = ensemble.id;
            GameContext.instance().addChangeEvent(rec);
            UserInfo userInfo = GameContext.instance().userInfo;
            userInfo.cash += ensemble.rewardCash;
            userInfo.favorAmount += ensemble.rewardFp;
            // Experience goes through setExperience instead of a direct field write.
            userInfo.setExperience(userInfo.experience + ensemble.rewardExperience);
            
            BoardManager.instance().storeItem(ensemble.rewardItemId);
            
            // Mastery is granted before refresh, so the bar and level label redrawn below show the
            // new state.
            earnMasteryReward();
            
            refresh();
                        
            SoundEffect.play("redeem_treasure");

            RedeemEnsembleDialogView view = RedeemEnsembleDialogView.view(getContext(),ensemble);
            ViewUtil.showOverlay(view);

        } else {
            // The failure dialog is configured through a key-value map of header image and
            // description text.
            StormHashMap dict = new StormHashMap();
            dict.put("headerImage", "header_failure.png");
            dict.put("description", "You have not completed " + ensemble.name + "!");
            MessageDialogView view = MessageDialogView.getView(getContext(), dict);
            ViewUtil.showOverlay(view);
        }

    }

    public void earnMasteryReward() {
        // Adds one mastery point; a non-null result is shown as a dialog, and null shows nothing.
        EnsembleMastery masteryEarned = GameContext.instance().userInfo.gainMasteryForEnsemble(ensemble, 1);

        if (masteryEarned != null) {
            ViewUtil.showOverlay(EnsembleMasteryDialogView.view(getContext(), masteryEarned));
        }
    }

    public void refresh() {
        ensembleNameLabel.setText(ensemble.name);
        // A reward item takes priority: only its thumbnail is shown, and currency and experience
        // stay hidden even when they are nonzero.
        if (ensemble.rewardItemId > 0) {
            itemImageView.setVisibility(View.VISIBLE);
            currencyLabel.setVisibility(View.INVISIBLE);
            currencyImageView.setVisibility(View.INVISIBLE);
            experienceLabel.setVisibility(View.INVISIBLE);
            experienceImageView.setVisibility(View.INVISIBLE);

            itemImageView.setImageUrl(
               ImageUtilExtensions.itemThumbnailImageUrlWithFileName(Item.loadById(ensemble.rewardItemId).imagePath)               
            );
        } else {
            itemImageView.setVisibility(View.INVISIBLE);
            
            // Favor points win over cash, so only one currency is shown; rewardFp 5 with
            // rewardCash 100 shows 5 with the gem icon.
            if (ensemble.rewardFp > 0) {
                currencyLabel.setVisibility(View.VISIBLE);
                currencyImageView.setVisibility(View.VISIBLE);
                currencyLabel.setText(StringUtil.stringWithAmount(ensemble.rewardFp));
                S8Bitmap.setImageResource(currencyImageView, ImageUtil.getResourceIdByName("gem_small.png"));
            } else if (ensemble.rewardCash > 0) {
                currencyLabel.setVisibility(View.VISIBLE);
                currencyImageView.setVisibility(View.VISIBLE);
                currencyLabel.setText(StringUtil.stringWithAmount(ensemble.rewardCash));
                S8Bitmap.setImageResource(currencyImageView, ImageUtil.getResourceIdByName("coins_small.png"));

            } else {
                currencyLabel.setVisibility(View.INVISIBLE);
                currencyImageView.setVisibility(View.INVISIBLE);
            }
            

            // Experience is decided independently of the currency choice above.
            if (ensemble.rewardExperience > 0) {
                experienceLabel.setVisibility(View.VISIBLE);
                experienceImageView.setVisibility(View.VISIBLE);
                experienceLabel.setText(StringUtil.stringWithAmount(ensemble.rewardExperience));
                S8Bitmap.setImageResource(experienceImageView, ImageUtil.getResourceIdByName("exp_small.png"));
            } else {
                experienceLabel.setVisibility(View.INVISIBLE);
                experienceImageView.setVisibility(View.INVISIBLE);
            }
        }
        // Collecting the slots in a list lets the loop match slot i to item i.
        ArrayList<EnsembleItemView> ensembleItemViews = new ArrayList<EnsembleItemView>();
        ensembleItemViews.add(item1View);
        ensembleItemViews.add(item2View);
        ensembleItemViews.add(item3View);
        ensembleItemViews.add(item4View);
        int ensembleSize = ensemble.items.size();
        ArrayList<Object> items = ensemble.items;
        int ensembleItemViewsSize = ensembleItemViews.size();
        for (int i = 0; i < ensembleItemViewsSize; i++) {
            EnsembleItemView ensembleItemView = ensembleItemViews.get(i);
            // With three items, slots 1 to 3 show items and slot 4 is hidden; items beyond the
            // fourth have no slot.
            if (i < ensembleSize) {
                ensembleItemView.setVisibility(View.VISIBLE);
                int itemId = Integer.parseInt(items.get(i).toString());
                ensembleItemView.setup(Item.loadById(itemId));
            } else {
                ensembleItemView.setVisibility(View.INVISIBLE);
            }
        }
        refreshMasteryView();
    }
    
    public void refreshMasteryView() {
        String ensembleIdString = Integer.toString(ensemble.id);

        // The bar is shown only when the ensemble defines mastery levels.
        if (ensemble.masteries!= null && ensemble.masteries.size() > 0) {
            masteryView.setVisibility(View.VISIBLE);

            // Starts at 0.1 so the bar is never empty; the remaining 0.9 scales with progress.
            // With progress 30 and threshold 60 the result is 0.1 + 0.5 × 0.9 = 0.55. With no user
            // record it stays 0.1 and the label reads 0.
            float progress = 0.1f;

            UserEnsembleMastery userEnsembleMastery = null;
            if (GameContext.instance().userEnsembleMastery != null) {
                userEnsembleMastery = GameContext.instance().userEnsembleMastery.get(ensembleIdString);
            }
                if (userEnsembleMastery != null) {
                    int masteryLevel = userEnsembleMastery.masteryLevel;
                    // Only a level strictly above the maximum mastery level fills the bar; a level
                    // equal to the maximum still uses that level's threshold.
                    if(masteryLevel > ensemble.getMasteryAtMaxLevel().masteryLevel) {
                            progress = 1;
                    } else {
                        EnsembleMastery ensembleMastery = ensemble.getMasteryAtLevel(masteryLevel);
                        if (ensembleMastery != null) {
                            // The float cast avoids integer division, Math.max guards against a
                            // zero threshold, and Math.min stops progress past the threshold from
                            // overfilling the bar.
                            progress += Math.min((float)userEnsembleMastery.masteryProgress/Math.max(ensembleMastery.masteryThreshold, 1), 1)*9.0/10.0;
                        }
                    }
                }
            
            LayoutParams foregrLayoutParams = (LayoutParams) masteryBarForegr.getLayoutParams();
            LayoutParams backgrLayoutParams = (LayoutParams) masteryBarBackgr.getLayoutParams();
            // Uses the background's layout-params width rather than a measured width; the cast
            // truncates, e.g. 200 × 0.55 gives 110.
            foregrLayoutParams.width = (int) (backgrLayoutParams.width * progress);


            // Reapplying the params is what makes the view lay out at the new width.
            masteryBarForegr.setLayoutParams(foregrLayoutParams);

            if (userEnsembleMastery == null) {
                masteryLevelLabel.setText(Integer.toString(0));
            } else {
                masteryLevelLabel.setText(Integer.toString(userEnsembleMastery.masteryLevel));
            }

        } else {
            masteryView.setVisibility(View.INVISIBLE);
        }
    }
    
    public void playTapSound()
    {
        // Delegates to the app-wide tap sound.
        AppBase.instance().playTapSound();
    }

    public void hideRedeemButton(boolean hide) {
        // Toggles the redeem button together with all reward widgets; showing makes all six
        // visible, whatever reward kind refresh chose.
        int i = hide ? View.INVISIBLE :View.VISIBLE;
        redeemButton.setVisibility(i);
        currencyLabel.setVisibility(i);
        currencyImageView.setVisibility(i);
        experienceLabel.setVisibility(i);
        experienceImageView.setVisibility(i);
        itemImageView.setVisibility(i);
    }

    public void hideEnsembleMastery(boolean hide) {
        // Only the container is toggled; the next refreshMasteryView sets its visibility again
        // from the ensemble's masteries.
        masteryView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }
}
