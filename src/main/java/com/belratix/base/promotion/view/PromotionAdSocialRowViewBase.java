/*
 * Shows one social promotion row: the constructor inflates the row layout and binds its child
 * views, and setupWithObject stores the row model and redraws. refresh copies layout parameters
 * and the background drawable from a template row returned by modelRow(), then fills in the row's
 * text and icon. Because modelRow() returns null here, nothing is drawn unless a subclass supplies
 * a template. A tap on the action button is passed on to the stored row model.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.RootAppBase;
import com.belratix.base.promotion.model.PromotionAdSocialRow;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;

public class PromotionAdSocialRowViewBase extends FrameLayout {

	public Button actionButton;
	public S8ImageView iconImageView;
	public TextView description;
	public ImageView backgroundImageView;
	public ImageView separatorImageView;

	private PromotionAdSocialRow promotionRow;

	public PromotionAdSocialRowViewBase(Context context) {
		super(context);
		// init must run before refresh because refresh uses the bound views; at construction
		// promotionRow is still null, so this refresh returns at once.
		init(context);
		refresh();
	}

	protected void init(Context context) {
		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
		inflater.inflate(R.layout.promotion_ad_social_row_view, this, true);
		iconImageView = (S8ImageView) findViewById(R.id.icon_image_view);
		description = (TextView) findViewById(R.id.description);
		actionButton = (Button) findViewById(R.id.action_button);
		backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
		separatorImageView = (ImageView) findViewById(R.id.separator_image_view);

		// The listener is attached once here, and it reads promotionRow at tap time, so it picks
		// up later calls to setupWithObject.
		actionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				actionButtonPressed();
			}
		});
	}

	public void setupWithObject(PromotionAdSocialRow row) {
		promotionRow = row;
		refresh();
	}

	public static interface SocialModelRowProtocol {
		public S8ImageView avatarImageView();

		public ImageView backgroundImage();

		public View visitButton();
	}

	/**
	 * Returning null makes refresh skip all drawing; subclasses override this to supply the views
	 * whose sizes and background this row copies.
	 */
	public SocialModelRowProtocol modelRow() {
		return null;
	}

	public void refresh() {
		if (promotionRow != null) {
			SocialModelRowProtocol modelRow = modelRow();
			if (modelRow != null) {
				ImageView modelImage = modelRow.backgroundImage();
				// Update the background image
				if (modelImage != null) {
					// The template's LayoutParams object is assigned directly, so this row is
					// sized exactly like the template's background.
					backgroundImageView.setLayoutParams(modelImage.getLayoutParams());
					backgroundImageView.setImageDrawable(modelImage.getDrawable());
				}

				// Unlike backgroundImage, visitButton and avatarImageView are not null-checked, so
				// a template must always provide both.
				actionButton.setLayoutParams(modelRow.visitButton().getLayoutParams());
				iconImageView.setLayoutParams(modelRow.avatarImageView().getLayoutParams());

				actionButton.setText(promotionRow.actionButtonText());

				if (description != null && promotionRow.description != null) {
					description.setText(promotionRow.description);
				}

				iconImageView.setImageUrl(promotionRow.iconImageUrl);

				if (separatorImageView != null) {
					// Hidden first so the separator defaults to INVISIBLE, which still keeps its
					// space in the layout, unless FARM_STORY() is true.
					separatorImageView.setVisibility(View.INVISIBLE);

					// Only Farm Story shows the separator image
					if (RootAppBase.FARM_STORY()) {
						separatorImageView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	public void actionButtonPressed() {
		// Depends on setupWithObject having stored a row first.
		promotionRow.executeTouchAction();
	}
}
