/*
 * Drives the app's start-up under Robolectric and saves a picture of the result. startDashboard
 * builds the dashboard, takes the start-for-result request it issues, runs that splash screen
 * until it finishes and feeds the splash's result back, so the dashboard gets the same callback it
 * would on a device. The other tests use startDashboard as their entry point. buttonTexts walks
 * the view tree depth-first. The start test prints those texts, then measures, lays out and draws
 * the whole window into a bitmap written as a PNG.
 */
package ch.brilenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ch.brilenex.android.activity.Splashscreen;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as the host would, after the feed server: run with `mvn -q test -Dtest=StartApp`.
 * It shows the dashboard once the splash screen has loaded the data settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Launches the dashboard and the splash screen it asks for, and hands the splash's result back. */
	public static BrilenexActivity startDashboard() throws Exception {
		// This must come first: it resets the data singletons and sends the connectivity broadcast
		// before any activity reads them.
		TestHost.connect();
		ActivityController<BrilenexActivity> dashboard = Robolectric.buildActivity(BrilenexActivity.class).setup();
		ShadowActivity shadow = shadowOf(dashboard.get());
		// The dashboard's setup has already asked for the splash screen, so the splash is built
		// from the very intent the dashboard sent.
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		ActivityController<Splashscreen> splash = Robolectric.buildActivity(Splashscreen.class, request.intent).setup();
		// The splash loads in the background, so the main looper runs until the splash finishes
		// itself; before that, its result is not yet set.
		TestHost.waitFor("the splash screen", () -> splash.get().isFinishing());
		ShadowActivity splashShadow = shadowOf(splash.get());
		// The result is handed back under the request's intent, which is how the shadow matches it
		// to the pending request.
		shadow.receiveResult(request.intent, splashShadow.getResultCode(), splashShadow.getResultIntent());
		return dashboard.get();
	}

	/** The texts of the dashboard's buttons, in layout order. */
	public static List<String> buttonTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof Button) {
			texts.add(((Button) view).getText().toString());
		} else if (view instanceof ViewGroup && view.getId() != R.id.navigationbar) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				texts.addAll(buttonTexts(group.getChildAt(i)));
		}
		return texts;
	}

	@Test
	public void start() throws Exception {
		BrilenexActivity dashboard = startDashboard();
		View root = dashboard.getWindow().getDecorView();
		System.out.println("Dashboard: " + buttonTexts(root));

		// The decor view has not been laid out at a real size, so it is measured and placed at
		// exactly 480 by 800 pixels to match the bitmap before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so the target folder must
		// exist there. PNG is lossless, so the quality value of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
