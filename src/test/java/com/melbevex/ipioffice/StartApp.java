/*
 * Launches the app under Robolectric and signs in first if system properties supply a phone. It
 * then lays out the screen it reached at 480x800, prints each visible text or hint, and renders
 * that screen into a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.melbevex.ipioffice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbevex.ipioffice.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program: the server stand-in, then the launcher under Robolectric; prints the texts the
 * screen shows and writes target/screen.png. With -Dphone=... -Dpassword=... it signs in first and
 * shows MainActivity. Run: mvn -q test -Dtest=StartApp [-Dphone=13800000001 -Dpassword=123456]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		String phone = System.getProperty("phone");
		// Without a phone property the login screen itself is rendered; the password defaults to
		// empty.
		if (phone != null) {
			screen = next(signIn((com.melbevex.ipioffice.activity.LoginActivity) screen, phone, System.getProperty("password", "")),
					MainActivity.class);
		}
		View root = screen.getWindow().getDecorView();
		// Measuring and laying out at a fixed size gives the views the same 480x800 bounds as the
		// bitmap they are drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("== " + screen.getClass().getSimpleName());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to its hint, so empty input fields still show their
			// placeholder; hidden views and their children are skipped above.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println(shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
