package com.callavex.game.tribalhero.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.callavex.game.tribalhero.R;

import standin.SdkServer;

/**
 * The start (README): does the host's part of a launch. Brings up the stand-in server, launches the
 * manifest's launcher activity through Robolectric, lets it run past its loading screen and writes
 * what it shows to target/start.png. Its graphics mode comes from robolectric.properties beside it:
 * NATIVE where Robolectric has the native library (x86), else LEGACY, where the picture stays blank.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-hdpi")
public class Start {

	@Test
	public void start() throws Exception {
		SdkServer.start();
		try {
			// the device knows the length of each sound
			ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
			View loading = activity.findViewById(R.id.btn_loading);
			for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			View decor = activity.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			File out = new File("target/start.png");
			try (FileOutputStream os = new FileOutputStream(out)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("main menu shown: " + out.getAbsolutePath());
		} finally {
			SdkServer.stop();
		}
	}
}
