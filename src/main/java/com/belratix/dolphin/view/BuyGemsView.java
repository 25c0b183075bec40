/*
 * Presents a dialog of purchasable point packages and starts an in-app purchase for the one
 * tapped. The constructor inflates the layout and wires the offer and close buttons, then calls
 * initGemViews. initGemViews builds one BuyGemsItemView per product, taken from the store's
 * product list or, when that is empty or IAP is off, built from the local point-package map. A tap
 * goes through buyGems, which hands the product id to StoreManager with this view as delegate, and
 * the delegate methods below toggle the processing indicator and show the outcome.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class BuyGemsView extends DialogView implements StoreManager.Delegate {
	/**
	 * Items at index 0 to 2 go in the first column or slot, and later ones go in the second, so
	 * six products split three and three.
	 */
	private static final int ITEMS_PER_COLUMN = 3;

	private RelativeLayout buyGemsLayout;
	private LinearLayout column1;
	private LinearLayout column2;
	private RelativeLayout webViewHolder;
	private Button offerButton;
	private BuyGemsItemView[] buyGemsViews;
	private TimerView timerView;

	public BuyGemsView(Context context) {
		super(context);

		S8LayoutInflater.getInflater(context).inflate(R.layout.buy_gems_view, this, true);
		buyGemsLayout = (RelativeLayout)this.findViewById(R.id.buy_gems_layout);
		timerView = (TimerView) findViewById(R.id.timer_view);
		column1 = (LinearLayout) this.findViewById(ResourceHelper.getId("column01"));
		column2 = (LinearLayout) this.findViewById(ResourceHelper.getId("column02"));
		offerButton = (Button)this.findViewById(ResourceHelper.getId("offer_button"));
		// The offer button is optional in the layout. When present it is shown only if offers are
		// enabled in the app constants, and a tap closes this dialog before opening the offer wall
		// with the "IAP" tag.
		if(offerButton != null){
			if(GameContext.instance().appConstants.isAarkiOffersEnabled == true){
				offerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dismiss();
						CallCenter.getGameActivity().showOfferWall("IAP");
					}
				});
				offerButton.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so the button keeps its place in the layout.
				offerButton.setVisibility(View.INVISIBLE);
			}
		}
		
		if(webViewHolder != null) {
			webViewHolder.setVisibility(View.GONE);
		}
		
		this.findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		initGemViews();
	}

	/**
	 * The array length matches the product count, which lets buyGems(int) scan it. The method
	 * returns before building any view when the fallback package map is missing.
	 */
	public void initGemViews() {
		ArrayList<ProductInfo> productInfos = GameContext.instance().androidMarketProductInfos;

		// Falls back to the local package map when IAP is disabled in config or the store returned
		// no products. Entries built this way carry points and price but no product id.
		if(!AppConfig.ENABLE_IAP || productInfos == null || productInfos.isEmpty()) {
			productInfos = new ArrayList<ProductInfo>();

			StormHashMap dollarPackages = GameContext.instance().androidPointPackages;

			if(dollarPackages == null || dollarPackages.keySet() == null) {
				return;
			}

			Object[] dollarPackagesSet = dollarPackages.keySet().toArray();

			// Make sure they are in ascending order
			Arrays.sort(dollarPackagesSet, new Comparator<Object>() {
				@Override
				public int compare(Object a, Object b) {
					// Keys are numeric strings of point counts, so parsing gives numeric order:
					// "100", "25", "50" sort as 25, 50, 100 rather than in string order.
					return Integer.parseInt(a.toString()) - Integer.parseInt(b.toString());
				}
			});

			for(int i = 0; i < dollarPackagesSet.length; i++) {
				ProductInfo p = new ProductInfo();

				// The key is the point count and its mapped value is the price.
				p.points = Integer.parseInt(dollarPackagesSet[i].toString());
				p.price = dollarPackages.getFloat(dollarPackagesSet[i].toString());
				productInfos.add(p);
			}
		}

		buyGemsViews = new BuyGemsItemView[productInfos.size()];

		float ratio = getResources().getDisplayMetrics().density;
		int i = 0;
		// Two layouts are handled: one with column containers, where views are appended in order,
		// and one where each view is placed in the relative layout by margins.
		if(column1 != null || column2 != null) {
			boolean isSale = false;
			for (ProductInfo productInfo : productInfos) {
				BuyGemsItemView buyGemsItemView = new BuyGemsItemView(getContext());
				buyGemsViews[i] = buyGemsItemView;
				if (i < ITEMS_PER_COLUMN) {
					column1.addView(buyGemsItemView);
				} else {
					column2.addView(buyGemsItemView);
				}
				buyGemsItemView.setup(productInfo);
				buyGemsItemView.setOnClickListener(new OnClickListener() {
					public void onClick(View v){
						buyGems((BuyGemsItemView)v);
					}
				});
				++i;
				// Any product with a positive discount marks a sale, which the timer check below
				// requires.
				if(productInfo.discount > 0){
					isSale = true;
				}
			}
			timerView = new TimerView(this.getContext());
			if(timerView != null){
				// The countdown shows only during a sale, with fewer than six products, and while
				// the sale end time is still ahead of now. Otherwise it stays invisible but still
				// takes space at the end of column2.
				if(isSale == true && buyGemsViews.length < 6 && GameContext.instance().appConstants.saleEndTime > GameContext.instance().now()){
					timerView.setVisibility(View.VISIBLE);
					timerView.setExpiredTime(GameContext.instance().appConstants.saleEndTime);
					if(AppBase.BAKERY_STORY() || AppBase.RESTAURANT_STORY() || AppBase.FASHION_STORY() || AppBase.FARM_STORY()){
						timerView.setPadding(19, 3, 0, 0);
					}
				} else {
					timerView.setVisibility(View.INVISIBLE);
				}
			}
			column2.addView(timerView);
		} else {
			for(ProductInfo productInfo : productInfos) {
				BuyGemsItemView buyGemsItemView = new BuyGemsItemView(getContext());
				buyGemsViews[i] = buyGemsItemView;

				// Here "row" picks the horizontal slot and "col" the vertical one. For i = 4, row
				// = 1 and col = 1, which gives leftMargin 250 and topMargin 137, each scaled by
				// density.
				int row = i >= ITEMS_PER_COLUMN ? 1 : 0;
				int col = i % ITEMS_PER_COLUMN;

				// Width is 218 scaled by the density ratio, so at density 2 it is 436 px.
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int)(218 * ratio), RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout.leftMargin = (int)(ratio * (row*240+10));
				layout.topMargin = (int)(ratio * (col*72+65));
				buyGemsLayout.addView(buyGemsItemView, layout);

				buyGemsItemView.setup(productInfo);
				buyGemsItemView.setOnClickListener(new OnClickListener() {
					public void onClick(View v){
						buyGems((BuyGemsItemView)v);
					}
				});

				++i;
			}

			if(timerView != null){
				// Unlike the column path, this one shows the timer without requiring a discounted
				// product.
				if(GameContext.instance().appConstants.saleEndTime > GameContext.instance().now() && buyGemsViews.length < 6){
					timerView.setVisibility(VISIBLE);
					timerView.setExpiredTime(GameContext.instance().appConstants.saleEndTime);
				} else {
					timerView.setVisibility(INVISIBLE);
				}
			}
		}

	}

	/**
	 * Buys the first item whose product has exactly this point count, and does nothing when none
	 * matches.
	 */
	public void buyGems(int moneyAmount) {
		for(int i = 0; i < buyGemsViews.length; i++) {
			BuyGemsItemView buyGemsItemView = buyGemsViews[i];
			if(moneyAmount == buyGemsItemView.getProductInfo().points) {
				buyGems(buyGemsItemView);
				break;
			}
		}
	}

	public void buyGems(BuyGemsItemView buyGemsItemView) {
		// A real purchase needs both a non-empty store product list and IAP support. Otherwise,
		// including when the items came from the fallback map, a failure message is shown instead.
		if ((GameContext.instance().androidMarketProductInfos != null && !GameContext.instance().androidMarketProductInfos.isEmpty()) && (StoreManager.instance().isIAPSupported())) {
			String productId = buyGemsItemView.getProductInfo().id;

			boolean success = StoreManager.instance().buyItem(productId, 1, this);
			// A false return clears the processing indicator here, so it does not stay on after a
			// purchase that never started.
			if (!success) {
				ViewUtil.setProcessing(false);
			}
		} else {
			MessageDialogView messageDialog = MessageDialogView.getViewWithFailureMessage(getContext(), "Your device does not support in-app purchases.");
			messageDialog.show();
		}
	}
	
	@Override
	public void processTransaction() {
        ViewUtil.setProcessing(true);
	}
	
	@Override
	public void processTransactionResponse(StormHashMap responseObj) {
		ViewUtil.setProcessing(false);

		// The response is shown through DialogManager. If the current activity is the market
		// screen, that screen is then refreshed.
		DialogManager.instance().showDialog(getContext(), responseObj);

        if(AppBase.instance().currentActivity() instanceof MarketActivity) {
            ((MarketActivity)AppBase.instance().currentActivity()).refresh();
        }
	}
	
	@Override
	public void transactionCanceled(boolean isUserCanceld) {
        ViewUtil.setProcessing(false);

		// A cancel by the user closes quietly, and only other cancellations show the failure
		// message.
		if (!isUserCanceld) {
			MessageDialogView messageDialog = MessageDialogView.getView(getContext(), "header_failure.png", "Purchase failed. Please try again.", null, null, null);
			messageDialog.show();
		}
	}

	@Override
	public void dismiss() {
		// The timer is cleaned up before the base dismiss on every close path, including the offer
		// and close buttons.
		if(timerView != null) {
			timerView.cleanup();
		}

		super.dismiss();
	}

	/**
	 * The view argument is ignored.
	 */
	public void goBack(View fromView) {
		this.dismiss();
	}
}
