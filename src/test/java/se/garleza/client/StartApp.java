/*
 * Runs the start screen once as a user would see it on a fresh launch against a restarted stub
 * server. It prints every visible text and the activity opened over the screen, and saves a PNG of
 * the drawn window. It then opens the association picker and prints its choices.
 */
package se.garleza.client;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.garleza.client.activities.StartActivity;

/**
 * The README's start command: starts the server stand-in and the app at StartActivity, as on a
 * first launch, waits for the association list, prints the screen's texts and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSupport.restartServer();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		TestSupport.waitUntil(() -> !start.getSharedPreferences("GARLEZA", 0).getString("associations_cache", "").isEmpty());

		View screen = start.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		TestSupport.appendTexts(screen, texts);
		System.out.println("Start screen: " + texts);
		// peekNextStartedActivity leaves the intent in the started list; if nothing was started it
		// returns null and this line throws.
		System.out.println("Opened over it on this first launch: "
				+ org.robolectric.Shadows.shadowOf(start).peekNextStartedActivity().getComponent().getShortClassName());

		File png = new File("target/start-screen.png");
		// Native graphics mode and the fixed 360x640 dp qualifier give the decor view a real size
		// to draw into the bitmap; PNG is lossless, so the quality value 100 does not affect it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		TestSupport.click(start, R.id.spinner_association_pick);
		AlertDialog picker = TestSupport.waitForDialog();
		StringBuilder choices = new StringBuilder();
		for (int i = 0; i < picker.getListView().getCount(); i++) {
			choices.append(picker.getListView().getItemAtPosition(i)).append(" | ");
		}
		System.out.println("Association picker: " + choices);
		System.out.println("Screenshot: " + png.getAbsolutePath());
		// Stopped at the end so the server does not keep running past this run.
		TestSupport.stopServer();
	}
}
