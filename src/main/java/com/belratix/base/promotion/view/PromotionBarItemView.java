/*
 * Shows one promotion bar entry: an image loaded from a URL and a notification bubble that appears
 * only for a positive count.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;

public class PromotionBarItemView extends FrameLayout {

	protected S8ImageView gameAppImageView;
	protected Button notificationButton;

	public PromotionBarItemView(Context context) {
		super(context);
		init();
	}

	protected void init() {
		LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
		inflater.inflate(R.layout.promotion_bar_item_view, this, true);

		gameAppImageView = (S8ImageView) findViewById(R.id.game_app_image_view);
		notificationButton = (Button) findViewById(R.id.notification_button);
	}

	public void setup(String imageUrl, int notificationBubble) {
		gameAppImageView.setImageUrl(imageUrl);

		// A count of 3 shows "3"; zero or negative hides the bubble with INVISIBLE, so the item
		// keeps the same size either way.
		if (notificationBubble > 0) {
			notificationButton.setText(String.valueOf(notificationBubble));
			notificationButton.setVisibility(View.VISIBLE);
		} else {
			notificationButton.setVisibility(View.INVISIBLE);
		}
	}

}
