/*
 * checks the camera page that the HUD's camera button opens. snap launches the game, opens the
 * page, sets the native screen size and takes a picture by drawing frames until the picture dialog
 * shows as an overlay. One test saves the picture and expects a file in the public Pictures
 * directory. The other sends it and expects a share chooser wrapping a SEND intent whose stream
 * points to a non-empty file.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.testing.GameSession;
import com.belratix.testing.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotActivityTest {
	private final GameSession session = new GameSession();

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void cameraButtonSnapsTheRestaurantAndSaveToPhotosKeepsThePicture() {
		ScreenShotActivity camera = snap();
		camera.getWindow().getDecorView().findViewById(R.id.save_to_photos_button).performClick();

		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(camera).contains("Your picture was saved."), 10000));
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// list() is null when the directory does not exist, so both the null and empty cases fail,
		// with the path in the message
		assertTrue(pictures.getAbsolutePath(), pictures.list() != null && pictures.list().length > 0);
	}

	@Test
	public void sendToFriendsOffersThePictureToTheDevicesSharing() {
		ScreenShotActivity camera = snap();
		camera.getWindow().getDecorView().findViewById(R.id.send_to_friends_button).performClick();

		Intent chooser = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// the chooser carries the SEND intent in its EXTRA_INTENT extra
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// the path of the stream Uri is read as a file path on the device
		File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(picture.getAbsolutePath(), picture.length() > 0);
		// the picture dialog's overlay is gone once the picture has been handed to the chooser
		assertFalse(ViewUtil.showingOverlay());
	}

	// the camera page with its picture of the restaurant offered in the dialog
	private ScreenShotActivity snap() {
		GameActivity game = session.launch();
		game.findViewById(R.id.camera_button).performClick();
		ScreenShotActivity camera = Pages.next(game, ScreenShotActivity.class);

		// the host had not laid out the window when the game measured it for the GL view (startOpenGL): give the
		// screen's size the GL host draws at, as a device's laid-out window would have
		ScreenMetrics.setNativeDimensions(GameSession.WIDTH, GameSession.HEIGHT);
		camera.findViewById(R.id.camera_button).performClick();
		// the frames are drawn by the session, and the test then waits for the picture dialog to
		// show as an overlay
		session.drawFrames(2);
		assertTrue(GameSession.idleUntil(ViewUtil::showingOverlay, 10000));
		return camera;
	}
}
