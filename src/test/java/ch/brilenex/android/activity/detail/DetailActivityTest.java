/*
 * Tests of the detail screen. One loads the winter what's-up items, opens a cross-country trail
 * whose KML route must be drawn on the map as an overlay and centred in it; the other opens an
 * event without a link and checks that sharing posts the default link, read back from the log. The
 * Quiet handler lets a test start loads through DataManager and then poll its getters.
 */
package ch.brilenex.android.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import ch.brilenex.android.R;
import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.data.BrilenexItemizedOverlay;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.entities.WhatsUp;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	/** A handler for loads whose outcome the test reads from DataManager. */
	static class Quiet extends DataUpdateHandler {
		public void onStartUpdate() {
		}

		public void onFinishUpdate() {
		}

		public void onUpdateError() {
		}
	}

	@Test
	public void kmlRouteIsDrawnAndCentredOnTheMap() throws Exception {
		StartApp.startDashboard();
		DataManager dm = DataManager.getInstance();
		dm.updateWhatsUpWinter(new Quiet(), false);
		TestHost.waitFor("the winter items", () -> dm.getWhatsUpWinter() != null);
		WhatsUp trail = dm.getWhatsUpWinter().get(DataManager.MapLayer.CROSSCOUNTRY_SKIING).get(0);
		assertEquals("http://localhost:8080/route.kml", trail.getKmlUrl());

		Intent intent = new Intent().putExtra(DetailActivity.DETAIL_DATA, trail);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		MapView map = (MapView) detail.findViewById(R.id.detail_mapview);
		// Both the overlay and a laid-out width are awaited, since the pixel checks below need a
		// measured map.
		TestHost.waitFor("the route", () -> !map.getOverlays().isEmpty() && map.getWidth() > 0);

		assertTrue(map.getOverlays().get(0) instanceof BrilenexItemizedOverlay);
		assertEquals(View.VISIBLE, map.getVisibility());
		// The sample route has four KML points.
		assertEquals(4, dm.getKml().size());
		// GeoPoint takes microdegrees, so this is 46.5055 / 8.01; it must land on the map's middle
		// pixel.
		Point centre = map.getProjection().toPixels(new GeoPoint(46505500, 8010000), new Point());
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), centre);
		Point start = map.getProjection().toPixels(new GeoPoint(46500000, 8000000), new Point());
		// The start at 46.5 / 8.0 lies south-west of the centre, so it is left of it and below it
		// on screen, yet still inside the map.
		assertTrue(start.toString(), start.x >= 0 && start.x < centre.x && start.y > centre.y && start.y < map.getHeight());
	}

	@Test
	public void eventWithoutLinkSharesTheDefaultLink() throws Exception {
		StartApp.startDashboard();
		DataManager dm = DataManager.getInstance();
		dm.updateEvents(new Quiet());
		TestHost.waitFor("the events", () -> dm.getAllEvents() != null);
		Intent intent = new Intent().putExtra(DetailActivity.DETAIL_DATA, dm.getSingleEvent("1002"));
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// With no link of its own, the event hides its URL button.
		assertEquals(View.GONE, detail.findViewById(R.id.map_detail_urlbutton).getVisibility());
		// The access token is stored in the activity's private preferences before the share button
		// is clicked.
		detail.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "token").commit();
		detail.findViewById(R.id.map_detail_facebook).performClick();
		String log = ShadowLog.getLogsForTag("Facebook").get(0).msg;
		// The first Facebook log entry must be a feed dialog whose link is the default one.
		assertTrue(log, log.startsWith("dialog feed ") && log.contains("link=http://www.destination.example/"));
	}
}
