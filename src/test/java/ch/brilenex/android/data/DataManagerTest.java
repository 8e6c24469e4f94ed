/*
 * Robolectric tests for DataManager's parsing of news, weather and routes. Before each test the
 * data settings are loaded from the stub server, because cache registers each hand-written feed
 * under the URL those settings give for it. Each test then runs the update through Result, which
 * blocks until the handler reports finish or error, and reads the parsed entities back. parseKml
 * is called directly on a temporary file.
 */
package ch.brilenex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.brilenex.android.TestHost;
import ch.brilenex.android.data.DataManager.DataSettings.URLXML;
import ch.brilenex.android.data.entities.News;
import ch.brilenex.android.data.entities.Weather;

import com.garrelia.library.data.transfer.AsyncFileCache;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataManagerTest {
	/**
	 * Base64 image data that goes into a news item's bgimage_data field.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mOoMFqAFTEMLQkAMqhSgaKiPr0AAAAASUVORK5CYII=";

	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	@Before
	public void loadDataSettings() throws Exception {
		TestHost.connect();
		// Every test needs the feed URLs in place before cache can register anything under them.
		assertEquals(DataUpdateHandler.MESSAGE_FINISH, new Result().await(r -> DataManager.getInstance().updateDataSettings(r)));
	}

	@Test
	public void newsItemsKeepTheirTextAndDecodeTheirImageAndAMissingFieldFailsTheFeed() throws Exception {
		String head = "{'Items':[{'Type':'Type_URL','Target':'http://x/','Title':'Opening','Schedule':'12.12.','Message':'";
		// The head and the padding together are exactly 1020 ASCII characters, so the ö of the
		// appended text starts at byte 1023. Its two UTF-8 bytes therefore straddle the 1024-byte
		// mark, and the teaser must still come back whole.
		String message = "a".repeat(1020 - head.length()) + "Schöne Aussicht";
		// The second item has nulls and the third has empty strings, and both must end up with no
		// image.
		cache(URLXML.URLPushXML, head + message + "','bgimage_data':'" + PNG + "'},"
				+ "{'Type':'Type_Plain','Target':null,'Title':'Snow','Schedule':null,'Message':'m','bgimage_data':null},"
				+ "{'Type':'Type_Plain','Target':'','Title':'Sun','Schedule':'','Message':'','bgimage_data':''}]}");
		assertEquals(DataUpdateHandler.MESSAGE_FINISH, new Result().await(r -> DataManager.getInstance().updateNews(r, false)));

		List<News> news = DataManager.getInstance().getNews();
		assertEquals(3, news.size());
		assertEquals(message, news.get(0).getTeaser());
		assertEquals(80, news.get(0).getImage().getWidth());
		assertEquals("Snow", news.get(1).getTitle());
		assertNull(news.get(1).getImage());
		assertNull(news.get(2).getImage());

		// This item has no Message field, so the load reports an error and the three earlier items
		// stay.
		cache(URLXML.URLPushXML, "{'Items':[{'Type':'Type_Plain','Target':'','Title':'Snow','Schedule':'','bgimage_data':''}]}");
		assertEquals(DataUpdateHandler.MESSAGE_ERROR, new Result().await(r -> DataManager.getInstance().updateNews(r, true)));
		assertEquals(news, DataManager.getInstance().getNews());
	}

	@Test
	public void weatherDaysHoldOneRowPerLocationWithTheReplacementNamesFirst() throws Exception {
		// Each location's name length is its maximum temperature, which lets rows be matched to
		// inputs: 8 for Nordhang and Brilenex, 3 for Tal and 4 for Pass. Pass has no wind
		// direction.
		cache(URLXML.URLWeatherXHTML, "<wetterredaktion><meteodata>" + location("Nordhang", "nw") + location("Brilenex", "ne")
				+ location("Tal", "se") + location("Pass", null) + "</meteodata></wetterredaktion>");
		assertEquals(DataUpdateHandler.MESSAGE_FINISH, new Result().await(r -> DataManager.getInstance().updateWeather(r, false)));

		List<Weather> days = DataManager.getInstance().getWeather();
		assertEquals(2, days.size());
		// Day index 1 has minimum -1, wind 21 and symbol snow1 in every location.
		Weather day = days.get(1);
		assertEquals("Friday, 11 December 2026", day.getTitle());
		// Only location Brilenex has the day-1 English flash text Brilenex1.
		assertEquals("Brilenex1", day.getDescription());
		assertEquals("snow1", day.symbol);
		assertEquals(Arrays.asList("Brilenex", "-1° / 8°", "NW 21 km/h"), day.getRowData(0));
		assertEquals(Arrays.asList("Alpendorf", "-1° / 8°", ""), day.getRowData(1));
		// Maximum 3 and wind SE show that this row is Tal's, listed under the name Bergtal.
		assertEquals(Arrays.asList("Bergtal", "-1° / 3°", "SE 21 km/h"), day.getRowData(2));
		// Without a direction, the wind cell keeps its leading separator space.
		assertEquals(Arrays.asList("Pass", "-1° / 4°", " 21 km/h"), day.getRowData(3));
	}

	@Test
	public void kmlCoordinatesMayStandOnTheirOwnLinesAndAFileWithoutThemGivesNoRoute() throws Exception {
		File kml = File.createTempFile("route", ".kml");
		// Each coordinate is longitude, latitude and altitude, and each tuple sits on its own
		// tab-indented line.
		Files.writeString(kml.toPath(), "<kml><LineString><coordinates>\n\t8.0,46.5,0\n\t8.1,46.6,0\n</coordinates></LineString></kml>");
		List<GeoPoint> route = DataManager.getInstance().parseKml(kml);
		assertEquals(2, route.size());
		// 46.6 degrees gives 46600000 in millionths.
		assertEquals(46600000, route.get(1).getLatitudeE6());
		Files.writeString(kml.toPath(), "<kml><Point/></kml>");
		// A file with no coordinates yields null, not an empty list.
		assertNull(DataManager.getInstance().parseKml(kml));
	}

	/** A location's two forecast days; its name's length is the maximum temperature. */
	private static String location(String name, String windDirection) {
		String xml = "<location><info><name>" + name + "</name></info>";
		// j is the day index: it sets the day's start, minimum -j, wind 2j and symbol snowj.
		for (int j = 0; j < 2; j++) {
			// A null direction leaves out the wind direction value entirely.
			xml += "<values type='forecast_day" + j + "'><valid><start>2026-12-1" + j + "T00:00:00</start></valid>"
					+ "<value type='temperature_2m_min_12h'>-" + j + "</value><value type='temperature_2m_max_12h'>"
					+ name.length() + "</value><value type='windspeed_10m_mean_10min'>2" + j + "</value>"
					+ (windDirection == null ? "" : "<value type='winddirection_10m_mean_10min'>" + windDirection + "</value>")
					+ "<symbol>snow" + j + "</symbol><text language='de'><flashtext>Schnee</flashtext></text>"
					+ "<text language='en'><flashtext>" + name + j + "</flashtext></text></values>";
		}
		return xml + "</location>";
	}

	/** Puts the text into the app's file cache as a copy of the feed newer than the server's. */
	public static void cache(URLXML feed, String text) throws Exception {
		File file = File.createTempFile("feed", null);
		// Single quotes become double quotes, so tests can write JSON with single quotes; the
		// attributes of the XML feed are changed the same way. The text is written as UTF-8.
		Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		AsyncFileCache.getInstance().importFileWithTag(DataManager.getInstance().getDataSettings().getURLForXML(feed), "", file);
	}

	/** Records the update's outcome. */
	static class Result extends DataUpdateHandler {
		/**
		 * -1 means that no callback has arrived yet; code is never reset, so each Result serves
		 * one update.
		 */
		int code = -1;

		interface Update {
			void start(DataUpdateHandler handler);
		}

		int await(Update update) throws InterruptedException {
			// Starts the update with this object as its handler, then polls until a callback sets
			// code.
			update.start(this);
			TestHost.waitFor("the update", () -> code != -1);
			return code;
		}

		@Override
		public void onStartUpdate() {
		}

		@Override
		public void onFinishUpdate() {
			code = MESSAGE_FINISH;
		}

		@Override
		public void onUpdateError() {
			code = MESSAGE_ERROR;
		}
	}
}
