/*
 * Builds a timed sale dialog that offers discounted point packs for in-app purchase and acts as
 * the store's transaction delegate. The constructor picks a discount tag image by name, starts a
 * countdown from the notice's expiry time, and fills up to three numbered buy slots. Each slot is
 * matched by point amount to the market product list, and its button carries the product id in its
 * tag. buyGems either starts a purchase through StoreManager or, if there is no id or in-app
 * purchase is unsupported, swaps this dialog for BuyGemsView. The delegate callbacks toggle the
 * processing indicator and report the result.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;

public class SaleDialogView extends DialogView implements StoreManager.Delegate {

	protected SaleNotice saleNotice;
	protected View	     buyStyleAView;
	protected View	     buyStyleBView;

	protected ImageView saleTagImage;
	protected ImageButton buyButton;

	protected TextView[] pointsTexts;
	protected TextView[] normalPriceTexts;
	protected TextView[] priceTexts;
	protected ImageButton[] buyButtons;

	/**
	 * Must be cleaned up before the dialog goes away, which dismiss does.
	 */
	private TimerView timerView;

	
	public SaleDialogView(Context context, SaleNotice notice) {
		super(context);

		saleNotice = notice;

		Resources resources = getResources();
		String packageName = context.getPackageName();

		LayoutInflater li = S8LayoutInflater.getInflater(context);
		li.inflate(R.layout.sale_dialog_view, this, true);
		
        this.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	dismiss();
            }
        });

        saleTagImage = (ImageView)this.findViewById(R.id.sale_tag_image);
        // Looks up a drawable named after the discount, e.g. discount 30 gives
        // "dialog_sale_tag_30". getIdentifier returns 0 when no such drawable exists.
        int saleTagId = resources.getIdentifier(
        		"dialog_sale_tag_" + notice.discount,
        		"drawable", packageName);
        S8Bitmap.setImageResource(saleTagImage, saleTagId);

        timerView = (TimerView)this.findViewById(R.id.timer_view);
        timerView.setExpiredTime(notice.expiredTime);

        View buyStyleView = this.findViewById(R.id.buy_view);
        TextView pointsText;
        TextView normalPriceText;
        TextView priceText;
        // This local shadows the buyButton field, which is why the fallback below uses
        // this.buyButton.
        View buyButton;
        int viewId;

        pointsTexts = new TextView[3];
        normalPriceTexts = new TextView[3];
        priceTexts = new TextView[3];
        buyButtons = new ImageButton[3];

		// displayPts is a comma-separated list of point amounts; each entry must be a plain
		// integer with no spaces for parseInt to accept it.
		String[] displayPts = notice.displayPts.split(",");
		ArrayList<ProductInfo> productInfos = GameContext.instance().androidMarketProductInfos;
		
		int i=0;
        String fpName = getResources().getString(R.string.favor_points);

        for (String pts : displayPts) {
        	// The check comes before parsing, so entries after the third filled slot are never
        	// parsed.
        	if (i >= 3) break; // only setup up to 3 buttons

        	int points = Integer.parseInt(pts);

        	ProductInfo productInfo = null;

        	// The first product whose points equal the entry wins; later products with the same
        	// amount are ignored.
        	for (ProductInfo pi : productInfos) {
        		if (pi.points == points) {
        			productInfo = pi;
        			break;
        		}
        	}

        	// An unmatched entry is skipped without using up a slot. For example, "100,999,500"
        	// with products for 100 and 500 fills slot 1 with 100 and slot 2 with 500.
        	if (productInfo == null) continue;

        	i++;
        	// Slot numbers are 1-based and form the suffix of the view ids, e.g. "price_text_2".
        	viewId = i;

        	// points text
        	pointsText = (TextView)buyStyleView.findViewById(resources.getIdentifier("points_text_" + viewId, "id", packageName));
        	// Each null check lets a layout leave out any of the per-slot views.
        	if (pointsText != null) {
        		pointsText.setText(pts + " " + fpName);
        	}

        	// normal price
        	normalPriceText = (TextView)buyStyleView.findViewById(resources.getIdentifier("normal_price_text_" + viewId, "id", packageName));
        	if (normalPriceText != null) {
        		final String price = productInfo.getRegularPrice();
        		normalPriceText.setText(price);

        		// The width is scaled by screen density so the limit stays the same physical size
        		// on every screen.
        		final float width = 66 * ScreenMetrics.density;
        		ScreenMetrics.adjustTextSizeToFitString(normalPriceText, width, price, 14);
        	}

        	// price
        	priceText = (TextView)buyStyleView.findViewById(resources.getIdentifier("price_text_" + viewId, "id", packageName));
        	if (priceText != null) {
        		final String price = productInfo.getSalePrice();
        		priceText.setText(price);

        		final float width = 94 * ScreenMetrics.density;
        		ScreenMetrics.adjustTextSizeToFitString(priceText, width, price, 24);
        	}
        	
        	// buy
        	buyButton = buyStyleView.findViewById(resources.getIdentifier("buy_button_" + viewId, "id", packageName));
        	if (buyButton != null) {
        		// buyGems reads the product id back from this tag.
        		buyButton.setTag(productInfo.id);
        		buyButton.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) {
        				buyGems(view);
        			}
        		});
        	}
        }

        // fallback
        this.buyButton = (ImageButton)buyStyleView.findViewById(R.id.buy_button);
        if (this.buyButton != null) {
        	// An empty tag sends buyGems down the BuyGemsView path instead of a direct purchase.
        	this.buyButton.setTag("");
            this.buyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SaleDialogView.this.buyGems(view);
                }
            });
        }
	}


    /**
     * Any view whose tag's toString is a product id can trigger a purchase; this dialog is passed
     * as the store delegate, so the result comes back through the callbacks below.
     */
    public void buyGems(View view) {
        String productId = view.getTag().toString();
        if (productId.length() == 0 || (StoreManager.instance().isIAPSupported() == false)) {
            this.dismiss();
            BuyGemsView buyGemsView = new BuyGemsView(AppBase.instance().currentActivity());
            buyGemsView.show();                
        } else {
            // When the store refuses to start the purchase, the processing indicator is cleared
            // here because no callback will clear it.
            if (StoreManager.instance().buyItem(productId, 1, this) == false) {
                ViewUtil.setProcessing(false);
            }
        }
    }	


	/**
	 * Called as the store starts processing; the matching setProcessing(false) is in the response
	 * and cancel callbacks.
	 */
	public void processTransaction() {
		ViewUtil.setProcessing(true);
	}

	public void processTransactionResponse(StormHashMap callResult) {

    	ViewUtil.setProcessing(false);
   
    	DialogManager.instance().showDialog(getContext(), callResult);

    	// refresh the market if it's on top
    	if (AppBase.instance().currentActivity() instanceof MarketActivity) {
    		((MarketActivity)AppBase.instance().currentActivity()).refresh();
    	}
	}


	public void transactionCanceled(boolean isUserCanceld) {
    	ViewUtil.setProcessing(false);
   
    	// A user cancellation stays silent; any other cancellation shows a failure message.
    	if (isUserCanceld) {
    		// do nothing
    	} else {
    		// notify user
    		MessageDialogView.getView(getContext(), "header_failure.png",
    				"Purchase failed. Please try again.", null, null, null).show();
    	}
	}
	
	
	@Override
	public void dismiss() {
		// The timer is cleaned up before the base dismiss, so that every path that closes the
		// dialog, including buyGems and the close button, releases it.
		this.timerView.cleanup();
		super.dismiss();
	}
}
