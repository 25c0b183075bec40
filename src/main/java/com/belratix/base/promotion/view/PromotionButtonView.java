/*
 * A promotion button that inflates its own layout and shows or hides itself based on the "menu" ad
 * dictionary. When tapped, it opens a menu overlay. At setup it registers a game-loop timer that
 * starts a frame-by-frame image animation, and each frame schedules the next one. Tapping disables
 * the button until the menu is hidden again, and the menu view is created lazily and dropped on
 * close. refresh replays the last visibility decision recorded by showPromotionButton.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;

import java.util.List;

public class PromotionButtonView extends FrameLayout implements Refreshable {

    /**
     * Timer names handed to GameLoopTimerSelector: one for the timer that starts each animation
     * run, one for the per-frame follow-ups.
     */
    private static final String timerNameForStarting = "PromotionButtonView.setupButton()";
    private static final String timerNameForRepeating = "PromotionButtonView.animate()";

    /* UI Elements */
    public S8ImageView promotionImageView;
    protected Button promotionButton;
    protected Button promotionNotificationButton;
    protected PromotionMenuView promotionMenuView;

    /**
     * Compared by reference in showPromotionButton, so the notification total is recomputed only
     * when the ad list object itself changes.
     */
    private List<PromotionAdMenuItem> cachedApps;
    /**
     * Sum of notificationBubble over launchable menu items; it is kept between calls while the
     * cached list is unchanged.
     */
    protected int notificationCount;
    /**
     * Last effective show value from showPromotionButton, after it was forced false for a missing
     * or empty ad list; refresh passes it back in.
     */
    protected boolean wasStorm8ButtonShown;

    public PromotionButtonView(Context context) {
        super(context);
        init();
    }

    public PromotionButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflating with attachToRoot true adds the layout to this view, so the findViewById calls
     * below search it; the click listener and animation timer are set up only when the layout
     * contains the promotion button.
     */
    protected void init() {
        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        inflater.inflate(R.layout.promotion_button_view, this, true);

        promotionNotificationButton = (Button) findViewById(R.id.promotion_notification_button);
        promotionImageView = (S8ImageView) findViewById(R.id.promotion_image_view);

        promotionButton = (Button) findViewById(R.id.promotion_button);
        if (promotionButton != null) {
            promotionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    promotionButtonTapped(view);
                }
            });
            setupButton();
        }
    }

    /**
     * Reads animationRepeatDelay and registers a timer that calls animate(0), passing the same
     * delay for both timing arguments; any missing dictionary or key throws into the empty catch,
     * so no animation is scheduled.
     */
    private void setupButton() {
        try {
            StormHashMap adDictionary = RootGameContext.instance().ads.getDictionary("menu");
            int delay = adDictionary.getInt("animationRepeatDelay");
            // A delay of zero or less turns the animation off entirely.
            if (delay > 0) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        animate(0);
                    }
                };
                GameLoopTimerSelector timer = GameLoopTimerSelector.timerSelector(timerNameForStarting, runnable, delay, delay, true);
                GameController.instance().addGameLoopTimerSelector(timer);
            }
        } catch (Exception e) {

        }
    }

    // the button is only animated on high end devices
    public void animate(int index) {
        // Each call shows frame index and schedules animate(index + 1) after nextFrameInterval;
        // with three frames, animate(0), (1) and (2) load URLs and animate(3) restores the static
        // drawable, ending the chain until the starting timer fires again.
        boolean shouldUseHighEnd = ConfigManager.instance().boolValue("IS_HIGH_END_DEVICE");
        try {
            if (shouldUseHighEnd) {
                StormHashMap adDictionary = RootGameContext.instance().ads.getDictionary("menu");
                List frames = adDictionary.getArray("animationFrames");
                // An empty frame list makes animate(0) restore the static drawable right away.
                if (index >= frames.size()) {
                    promotionImageView.setImageResource(R.drawable.crosspromo_storm8_button);
                } else {
                    promotionImageView.setImageUrl((String) frames.get(index));
                    float delay = adDictionary.getFloat("nextFrameInterval");
                    // A non-positive interval leaves the current frame on screen and schedules no
                    // further frames.
                    if (delay > 0) {
                        final int nextIndex = index + 1;
                        Runnable runnable = new Runnable() {
                            public void run() {
                                animate(nextIndex);
                            }
                        };
                        GameLoopTimerSelector timer = GameLoopTimerSelector.timerSelector(timerNameForRepeating, runnable, delay, 0.0, true);
                        GameController.instance().addGameLoopTimerSelector(timer);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void refresh() {
        // showPromotionButton reads the ads again, so a refresh can still hide the button even if
        // it was shown last time.
        this.showPromotionButton(wasStorm8ButtonShown);
    }

    /**
     * The isEnabled guard ignores taps while the menu is open; the button stays disabled until one
     * of the hide paths in showPromotionMenu calls setEnabled(true).
     */
    public synchronized void promotionButtonTapped(View sender) {
        if (isEnabled()) {
            setEnabled(false);
            showPromotionMenu(true, true);
        }
    }

    /**
     * Showing only happens while the current activity is a GameActivity; the menu view is built on
     * first use and refreshed on every show.
     */
    public void showPromotionMenu(boolean show, boolean animated) {
        if (show) {
            if (AppBase.instance().currentActivity() instanceof GameActivity) {
                if (promotionMenuView == null) {
                    promotionMenuView = new PromotionMenuView(getContext(), this);
                }
                promotionMenuView.refresh();
                ViewUtil.showOverlay(this.promotionMenuView);
            }
        }

        if (animated && AppBase.instance().currentActivity() instanceof GameActivity) {
            if (show) {
                Animation slideDownAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.promotion_slide_down);
                slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    // The menu's close button is enabled only after the slide-down ends, so it
                    // cannot start a close during the opening animation.
                    public void onAnimationEnd(Animation animation) {
                        promotionMenuView.closeButton.setEnabled(true);
                    }
                });
                this.promotionMenuView.setAnimation(slideDownAnimation);
            } else {
                Animation slideUpAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.promotion_slide_up_out);
                slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Cleanup runs after the slide-up finishes and is posted to the UI thread:
                        // it hides the overlay, re-enables this button, unbinds the menu's
                        // drawables and clears the reference, so the next show builds a fresh
                        // menu.
                        Runnable runnable = new Runnable() {
                            public void run() {
                                ViewUtil.hideOverlay(promotionMenuView);
                                PromotionButtonView.this.setEnabled(true);
                                S8ActivityBase.unbindDrawables(promotionMenuView);
                                promotionMenuView = null;
                                // try to free up some memory
                                System.gc();
                            }
                        };
                        RootAppBase.runOnUiThread(runnable);
                    }
                });
                promotionMenuView.setAnimation(slideUpAnimation);
            }
        } else if (!show && this.promotionMenuView != null) {
            ViewUtil.hideOverlay(this.promotionMenuView);
            setEnabled(true);
            promotionMenuView = null;
        }
    }

    /**
     * The show argument is forced false when the ad list is empty or when any lookup throws, for
     * example when get("ads") returns null and size() fails.
     */
    public void showPromotionButton(boolean show) {

        List<PromotionAdMenuItem> new_apps = null;
        try {
            RootGameContext ctx = (RootGameContext) ConfigManager.instance().getValue("GameContext");
            new_apps = (List) ctx.ads.getDictionary("menu").get("ads");
            if (new_apps.size() == 0) {
                show = false;
            }
        } catch (Exception e) {
            show = false;
        }

        wasStorm8ButtonShown = show;

        boolean showNotifications = false;
        if (show) {

            // recalculate the notification count if the menu items changed.
            if (this.cachedApps != new_apps) {
                // new menu items. update data.
                cachedApps = new_apps;
                // Has changed recalculate notification bubble.
                int totalNotificationBubble = 0;

                if (cachedApps != null) {
                    // Example: bubbles of 2 (launchable), 3 (not launchable) and 1 (launchable)
                    // give a count of 3.
                    for (PromotionAdMenuItem app : cachedApps) {
                        if (app.launchable()) {
                            totalNotificationBubble += app.notificationBubble;
                        }
                    }
                }

                notificationCount = totalNotificationBubble;
                // A count of zero leaves the old text in place, but the visibility check below
                // hides the bubble in that case.
                if (notificationCount > 0 && promotionNotificationButton != null) {
                    promotionNotificationButton.setText(String.valueOf(notificationCount));
                }
            }

            if (notificationCount > 0) {
                showNotifications = true;
            }

        }

        if (promotionNotificationButton != null) {
            // INVISIBLE rather than GONE keeps the button's layout space reserved while it is
            // hidden.
            promotionNotificationButton.setVisibility(showNotifications ? View.VISIBLE : View.INVISIBLE);
        }
        this.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // An open menu is hidden or shown together with the button.
        if (promotionMenuView != null)
            promotionMenuView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

}
