package com.belratix.dolphin.activity;

import static org.junit.Assert.assertTrue;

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
		GameActivity game = session.launch();
		game.findViewById(R.id.camera_button).performClick();
		ScreenShotActivity camera = Pages.next(game, ScreenShotActivity.class);

		// the host had not laid out the window when the game measured it for the GL view (startOpenGL): give the
		// screen's size the GL host draws at, as a device's laid-out window would have
		ScreenMetrics.setNativeDimensions(GameSession.WIDTH, GameSession.HEIGHT);
		camera.findViewById(R.id.camera_button).performClick();
		session.drawFrames(2);
		assertTrue(GameSession.idleUntil(ViewUtil::showingOverlay, 5000));
		camera.getWindow().getDecorView().findViewById(R.id.save_to_photos_button).performClick();

		assertTrue(GameSession.idleUntil(() -> GameSession.visibleTexts(camera).contains("Your picture was saved."), 5000));
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertTrue(pictures.getAbsolutePath(), pictures.list() != null && pictures.list().length > 0);
	}
}
