/*
 * A timed sale dialog for one gift item that offers up to three point packages for in-app
 * purchase. The constructor fills the item name, thumbnail, optional notice and countdown. It then
 * matches each comma-separated point amount from the sale notice to a store product and binds the
 * next numbered price slot to it. Each buy button carries its product id as its tag, and buyGems()
 * starts the purchase with this view as the store delegate. The delegate callbacks toggle the
 * processing indicator and report the outcome, and dismissing also stops the countdown timer.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GiftSaleNotice;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;

public class GiftSaleDialogView extends DialogView implements StoreManager.Delegate {
	protected S8ImageView itemImageView;
	protected TextView itemLabel;
	protected TextView noticeLabel;
	protected TimerView timerView;
	protected TextView[] pointsTexts;
	protected TextView[] normalPriceTexts;
	protected TextView[] priceTexts;
	protected ImageButton[] buyButtons;
	protected GiftSaleNotice giftSaleNotice;

	public GiftSaleDialogView(Context context, GiftSaleNotice giftSaleNotice) {
		super(context);

		Resources res = this.getResources();
		String packageName = context.getPackageName();
		this.giftSaleNotice = giftSaleNotice;

		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
		inflater.inflate(R.layout.gift_sale_dialog_view, this, true);

		this.itemImageView = (S8ImageView) this.findViewById(R.id.itemImageView);
		this.itemLabel = (TextView) this.findViewById(R.id.itemLabel);
		this.noticeLabel = (TextView) this.findViewById(R.id.noticeLabel);
		this.timerView = (TimerView) this.findViewById(R.id.timerView);

		this.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GiftSaleDialogView.this.dismiss();
			}
		});

		Item item = Item.loadById(this.giftSaleNotice.itemId);
		itemLabel.setText(item.name);

		// Auto adjust item name with length
		float scale = getResources().getDisplayMetrics().density;
		Paint textPaint = new Paint();

		// Shrinks the font from 13 until the name, measured at that size and multiplied by
		// density, fits within 120. For example, at density 2 a name measuring 70 at size 13 gives
		// 140 > 120, so size 12 is tried next; the first size that fits is kept. If no size fits,
		// the loop ends at 4.
		float labelWidth = 120;
		int max_text_size = 13;
		for (int i = max_text_size; i > 4; i--) {
			textPaint.setTextSize(i);
			if ((textPaint.measureText(item.name) * scale) > labelWidth) {
				max_text_size--;
			} else break;
		}

		itemLabel.setTextSize(max_text_size);

		itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));

		if (this.giftSaleNotice.notice != null) {
			this.noticeLabel.setVisibility(View.VISIBLE);
			noticeLabel.setText(this.giftSaleNotice.notice);
		} else {
			this.noticeLabel.setVisibility(View.INVISIBLE);
		}

		timerView.setExpiredTime(giftSaleNotice.expiredTime);

		View buyView = findViewById(R.id.buy_view);
		pointsTexts = new TextView[3];
		normalPriceTexts = new TextView[3];
		priceTexts = new TextView[3];
		buyButtons = new ImageButton[3];

		// viewCount counts filled slots and also supplies the 1-based suffix of each slot's view
		// ids.
		int viewCount = 0;
		String[] displayPts = this.giftSaleNotice.displayPts.split(",");
		ArrayList<ProductInfo> productInfos = GameContext.instance().androidMarketProductInfos;
		final String favorPts = getResources().getString(R.string.favor_points);

		for (String pts : displayPts) {
			// Point amounts beyond the third filled slot are ignored.
			if (viewCount >= 3) break;

			// Each entry must be a plain integer; a non-numeric entry makes parseInt throw
			// NumberFormatException.
			int points = Integer.parseInt(pts);
			ProductInfo productInfo = null;
			for (ProductInfo info : productInfos) {
				if (info.points == points) {
					productInfo = info;
					break;
				}
			}

			// Point amounts with no matching product are skipped without using a slot, so the slot
			// numbers stay contiguous.
			if (productInfo != null) {
				viewCount ++;
				int id = viewCount;
				// Views are looked up by name at runtime; for example, the second matched product
				// fills points_text_2, normal_price_text_2, price_text_2 and buy_button_2, and any
				// view not found is skipped.
				TextView pointsText = (TextView) buyView.findViewById(res.getIdentifier("points_text_" + id, "id", packageName));
				if (pointsText != null) {
					pointsText.setText(String.format("%s %s", pts, favorPts));
				}

				TextView normalPriceText = (TextView) buyView.findViewById(res.getIdentifier("normal_price_text_" + id, "id", packageName));
				if (normalPriceText != null) {
					normalPriceText.setText("$" + String.valueOf(productInfo.normalPrice));
				}

				TextView priceText = (TextView) buyView.findViewById(res.getIdentifier("price_text_" + id, "id", packageName));
				if (priceText != null) {
					priceText.setText("$" + String.valueOf(productInfo.price));
				}

				ImageButton buyButton = (ImageButton) buyView.findViewById(res.getIdentifier("buy_button_" + id, "id", packageName));
				if (buyButton != null) {
					buyButton.setTag(productInfo.id);
					buyButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							GiftSaleDialogView.this.buyGems(view);
						}
					});
				}
			}
		}
	}

	public void buyGems(View buyButton) {
		String product = buyButton.getTag().toString();
		// An empty product id, or a store without in-app purchase support, closes this dialog and
		// opens the general buy-gems view instead.
		if (product.length() == 0 || !StoreManager.instance().isIAPSupported()) {
			this.dismiss();
			BuyGemsView buyGemsView = new BuyGemsView(AppBase.instance().currentActivity());
			buyGemsView.show();
		} else {
			// A false return means the purchase did not start, so the processing indicator is
			// cleared here.
			if (!StoreManager.instance().buyItem(product, 1, this)) {
				ViewUtil.setProcessing(false);
			}
		}
	}

	@Override
	public void processTransaction() {
		ViewUtil.setProcessing(true);
	}

	@Override
	public void processTransactionResponse(StormHashMap response) {
		ViewUtil.setProcessing(false);

		DialogManager.instance().showDialog(this.getContext(), response);

		// An open market screen is refreshed so it reflects the completed purchase.
		if (AppBase.instance().currentActivity() instanceof MarketActivity) {
			MarketActivity marketActivity = (MarketActivity)AppBase.instance().currentActivity();
			marketActivity.refresh();
		}
	}

	@Override
	public void transactionCanceled(boolean cancelledByUser) {
		ViewUtil.setProcessing(false);

		// User cancellations close quietly; any other cancellation shows a failure message.
		if (!cancelledByUser) {

			MessageDialogView dialog = MessageDialogView.getView(this.getContext(), "header_failure.png",
				"Purchase failed. Please try again.", null, null, null);
			dialog.show();
		}
	}

	@Override
	public void dismiss() {
		timerView.cleanup();
		super.dismiss();
	}
}
