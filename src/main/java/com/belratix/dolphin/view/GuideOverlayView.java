/*
 * Shows a guide overlay with a guide image loaded from a URL and a bubble holding a message label.
 * The image is set once at construction, while the message can be read and changed later through
 * message() and setMessage(). hide() and display() forward to the DialogView dismiss and display
 * calls.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;

public class GuideOverlayView extends DialogView {
	protected S8ImageView guideImageView;
	protected TextView messageLabel;
	protected String message;
	protected ImageView bubbleImage;
	
	public GuideOverlayView(Context context, String guideImage) {
		super(context);
		this.eatTouches = false;
		this.init(guideImage);
	}

	protected void init(String guideImage) {
		LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
		inflater.inflate(ResourceHelper.getLayout("guide_overlay_view"), this, true);
		
		this.guideImageView = (S8ImageView)this.findViewById(R.id.guide_image_view);
		this.bubbleImage = (ImageView)this.findViewById(R.id.bubble_image);
		this.messageLabel = (TextView)this.findViewById(R.id.message_label);

		this.guideImageView.setImageUrl(guideImage);
	}

	/**
	 * Reads back the label text rather than the message field, so it reflects what setMessage last
	 * applied.
	 */
	public String message() {
		return this.messageLabel.getText().toString();
	}
	
	public void setMessage(String message) {
		// Null and empty input both clear the label. Any other text is applied only when it
		// differs from the current label text.
		if (message == null || message.length() == 0) {
			messageLabel.getText();
			messageLabel.setText(null);
		} else if (!message.equals(messageLabel.getText())) {
			messageLabel.setText(message);
		}
	}

	@Override
	public void display() {
		super.display();
	}

	public void hide() {
		this.dismiss();
	}
	
	public static GuideOverlayView viewWithGuideImage(Context context, String guideImage) {
		GuideOverlayView overlay = new GuideOverlayView(context, guideImage);
		return overlay;
	}
}
