/*
 * Launches whichever activity the manifest's launcher intent names, on a 360 by 640 dp xhdpi
 * screen. It draws the window's decor view into a bitmap saved as target/start.png, then prints
 * the activity class and size, the title, the current document with its encoding and open count,
 * the editor text, and whether the LicDialog fragment's dialog is showing. It asserts only that a
 * launcher intent exists, so it serves as a run report more than a check.
 */
package com.seldaria.anwriter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app from the manifest's launcher intent, draws its screen to
 * target/start.png and prints what the screen shows. Run with: mvn -B test -Dtest=StartMain
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMain {

	@Test
	public void start() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity in the manifest", launch);
		// The launcher class is loaded by name and must be an Activity; the cast below further
		// requires it to be an EditorActivity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		EditorActivity a = (EditorActivity) Robolectric.buildActivity(cls, launch).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		View v = a.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; the configured screen is 720 by 1280 px
		// at two pixels per dp.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The target directory is created so the write works even if no build has made it yet.
		new File("target").mkdirs();
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Document doc = EditorActivity.getState().getCurrentDocument();
		System.out.println("STARTED    " + cls.getName() + " (" + v.getWidth() + "x" + v.getHeight() + " px, picture: target/start.png)");
		System.out.println("TITLE      " + a.getTitle());
		System.out.println("DOCUMENT   " + doc.getPath() + " (" + doc.getEncoding() + ", "
			+ EditorActivity.getState().getDocuments().size() + " open)");
		System.out.println("EDITOR     \"" + a.editor.getText() + "\"");
		// The licence dialog, if any, is found by its fragment tag; a missing fragment or dialog
		// prints "no dialog".
		DialogFragment lic = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("LicDialog");
		System.out.println("LICENCE    " + (lic != null && lic.getDialog() != null && lic.getDialog().isShowing()
			? "refused: the unlicensed dialog is shown (Continue / Exit)" : "no dialog"));
	}
}
