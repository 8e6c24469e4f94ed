/*
 * Covers the events screen and the detail screen it opens, plus the no-network alert of the events
 * and hotels screens. After start-up, the dashboard's events button yields an intent that is built
 * into EventActivity. The test waits for its list adapter, opens the first item and checks the
 * detail's texts, phone link, web button and share button. Sharing is observed only through log
 * lines under the "Facebook" tag, which facebookLog joins in order.
 */
package ch.brilenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.activity.detail.DetailActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	/** The Facebook stand-in's log lines, in order. */
	private static String facebookLog() {
		StringBuilder sb = new StringBuilder();
		// ShadowLog keeps every entry logged in this test, so the first click's lines are still
		// there when the second is checked.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook"))
			sb.append(item.msg).append('\n');
		return sb.toString();
	}

	@Test
	public void eventsShowTheDecodableOnesAndTheDetailSharesThem() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		// The navigation bar is passed only to supply some view as the handler's argument.
		dashboard.onEventsClick(dashboard.findViewById(R.id.navigationbar));
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		EventActivity events = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		ListView list = (ListView) events.findViewById(R.id.carpet_list);
		// The list adapter is set only after the background load, so it serves as the signal that
		// the events are in.
		TestHost.waitFor("the events", () -> list.getAdapter() != null);

		// The list and the grid must both hold the same two entries.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, ((GridView) events.findViewById(R.id.carpet_grid)).getAdapter().getCount());
		// Position 0 opens the first event. The started intent is then built into a real
		// DetailActivity.
		list.performItemClick(null, 0, 0);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
				shadowOf(events).getNextStartedActivity()).setup().get();

		assertEquals("Christmas Market", text(detail, R.id.map_detail_title));
		assertEquals("16.12.2026 - 20.12.2026", text(detail, R.id.map_detail_subtitle));
		assertEquals("Stalls and mulled wine on the village square.", text(detail, R.id.map_detail_text));
		TextView phone = (TextView) detail.findViewById(R.id.detail_phone);
		// The phone text must be linkified. The first URL span carries the tel: form without
		// spaces.
		URLSpan[] links = ((Spanned) phone.getText()).getSpans(0, phone.length(), URLSpan.class);
		assertEquals("tel:+41330001001", links[0].getURL());
		detail.findViewById(R.id.map_detail_urlbutton).performClick();
		// The info button starts a view intent for the item's URL on the local feed server.
		assertEquals("http://localhost:8080/info.html", shadowOf(detail).getNextStartedActivity().getDataString());

		View facebook = detail.findViewById(R.id.map_detail_facebook);
		assertEquals(View.VISIBLE, facebook.getVisibility());
		// With no token stored, the first click is expected to log an authorize line.
		facebook.performClick();
		assertTrue(facebookLog(), facebookLog().startsWith("authorize "));
		// A token valid for one more minute is written to the detail's own preferences. With that
		// token, the second click is expected to go to the feed dialog instead of authorizing.
		detail.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "token")
				.putLong("access_expires", System.currentTimeMillis() + 60000).commit();
		facebook.performClick();
		// The leading newline requires the dialog entry to start a new log line after the earlier
		// one.
		assertTrue(facebookLog(), facebookLog().contains("\ndialog feed "));
		assertTrue(facebookLog(), facebookLog().contains("name=Christmas Market"));
	}

	@Test
	public void eventsAndHotelsTellTheFeedServerIsDown() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		// Stopped after start-up, so the settings load but both screens' feeds fail.
		TestHost.stopFeedServer();
		try {
			dashboard.onEventsClick(dashboard.findViewById(R.id.navigationbar));
			dashboard.onHotelClick(dashboard.findViewById(R.id.navigationbar));
			for (Class<? extends Activity> screen : List.of(EventActivity.class, HotelActivity.class)) {
				// The latest dialog is remembered first; otherwise the previous screen's alert
				// would satisfy the wait at once.
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				Activity activity = Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity()).setup().get();
				TestHost.waitFor("the alert of " + screen.getSimpleName(), () -> ShadowAlertDialog.getLatestAlertDialog() != before);
				// The message is compared with the resource text, so the check holds in any
				// locale.
				assertEquals(activity.getString(R.string.no_internet_dialog),
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		} finally {
			TestHost.startFeedServer();
		}
	}

	private static String text(DetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}
