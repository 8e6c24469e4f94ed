/*
 * Robolectric tests checking that screens opened from the dashboard show the no-internet alert
 * while the local feed server is stopped, and that a refresh after such a failed load fills their
 * list once the server runs again. assertAlert fires a dashboard click handler, builds the
 * activity named by the intent the dashboard started, and waits for a new latest alert dialog
 * whose message must be the no_internet_dialog string. assertRefreshLoads wraps that in a server
 * stop and restart, then checks the spinners and presses the left toolbar button. The server is
 * started once per class, and every stop is paired with a restart in a finally block so later
 * tests find it running.
 */
package ch.brilenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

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
		// The navigation bar is only the View handed to each click handler.
		View v = dashboard.findViewById(R.id.navigationbar);
		// The server goes down after the dashboard is up, so only the loads of the screens opened
		// below fail.
		TestHost.stopFeedServer();
		try {
			assertAlert(dashboard, dashboard::onNewsClick, v);
			assertAlert(dashboard, dashboard::onWeatherClick, v);
			assertAlert(dashboard, dashboard::onWebcamClick, v);
		} finally {
			// Restarting in finally keeps the server up for the other tests even when an assertion
			// fails.
			TestHost.startFeedServer();
		}
	}

	@Test
	public void aRefreshAfterAFailedLoadLoadsAgain() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		View v = dashboard.findViewById(R.id.navigationbar);
		// Each call gives the list that must fill after the refresh, then the progress bars that
		// must be hidden after the failed load; the carpet screens list none.
		assertRefreshLoads(dashboard, dashboard::onEventsClick, v, R.id.carpet_list);
		assertRefreshLoads(dashboard, dashboard::onWebcamClick, v, R.id.carpet_list);
		assertRefreshLoads(dashboard, dashboard::onTipsClick, v, R.id.carpet_list);
		assertRefreshLoads(dashboard, dashboard::onNewsClick, v, R.id.news_listview, R.id.news_progressbar);
		assertRefreshLoads(dashboard, dashboard::onWinterClick, v, R.id.map_listview, R.id.progressbar);
		assertRefreshLoads(dashboard, dashboard::onHotelClick, v, R.id.hotel_listview, R.id.hotel_progressbar, R.id.rest_progressbar);
	}

	/** Opens a screen while the feed server is down, checks that its spinners stop, then refreshes it. */
	private static void assertRefreshLoads(BrilenexActivity dashboard, Consumer<View> click, View v, int list, int... progress) throws Exception {
		Activity screen;
		TestHost.stopFeedServer();
		try {
			// The screen is built while the server is down, and the server is back before the
			// refresh below.
			screen = assertAlert(dashboard, click, v);
		} finally {
			TestHost.startFeedServer();
		}
		// Every named spinner must be GONE, showing the failed load ended its progress display
		// instead of leaving it running.
		for (int id : progress)
			assertEquals(View.GONE, screen.findViewById(id).getVisibility());
		// The left toolbar button triggers the reload, now against the running server.
		screen.findViewById(R.id.toolbar_button_left).performClick();
		AdapterView<?> items = (AdapterView<?>) screen.findViewById(list);
		// An adapter alone is not enough; it must hold at least one item to show the load worked.
		TestHost.waitFor("the refresh", () -> items.getAdapter() != null && items.getAdapter().getCount() > 0);
	}

	private static Activity assertAlert(BrilenexActivity dashboard, Consumer<View> click, View v) throws Exception {
		// The previous latest alert is kept so the wait below needs a new dialog; otherwise an
		// alert left from an earlier screen would pass at once.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click.accept(v);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		// The activity class is resolved by name from the started intent, so one helper serves
		// every screen; setup runs it through create, start and resume.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		TestHost.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// Both sides are plain strings, because the shadow returns the message as a CharSequence.
		assertEquals(dashboard.getString(R.string.no_internet_dialog), shadowOf(alert).getMessage().toString());
		return screen;
	}
}
