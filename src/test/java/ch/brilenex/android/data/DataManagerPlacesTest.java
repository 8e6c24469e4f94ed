/*
 * Robolectric tests for how DataManager loads the event, hotel and restaurant feeds and how it
 * picks its best location fix. Each feed test first loads the stub server's copies through
 * updateEvents, updateHotel or updateRestaurant. It then uses feed to put a hand-written copy in
 * the file cache, loads again and watches the outcome through the Answers counters. The location
 * test sends fixes through the shadowed LocationManager and asks taken which one DataManager kept.
 * The feed server started once per class must be up before any load.
 */
package ch.brilenex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.data.DataManager.DataSettings.URLXML;
import ch.brilenex.android.data.entities.Event;
import ch.brilenex.android.data.entities.HotelRestaurant;

import com.garrelia.library.data.transfer.AsyncFileCache;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataManagerPlacesTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	/** Counts the answers of one load. */
	static class Answers extends DataUpdateHandler {
		/**
		 * The counts only grow, so one Answers shared by several loads is awaited by its running
		 * total, as 2 and then 4 in the hotel test.
		 */
		int finished, errors;

		public void onStartUpdate() {
		}

		public void onFinishUpdate() {
			finished++;
		}

		public void onUpdateError() {
			errors++;
		}
	}

	/** Puts json in the file cache as the feed's copy, newer than the server's, so the next load reads it. */
	private static void feed(URLXML feed, String json) throws Exception {
		// The file is named after the feed constant in the app cache directory, so writing the
		// same feed again overwrites the earlier copy.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), feed.name());
		Files.writeString(file.toPath(), json);
		// Moving the modification time ahead of now is what makes the cache prefer this copy to
		// the server's.
		file.setLastModified(System.currentTimeMillis() + 86400000L);
		// The file is registered with an empty tag under the URL that DataManager's settings give
		// for the feed, so the next load of that feed finds it.
		AsyncFileCache.getInstance().importFileWithTag(DataManager.getInstance().getDataSettings().getURLForXML(feed), "", file);
	}

	@Test
	public void eventsDropUndecodableImagesTurnNullTextsToNullAndFailOnAMissingField() throws Exception {
		StartApp.startDashboard();
		DataManager dm = DataManager.getInstance();
		Answers answers = new Answers();
		dm.updateEvents(answers);
		// The load answers asynchronously, and waitFor polls until onFinishUpdate has run once.
		TestHost.waitFor("the events", () -> answers.finished == 1);
		List<Event> events = dm.getAllEvents();
		assertEquals(2, events.size());
		Event torches = dm.getSingleEvent("1002");
		assertNull(torches.getFax());
		assertNull(torches.getDateTo());
		assertEquals("31.12.2026", torches.getCombinedDate());
		assertNull(torches.getLinkURL());
		// Only two stub events remain after the load, and the one with id 1003 must not be among
		// them.
		assertNull(dm.getSingleEvent("1003"));

		// This item lacks the dates and most other fields, so the forced reload must end in
		// onUpdateError.
		feed(URLXML.URLEventXML, "{\"Items\":[{\"id\":\"1\",\"title\":\"No dates\"}]}");
		dm.updateEvents(answers, true);
		TestHost.waitFor("the error", () -> answers.errors == 1);
		// A failed load leaves the list from the earlier load in place.
		assertEquals(events, dm.getAllEvents());
	}

	@Test
	public void anEventKeepsItsHttpsLink() throws Exception {
		StartApp.startDashboard();
		// Takes the stub server's events file and swaps its http link for an https one before
		// caching it, so the test can check that the link comes through unchanged.
		feed(URLXML.URLEventXML, Files.readString(new File("stubs/server/data/events.json").toPath())
				.replace("http://localhost:8080/info.html", "https://localhost/info.html"));
		Answers answers = new Answers();
		DataManager.getInstance().updateEvents(answers, true);
		TestHost.waitFor("the events", () -> answers.finished == 1);
		assertEquals("https://localhost/info.html", DataManager.getInstance().getSingleEvent("1001").getLinkURL());
	}

	@Test
	public void hotelsAndRestaurantsReadTheirOwnFieldsZeroCoordinatesHaveNoPlaceAndAMissingFieldEmptiesTheList() throws Exception {
		StartApp.startDashboard();
		DataManager dm = DataManager.getInstance();
		Answers answers = new Answers();
		dm.updateHotel(answers, false);
		dm.updateRestaurant(answers, false);
		TestHost.waitFor("both lists", () -> answers.finished == 2);
		HotelRestaurant hotel = dm.getHotels().get(0);
		assertEquals("Hotel Alpenblick", hotel.getTitle());
		assertEquals("Dorfstrasse 1, 3999 Talboden", hotel.getAddress());
		assertEquals("Quiet hotel with a view of the glacier.", hotel.getTeaser());
		assertEquals("+41 33 000 20 01", hotel.getPhoneNumberViewable());
		assertEquals(46503000, hotel.getMapLocation().getLatitudeE6(), 5);
		HotelRestaurant restaurant = dm.getRestaurants().get(0);
		assertEquals("Restaurant Gletscher", restaurant.getTitle());
		assertEquals("Dorfstrasse 5, 3999 Talboden", restaurant.getAddress());
		assertEquals("Local dishes and fondue.", restaurant.getTeaser());

		// Coordinates of 0 and 0 must give a hotel with no map location and no compass.
		feed(URLXML.URLHotelXML, "{\"Items\":[{\"title\":\"No coordinates\",\"url\":\"\",\"phone\":\"1\",\"phone_d\":\"\","
				+ "\"star\":\"1\",\"descr\":\"\",\"addr\":\"\",\"lat\":0,\"long\":0,\"carpetimage_data\":\"\",\"image_url\":\"\"}]}");
		// A restaurant item with only a name fails its load; unlike events, the restaurant list
		// then ends up empty instead of keeping the old entries.
		feed(URLXML.URLRestaurantXML, "{\"Items\":[{\"name\":\"No address\"}]}");
		dm.updateHotel(answers, true);
		dm.updateRestaurant(answers, true);
		TestHost.waitFor("both lists again", () -> answers.finished == 4);
		hotel = dm.getHotels().get(0);
		assertNull(hotel.getMapLocation());
		assertEquals(false, hotel.showCompass());
		assertTrue(dm.getRestaurants().isEmpty());
	}

	/** A fix from the provider; each one lies 60 s of the clock and 111 m north of the one before. */
	private static Location fix(String provider, long time, float accuracy) {
		Location l = new Location(provider);
		// The static counter grows across calls and tests, so every fix gets a latitude that no
		// earlier fix had; taken relies on this to tell which fix won.
		sFixes++;
		l.setLatitude(46.5 + sFixes * 0.001);
		l.setLongitude(8);
		l.setTime(time);
		l.setAccuracy(accuracy);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + sFixes * 60_000_000_000L);
		return l;
	}

	private static int sFixes;

	/** Sends the fix to the listeners and tells whether DataManager took it as its best. */
	private static boolean taken(Location fix) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		TestHost.idle();
		// Equal latitude identifies the fix, because latitudes never repeat.
		return DataManager.getInstance().getCurrentLocation().getLatitude() == fix.getLatitude();
	}

	@Test
	public void aFixReplacesTheBestOneWhenItIsNewerOrMoreAccurate() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		long t = System.currentTimeMillis();
		String gps = LocationManager.GPS_PROVIDER, net = LocationManager.NETWORK_PROVIDER;
		Location last = fix(gps, t - 1000, 50);
		// Seeds a last known GPS fix that is 1 s old with 50 m accuracy, which connect must take
		// as the starting best.
		shadowOf(lm).setLastKnownLocation(gps, last);
		TestHost.connect();
		assertEquals(last.getLatitude(), DataManager.getInstance().getCurrentLocation().getLatitude(), 0);

		assertTrue("newer, as accurate", taken(fix(gps, t, 50)));
		// Times count from t and accuracy is in metres, measured against the best fix so far. The
		// net fix at t-61000 is 61 s older than the GPS fix at t, so it loses despite 5 m against
		// 50 m. At t+30000 a net fix that is 50 m worse loses, while the same fix from GPS wins.
		assertEquals("over a minute older, more accurate", false, taken(fix(net, t - 61000, 5)));
		assertEquals("newer, less accurate, other provider", false, taken(fix(net, t + 30000, 100)));
		assertTrue("newer, less accurate, same provider", taken(fix(gps, t + 30000, 100)));
		// The best fix is now GPS at t+30000 with 100 m, so 301 m is 201 m worse, past 200, and
		// loses. The net fix at t+20000 is 10 s older but has 99 m against 100 m, so it wins.
		assertEquals("newer, over 200 m less accurate", false, taken(fix(gps, t + 40000, 301)));
		assertTrue("older, more accurate", taken(fix(net, t + 20000, 99)));
		// This fix is 61 s after the best one at t+20000, so it wins despite its 2000 m accuracy.
		assertTrue("over a minute newer, far less accurate", taken(fix(net, t + 81000, 2000)));
	}
}
