/*
 * Takes a picture of the game scene and offers to save or share it. snap reads the frame on the GL
 * thread, then keeps it in screenShot on the UI thread and shows a SaveScreenShotDialogView with
 * this activity as its delegate. saveToPhotos and sendToFriends both write screenShot through
 * store. Close and back drop the picture and return to GameActivity with no animation and no
 * sound.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.view.SaveScreenShotDialogView;

import java.io.File;

public class ScreenShotActivity extends S8Activity implements SaveScreenShotDialogView.Delegate {
	protected Bitmap screenShot;

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.screen_shot_activity);

		findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				snap();
			}
		});
		View closeButton = findViewById(R.id.close_button);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					discard();
				}
			});
		}
	}

	public void snap() {
		AppBase.instance().playSound("camera_snap");
		// the pixels can only be read on the GL thread
		AppBase.runOnGLThread(new Runnable() {
			public void run() {
				final Bitmap image = DriveEngine.takeScreenShotGivenOrientation(getResources().getConfiguration().orientation);
				// Views may only be changed on the UI thread, so the dialog is shown from a second
				// hop.
				runOnUiThread(new Runnable() {
					public void run() {
						// A null image, or a screen already left, shows nothing and leaves
						// screenShot as it was.
						if (image != null && thisActivity != null) {
							screenShot = image;
							ViewUtil.showOverlay(SaveScreenShotDialogView.dialogWithImage(ScreenShotActivity.this, image, ScreenShotActivity.this));
						}
					}
				});
			}
		});
	}

	private File store() {
		// Both callers treat a null result as a failed save.
		return ImageUtil.storeBitmapInPublicPictureDirectory(this, screenShot, getResources().getString(R.string.app_name), true);
	}

	public void discard() {
		// Drops the bitmap before leaving.
		screenShot = null;
		AppBase.jumpToPage("GameActivity", 0, 0, 0);
	}

	public void saveToPhotos() {
		File file = store();
		if (file != null) {
			MessageDialogView.getViewWithSuccessMessage(this, "Your picture was saved.").show();
		} else {
			MessageDialogView.getViewWithFailureMessage(this, "The picture could not be saved.").show();
		}
	}

	/**
	 * The picture is stored first so a file Uri can go into EXTRA_STREAM; if storing fails,
	 * nothing is sent and no message is shown.
	 */
	public void sendToFriends() {
		File file = store();
		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			// The chooser lets the user pick the app that receives the PNG.
			startExternalActivity(Intent.createChooser(intent, "Send picture..."));
		}
	}

	// the Facebook button is hidden by the dialog
	public void publishToFacebook() {
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			discard();
		}
	}
}
