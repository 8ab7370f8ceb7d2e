/*
 * Starts the launcher activity named by the package manager, with NFC on, and drives it to visible
 * so its views are laid out. An optional tag intent follows, and the main looper is idled after
 * the start and after the tap so posted work is done before the screen is read. print then walks
 * the decor view depth first, the toolbar menu titles are listed and the decor view is drawn into
 * a bitmap.
 */
package com.telrovia.demo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrovia.stub.RealTagTechnology;
import com.telrovia.stub.StubTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: launches the manifest's launcher activity under
 * Robolectric, taps a stand-in tag when asked (-Dtap=type4|ntag213, with -Dtext=... or -Duri=...),
 * prints the text on the screen and the options menu, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp", shadows = { RealTagTechnology.Basic.class, RealTagTechnology.Iso.class })
public class AppStart {

	@Test
	public void start() throws Exception {
		// The phone has NFC, so taps reach the running app.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the manifest's launch intent, so the run follows whatever activity
		// is the launcher.
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ActivityController<? extends android.app.Activity> controller = Robolectric
				.buildActivity((Class<android.app.Activity>) launcher, launch).setup().visible();
		ShadowLooper.idleMainLooper();

		String tap = System.getProperty("tap", "");
		if (!tap.isEmpty()) {
			// Any value other than ntag213 gives the Type 4 tag, e.g. -Dtap=foo.
			StubTag tag = tap.equals("ntag213") ? StubTag.ntag213() : StubTag.type4();
			// text wins when both text and uri are given; with neither the tag is tapped as built.
			if (System.getProperty("text") != null)
				tag.withText(System.getProperty("text"));
			else if (System.getProperty("uri") != null)
				tag.withUri(System.getProperty("uri"));
			controller.newIntent(tag.intent());
			ShadowLooper.idleMainLooper();
		}

		View root = controller.get().getWindow().getDecorView();
		System.out.println("== Screen of " + launcher.getName());
		print(root);
		android.support.v7.widget.Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
		// The launcher's layout may have no view with this id, and then no menu is printed.
		if (toolbar != null) {
			Menu menu = toolbar.getMenu();
			System.out.println("== Options menu");
			for (int i = 0; i < menu.size(); i++)
				System.out.println("  " + menu.getItem(i).getTitle());
		}

		// A root with zero width or height would make createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Saved " + png.getAbsolutePath());
	}

	/** Prints the text of each view that is shown and lies on the screen. */
	private static void print(View view) {
		// A hidden or off-screen view is skipped together with all its children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
