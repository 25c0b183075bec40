/*
 * Builds a full-screen tutorial dialog that shows a guide image and a message. Its continue button
 * reports acceptance and its close button dismisses the dialog. The constructor inflates the
 * layout returned by getLayout() into this view, looks up the child views, wires both buttons and
 * then loads the image and text. viewWithMessage is a plain factory over that constructor.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class FullScreenGuideOverlayView extends TutorialDialogView {
	protected S8ImageView guideImageView;
	protected TextView messageLabel;
	protected Button continueButton;
	protected ImageButton closeButton;
	
	public FullScreenGuideOverlayView(Context context,
			final String message, final String guideName) {
		super(context);
		
		LayoutInflater inflater = S8LayoutInflater.getInflater(context);
		// getLayout() is called from the constructor, so a subclass override runs before the
		// subclass's own fields are initialized and must not depend on them.
		inflater.inflate(getLayout(), this, true);
		// Fills the arrow view field inherited from TutorialDialogView.
		tutorialArrowImageView = (ImageView)this.findViewById(R.id.tutorial_arrow_image_view);
		guideImageView = (S8ImageView)this.findViewById(R.id.imageView1);
		messageLabel = (TextView)this.findViewById(R.id.message_label);
		continueButton = (Button)this.findViewById(R.id.continue_button);
		continueButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				accepted();
			}
		});
		
		closeButton = (ImageButton)this.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		// The image URL is derived from the guide name by ImageUtilExtensions rather than passed
		// in directly.
		guideImageView.setImageUrl(ImageUtilExtensions.guideFullScreenImageUrl(guideName));
		messageLabel.setText(message);
	}
	
	public static FullScreenGuideOverlayView viewWithMessage(final Context context, final String message, final String guideName) {
		return new FullScreenGuideOverlayView(context, message, guideName);
	}
	
	protected int getLayout(){
		return ResourceHelper.getLayout("fullscreen_guide_overlay_view");
	}
}
