package com.valrabex.photohub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host as a device would: the application from the manifest, then
 * PhotoHubActivity, then the screen it opens. Each shown screen is saved as a PNG under
 * target/screens. Run by itself (see README); the test runs leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws IOException, ClassNotFoundException {
		Activity activity = Robolectric.buildActivity(PhotoHubActivity.class).setup().get();
		save(activity, "1-home");
		Intent next;
		for (int screen = 2; (next = shadowOf(activity).getNextStartedActivity()) != null; screen++) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			save(activity, screen + "-" + activity.getClass().getSimpleName());
		}
	}

	private static void save(Activity pActivity, String pName) throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		View root = pActivity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", pName + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved: " + file.getAbsolutePath());
	}
}
