/*
 * Shows one news-icon promotion at a time from a queue of PromotionAdNewsIcon items. refresh fills
 * the queue from the game context's "newsIcon" entry and removes the list there. It then moves the
 * head of the queue into ad and shows its image. A tap opens a dialog for that ad, clears ad and
 * refreshes, which brings up the next queued item.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.promotion.model.PromotionAdNewsIcon;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;

import java.util.List;

public class PromotionNewsIconView extends FrameLayout implements Refreshable {

    protected S8ImageView promotionImageView;
    protected Button promotionButton;
    protected Button promotionNotificationButton;

    /**
     * Holds the items not yet shown; each refresh that finds no current ad removes the head of
     * this list.
     */
    protected List<PromotionAdNewsIcon> ads;
    /**
     * The item currently on display; null means nothing is shown and refresh may load the next
     * one.
     */
    protected PromotionAdNewsIcon ad;

    public PromotionNewsIconView(Context context) {
        super(context);
        init();
    }

    public PromotionNewsIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());

        inflater.inflate(R.layout.promotion_news_icon_view, this, true);
        promotionButton = (Button) findViewById(R.id.promotion_button);
        promotionImageView = (S8ImageView) findViewById(R.id.promotion_image_view);
        promotionNotificationButton = (Button) findViewById(R.id.promotion_notification_button);

        if (promotionButton != null)
            promotionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    promotionButtonTapped(view);
                }
            });
    }

    /*
     *
     * Show the first available ad that was not shown.
     */
    public void refresh() {
        // Nothing happens while an ad is on screen, so repeated refresh calls keep the same item.
        if (ad == null) {
            // The context is read only when the local queue is empty. Because the key is removed
            // afterwards, a later read finds nothing until a list is stored there again.
            if (ads == null || ads.size() == 0) {
                RootGameContext ctx = (RootGameContext) ConfigManager.instance().getValue("GameContext");
                StormHashMap gamead = ctx.ads;
                if (gamead != null) {
                    gamead = gamead.getDictionary("newsIcon");
                    if (gamead != null) {
                        ads = (List<PromotionAdNewsIcon>) gamead.getArray("ads");
                        gamead.remove("ads");
                    }
                }
            }

            // check if we have active ads to show and do so.
            if (ads != null && ads.size() > 0) {
                // With three queued items, the first is shown and two remain. After the third tap,
                // both views are hidden.
                ad = ads.get(0);
                ads.remove(0);
                promotionImageView.setImageUrl(ad.imageUrl);
                promotionButton.setVisibility(View.VISIBLE);
                promotionImageView.setVisibility(View.VISIBLE);
            } else {
                promotionButton.setVisibility(View.INVISIBLE);
                promotionImageView.setVisibility(View.INVISIBLE);
            }
            // The notification badge is hidden whichever branch ran.
            promotionNotificationButton.setVisibility(View.INVISIBLE);
        }
    }

    public void promotionButtonTapped(View sender) {
        // Show Dialog Ad.
        PromotionAdDialogView adDialogView = new PromotionAdDialogView(getContext(), ad.dialogAd);
        adDialogView.show();
        adDialogView.refresh();

        // mark ad as shown and drop the ad list from the game context
        ad = null;
        RootGameContext ctx = (RootGameContext) ConfigManager.instance().getValue("GameContext");
        StormHashMap gamead = ctx.ads;
        if (gamead != null) {
            gamead = gamead.getDictionary("newsIcon");
            if (gamead != null) {
                gamead.remove("ads");
            }
        }

        // refresh the view
        refresh();
    }

    public boolean isIconShown() {
        return (ad != null && ad.isReady());
    }
}
