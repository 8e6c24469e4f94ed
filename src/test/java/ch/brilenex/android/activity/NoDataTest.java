package ch.brilenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;

import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoDataTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	@Test
	public void newsWeatherAndWebcamsTellWhenTheFeedServerIsDown() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		View v = dashboard.findViewById(R.id.navigationbar);
		TestHost.stopFeedServer();
		try {
			assertAlert(dashboard, dashboard::onNewsClick, v);
			assertAlert(dashboard, dashboard::onWeatherClick, v);
			assertAlert(dashboard, dashboard::onWebcamClick, v);
		} finally {
			TestHost.startFeedServer();
		}
	}

	private static void assertAlert(BrilenexActivity dashboard, Consumer<View> click, View v) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click.accept(v);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup();
		TestHost.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(dashboard.getString(R.string.no_internet_dialog), shadowOf(alert).getMessage().toString());
	}
}
