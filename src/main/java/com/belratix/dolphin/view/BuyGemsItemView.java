/*
 * Displays one purchasable gem product as a row inflated from buy_gems_item_view. The constructor
 * looks up the child views once, and setup then fills them from a ProductInfo, switching between
 * the normal and sale sub-layouts depending on the product's discount. Clicks on the buy button
 * are reported as clicks on this row, so a handler can call getProductInfo to learn which product
 * was chosen. Until setup runs, the labels are empty and getProductInfo returns null.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.dolphin.AppBase;

public class BuyGemsItemView extends RelativeLayout {
	private RelativeLayout normalView;
	private TextView pointsLabel;
	private TextView priceLabel;
	private ImageButton buyButton;
	private TextView salePercentLabel;
	private TextView saleMessageLabel;
	
	private RelativeLayout saleView;
	private TextView pointsLabelSale;
	private TextView regularPriceLabel;
	private TextView salePriceLabel;
	private ImageView priceSlash;
	
	private ProductInfo productInfo;

	public BuyGemsItemView(Context context) {
		super(context);
		
		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
		inflater.inflate(R.layout.buy_gems_item_view, this, true);
		
		normalView = (RelativeLayout)findViewById(R.id.normal);
		pointsLabel = (TextView)findViewById(R.id.points_label);
		priceLabel = (TextView)findViewById(R.id.price_label);
		buyButton = (ImageButton)findViewById(R.id.buy_gems_button);
		salePercentLabel = (TextView)findViewById(R.id.sale_percent_label);
		saleMessageLabel = (TextView)findViewById(R.id.sale_message_label);
		
		saleView = (RelativeLayout)findViewById(R.id.sale);
		pointsLabelSale = (TextView)findViewById(R.id.points_label_sale);
		regularPriceLabel = (TextView)findViewById(R.id.price_label_sale);
		salePriceLabel = (TextView)findViewById(R.id.sale_price_label_sale);
	
		// This view is resolved by name rather than through an R constant, so it is null when the
		// layout lacks it, and setup checks for that.
		priceSlash = (ImageView)findViewById(ResourceHelper.getId("price_slash"));
    }
	public void setup(ProductInfo productInfo) {
		// When PETSHOP_STORY() is true, the button keeps the image from the layout. Otherwise it
		// is reset here and may be overwritten below for a sale.
		if(AppBase.PETSHOP_STORY() == false) {
			S8Bitmap.setImageResource(buyButton, R.drawable.offers_gems_standard);
		}
		String favorPointsText = getContext().getResources().getString(R.string.favor_points);
		// Any non-zero discount, including a negative one, selects the sale layout. For example, a
		// discount of 20 shows "20%".
		if (productInfo.discount != 0) {
			if(AppBase.PETSHOP_STORY() == false) {
				S8Bitmap.setImageResource(buyButton, R.drawable.offers_gems_standard_on_sale);
			}
			salePercentLabel.setVisibility(VISIBLE);
			salePercentLabel.setText(productInfo.discount + "%");
			saleMessageLabel.setVisibility(VISIBLE);
			normalView.setVisibility(GONE);
			saleView.setVisibility(VISIBLE);
			regularPriceLabel.setText(productInfo.getRegularPrice());
			// without a slash image in the layout, strike through the regular price instead
			if(priceSlash == null) {
				regularPriceLabel.setPaintFlags(salePriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			salePriceLabel.setText(productInfo.getSalePrice());
			// For example, 500 points gives "500 " followed by the favor_points string.
			pointsLabelSale.setText(productInfo.points + " " + favorPointsText);
			
		} else {
			if(AppBase.PETSHOP_STORY() == false) {
				S8Bitmap.setImageResource(buyButton, R.drawable.offers_gems_standard);
			}
			salePercentLabel.setVisibility(INVISIBLE);
			saleMessageLabel.setVisibility(INVISIBLE);
			normalView.setVisibility(VISIBLE);
			saleView.setVisibility(GONE);
			pointsLabel.setText(productInfo.points + " " + favorPointsText);
			// The normal layout also shows getSalePrice, so without a discount that is the price
			// displayed.
			priceLabel.setText(productInfo.getSalePrice());
		}
		// The product is stored only after every label has been filled.
		this.productInfo = productInfo;
	}
	
	/**
	 * This overrides the View method so that only the buy button reacts, and the listener receives
	 * this row instead of the button.
	 */
	public void setOnClickListener(final OnClickListener listener) {
		buyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.onClick(BuyGemsItemView.this);
			}
		});
	}
	
	public ProductInfo getProductInfo() {
		return productInfo;
	}
}
