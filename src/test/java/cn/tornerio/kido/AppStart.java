/*
 * Walks at most five screens from the launch activity. Each round idles the main looper for three
 * seconds so delayed starts fire, then show prints the screen's texts and draws its decor view to
 * a PNG. The next started intent is then built into the following activity. It asserts nothing,
 * and stops early when a screen starts nothing.
 */
package cn.tornerio.kido;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.tornerio.kido.activity.StartoverActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host as Android would: launches StartoverActivity, runs the main looper
 * through the splash and follows each screen it opens, printing the screen's class and visible
 * texts and saving a PNG of it under target/screens. Run it with
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		File dir = new File("target/screens");
		// mkdirs returns false when the folder already exists. That case is fine, so the result is
		// ignored.
		dir.mkdirs();
		Activity activity = Robolectric.buildActivity(StartoverActivity.class).setup().get();
		for (int step = 1; activity != null && step <= 5; step++) {
			// Three seconds of looper time lets a splash's delayed handler post its start before
			// the queue is read.
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			// Files are named by round and class, for example 1_StartoverActivity.png.
			show(activity, new File(dir, step + "_" + activity.getClass().getSimpleName() + ".png"));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				break;
			}
			// The class comes from the intent's component. An intent without one throws
			// NullPointerException here, and a non-Activity class throws ClassCastException.
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
		}
	}

	private static void show(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("[" + activity.getClass().getName() + "]" + texts);
		// Bitmap.createBitmap rejects zero sizes, so an unmeasured view gets its texts printed but
		// no picture.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  " + png);
		}
	}

	private static void collect(View view, StringBuilder texts) {
		// A view that is not VISIBLE is skipped with its whole subtree, so hidden texts are not
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, and each kept text is preceded by " | ".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
