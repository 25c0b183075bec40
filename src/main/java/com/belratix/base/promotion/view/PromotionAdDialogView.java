/*
 * Shows a PromotionAdDialog as an overlay dialog. The constructor inflates the layout and binds
 * the child views in init, then calls refresh, which positions every child from the model's
 * coordinates. If the model's images are not all cached, refresh dismisses the dialog and shows
 * nothing. Tapping the main button runs the ad's touch action and closes the dialog, and the close
 * button only closes it.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.drive.ScreenMetrics;

public class PromotionAdDialogView extends DialogView {
	protected S8ImageButton mainButton;
	protected S8ImageView imageView;
	protected S8ImageButton closeButton;
	protected Button fullDialogButton;
	protected TextView labelView;
	protected View dynamicPositionView;
	protected PromotionAdDialog model;

	/**
	 * refresh needs the views bound by init, so init must run first.
	 */
	public PromotionAdDialogView(Context context, PromotionAdDialog _model) {
		super(context);

		model = _model;

		init();
		refresh();
	}

	protected void init() {
		LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
		inflater.inflate(R.layout.promotion_ad_dialog_view, this, true);

		closeButton = (S8ImageButton) findViewById(R.id.close_button);
		fullDialogButton = (Button) findViewById(R.id.full_dialog_button);
		imageView = (S8ImageView) findViewById(R.id.image_view);
		labelView = (TextView) findViewById(R.id.label_view);
		mainButton = (S8ImageButton) findViewById(R.id.main_button);
		dynamicPositionView = findViewById(R.id.dynamic_position_view);

		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeButtonTapped(v);
			}
		});
		mainButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mainButtonClicked(v);
			}
		});
	}

	public static RelativeLayout.LayoutParams layoutParams(int x, int y, int w, int h) {
		// Model coordinates are scaled by screen density and truncated. For example, at density 2,
		// (10, 20, 100, 50) gives 20/40 margins and a 200×100 size.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (w * ScreenMetrics.density), (int) (h * ScreenMetrics.density));
		lp.leftMargin = (int) (x * ScreenMetrics.density);
		lp.topMargin = (int) (y * ScreenMetrics.density);
		return lp;
	}

	public void refresh() {
		// isReady starts a download for each missing image and returns false, so the dialog closes
		// until the images are cached.
		if (!model.isReady()) {
			// we dont have the image cached, so just close the window and don't show it
			dismiss();
			return;
		}

		// Both the positioning container and the background image share this model-sized box at
		// the origin.
		RelativeLayout.LayoutParams sizeLayoutParams = PromotionAdDialogView.layoutParams(0, 0, model.width, model.height);
		dynamicPositionView.setLayoutParams(sizeLayoutParams);

		// Set the background image/size/position
		if (model.backgroundImageUrl != null && model.backgroundImageUrl.length() > 0) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageUrl(model.backgroundImageUrl);
			imageView.setLayoutParams(sizeLayoutParams);
		} else {
			// Error- we should always have a background image!
			Log.e("Storm8", "Error! Invalid backgroundImageUrl sent down for ad dialog");
			dismiss();
		}

		labelView.setText(model.text);
		// Color.argb takes each channel as 0–255, with alpha first.
		labelView.setTextColor(Color.argb(model.textA, model.textR, model.textG, model.textB));

		closeButton.setImageUrl(model.closeButtonImageUrl);
		closeButton.setLayoutParams(PromotionAdDialogView.layoutParams(model.closeX, model.closeY, model.closeW, model.closeH));
		mainButton.setLayoutParams(PromotionAdDialogView.layoutParams(model.buttonX, model.buttonY, model.buttonW, model.buttonH));
		labelView.setLayoutParams(PromotionAdDialogView.layoutParams(model.textX, model.textY, model.textW, model.textH));

		// Configure the close button ("x")
		if (model.closeDelay > 0.0f) {
			Animation openAnimation = (AnimationUtils.loadAnimation(getContext(), R.anim.promotion_fade_in));
			// closeDelay is in seconds and is converted to milliseconds; for example, 1.5 gives a
			// 1500 ms delay before the fade-in starts.
			openAnimation.setStartOffset((long) (model.closeDelay * 1000));
			closeButton.startAnimation(openAnimation);
		} else {
			closeButton.setAlpha(255);
		}

		fullDialogButton.setLayoutParams(sizeLayoutParams);
		// INVISIBLE keeps the full-size button in the layout while hiding it when the screen is
		// not tappable.
		fullDialogButton.setVisibility(model.isScreenTappable ? View.VISIBLE : View.INVISIBLE);
	}

	public void mainButtonClicked(View sender) {
		// The model's action runs before the dialog closes.
		model.executeTouchAction();
		dismiss();
	}

	public void closeButtonTapped(View sender) {
		dismiss();
	}
}
