/*
 * Builds Core through create, start, resume and first layout under native graphics, tells from two
 * panels' visibility which screen is up, and draws the window's root view into a bitmap saved as
 * PNG.
 */
package com.dortarix.yoga;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part: starts Core through its whole start, prints which screen shows and writes the
 * window to target/core.png. The plain test run leaves it out; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreLauncher {
	@Test
	public void start() throws Exception {
		Core core = Robolectric.buildActivity(Core.class).setup().get();
		boolean startScreen = core.findViewById(R.id.start_screen_rl).getVisibility() == View.VISIBLE;
		boolean settings = core.findViewById(R.id.setting_rl).getVisibility() == View.VISIBLE;
		// Settings is tested first, so it wins if both panels show; with neither shown, the pose
		// panels are named.
		System.out.println("Showing: " + (settings ? "settings panel" : startScreen ? "start screen" : "pose panels"));

		View decor = core.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/core.png");
		// FileOutputStream creates no folders, so target must already exist or this throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
