/*
 * Resolves the app's launcher activity through the package manager, then starts it and makes it
 * visible under Robolectric. It prints the title and every visible text in the view tree, then
 * saves a PNG of the decor view. There are no assertions, so the run fails only if resolving,
 * starting, drawing or writing throws. The NATIVE graphics mode lets the canvas draw real pixels
 * into the bitmap.
 */
package net.ixtano.hibalance.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the activity that the manifest names as launcher, prints
 * the texts of its first screen and writes target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// setPackage limits the match to this app's own launcher activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// info.activityInfo.name is a class name; asSubclass throws ClassCastException if that
		// class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// visible() attaches the window so the decor view is laid out and has a nonzero size;
		// createBitmap rejects a width or height of 0.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getName() + ": " + activity.getTitle());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and opening the stream fails if no target
		// directory exists there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to target/start.png");
	}

	/**
	 * Walks the tree depth first. A view that is INVISIBLE or GONE is skipped along with all of
	 * its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in parentheses instead, so one with hint "金额" prints
			// "(金额)" and one with no hint prints "(null)".
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			System.out.println(view.getClass().getSimpleName() + ": " + shown);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
