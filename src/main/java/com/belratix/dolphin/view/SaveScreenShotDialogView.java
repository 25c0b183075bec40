/*
 * Displays a captured screenshot with buttons to discard it, save it, send it to friends or
 * publish it, and forwards each choice to a Delegate. Every button handler first dismisses the
 * dialog, which releases the bitmap from the image view, and only then calls the matching delegate
 * method. The send and publish buttons are optional in the layout and get listeners only when
 * found, and the publish button is then hidden.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.DialogView;

public class SaveScreenShotDialogView extends DialogView {

	/**
	 * Receives the user's choice; each tap calls exactly one of these methods, after the dialog
	 * has already closed.
	 */
	public interface Delegate {
		public void discard();
		public void saveToPhotos();
		public void sendToFriends();
		public void publishToFacebook();
	}

	private ImageView screenShotImageView;
	private ImageButton closeButton;
	private View saveToPhotosButton;
	private ImageButton sendToFriendsButton;  
	private View publishToFacebookButton;
	private Delegate screenShotDelegate;

	public static SaveScreenShotDialogView dialogWithImage(Context context, Bitmap image, Delegate delegate) {
		return new SaveScreenShotDialogView(context, image, delegate);
	}

	public SaveScreenShotDialogView(Context context, Bitmap image, Delegate delegate) {
		super(context);

		this.screenShotDelegate = delegate;

		S8LayoutInflater.getInflater(context).inflate(R.layout.save_screen_shot_dialog_view, this, true);

		this.screenShotImageView = (ImageView)this.findViewById(R.id.screen_shot_image_view);

		this.closeButton = (ImageButton)this.findViewById(R.id.close_button);
		this.closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View sender) {
				SaveScreenShotDialogView.this.closeButtonTapped(sender);
			}
		});

		this.saveToPhotosButton = this.findViewById(R.id.save_to_photos_button);
		this.saveToPhotosButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View sender) {
				SaveScreenShotDialogView.this.saveToPhotosTapped(sender);
			}
		});

		// findViewById returns null when the layout lacks this button, so listener wiring is
		// skipped in that case.
		this.publishToFacebookButton = this.findViewById(R.id.publish_to_facebook_button);
		if (this.publishToFacebookButton != null) {
			this.publishToFacebookButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View sender) {
					SaveScreenShotDialogView.this.publishToFacebookTapped(sender);
				}
			});
		}

		this.sendToFriendsButton = (ImageButton)this.findViewById(R.id.send_to_friends_button);
		if (this.sendToFriendsButton != null) {
			this.sendToFriendsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View sender) {
					SaveScreenShotDialogView.this.sendToFriendsTapped(sender);
				}
			});
		}

		this.screenShotImageView.setImageBitmap(image);

		this.publishToFacebookButton.setVisibility(View.GONE);
	}

	@Override
	public void dismiss() {
		// Detaching the drawable's callback and clearing the image drops the view's hold on the
		// screenshot. Nulling the field makes any later dismiss skip this block and go straight to
		// the superclass.
		if (this.screenShotImageView != null) {
			this.screenShotImageView.getDrawable().setCallback(null);
			this.screenShotImageView.setImageDrawable(null);
			this.screenShotImageView = null;
		}

		super.dismiss();
	}


	public void closeButtonTapped(View sender) {
		this.dismiss();
		this.screenShotDelegate.discard();
	}

	public void saveToPhotosTapped(View sender) {
		this.dismiss();
		this.screenShotDelegate.saveToPhotos();
	}

	public void publishToFacebookTapped(View sender) {
		this.dismiss();
		this.screenShotDelegate.publishToFacebook();
	}

	private void sendToFriendsTapped(View sender) {
		this.dismiss();
		this.screenShotDelegate.sendToFriends();
	}

}
