/*
 * Tests of DataManager's winter map data and its tips. Winter what's-up JSON stored through
 * TestHost.store is parsed into items per MapLayer, with pins from a pin status or a list of pins;
 * categories with no layer are dropped. Layer checks follow and update the "URLWhatsUpWinterXML"
 * preferences. The tips update must report one finish for both seasons, and filter checks must
 * come from stored preferences. Each test counts onFinishUpdate calls in mFinished and waits on
 * that count.
 */
package ch.brilenex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.data.DataManager.MapLayer;
import ch.brilenex.android.data.entities.FilterCategory;
import ch.brilenex.android.data.entities.WhatsUp;
import ch.brilenex.android.data.interfaces.DetailViewItem.PinStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerMapsTest {
	/**
	 * JUnit builds a new instance for each test, so the count starts at zero every time.
	 */
	private int mFinished;

	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	private DataUpdateHandler counter() {
		return new DataUpdateHandler() {
			public void onStartUpdate() {}
			public void onFinishUpdate() { mFinished++; }
			public void onUpdateError() {}
		};
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	private static String xy(WhatsUp.Pin p) {
		return p.x + "/" + p.y;
	}

	@Test
	public void whatsUpItemsGetOnePinFromPinStatusOrTheirPinsList() throws Exception {
		StartApp.startDashboard();
		// Fields shared by the items; the empty strings stand for absent links and images.
		String item = "\"descr\":\"d\",\"url\":\"\",\"image_url\":\"\",\"kml_url\":\"\"";
		// Item A has pin status ON, item B blinking, item C a pins list with one three-number
		// entry, and item D no pin data at all.
		JSONObject stored = new JSONObject("{\"CatItems\":{\"12\":["
				+ "{\"id\":1,\"title\":\"A\"," + item + ",\"pin_status\":\"ON\",\"pin_x\":\"5\",\"pin_y\":\"6\",\"pin_type\":\"onoff\"},"
				+ "{\"id\":2,\"title\":\"B\"," + item + ",\"pin_status\":\"blinking\",\"pin_x\":\"7\",\"pin_y\":\"8\"},"
				+ "{\"id\":3,\"title\":\"C\"," + item + ",\"pins\":[\"{1, 2}\",\"{3, 4, 5}\",\"{30,40}\"]},"
				+ "{\"id\":4,\"title\":\"D\"," + item + "}]},"
				+ "\"ItemCats\":[{\"id\":\"12\",\"title\":\"Mountain railways\"}]}");
		// The stored JSON is what a finished load leaves; the update then only parses it.
		TestHost.store("URLWhatsUpWinterXML", stored);
		DataManager.getInstance().updateWhatsUpWinter(counter(), false);
		TestHost.waitFor("the parse", () -> mFinished == 1);

		List<WhatsUp> items = DataManager.getInstance().getWhatsUpWinter().get(MapLayer.CABLECAR_WINTER);
		// Status ON makes A a pin, and its empty url gives a null link.
		assertEquals(PinStatus.ON, items.get(0).getPinStatus());
		assertTrue(items.get(0).isPin());
		assertNull(items.get(0).getLinkURL());
		assertEquals("5/6", xy(items.get(0).getPins().get(0)));
		// A blinking status yields no status and no pin, but B still gets one pin from its x and
		// y.
		assertNull(items.get(1).getPinStatus());
		assertFalse(items.get(1).isPin());
		assertEquals("7/8", xy(items.get(1).getPins().get(0)));
		// The three-number entry is skipped, leaving the pins at 1/2 and 30/40.
		assertEquals(2, items.get(2).getPins().size());
		assertEquals("1/2", xy(items.get(2).getPins().get(0)));
		assertEquals("30/40", xy(items.get(2).getPins().get(1)));
		assertTrue(items.get(3).getPins().isEmpty());
	}

	@Test
	public void aCategoryWithNoMapLayerIsLeftOut() throws Exception {
		StartApp.startDashboard();
		// Category 99 has no map layer, so only the railways' layer remains.
		TestHost.store("URLWhatsUpWinterXML", new JSONObject("{\"CatItems\":{\"12\":[],\"99\":[]},\"ItemCats\":"
				+ "[{\"id\":\"12\",\"title\":\"Mountain railways\"},{\"id\":\"99\",\"title\":\"Sledging\"}]}"));
		DataManager.getInstance().updateWhatsUpWinter(counter(), false);
		TestHost.waitFor("the parse", () -> mFinished == 1);
		assertEquals(Arrays.asList(MapLayer.CABLECAR_WINTER), DataManager.getInstance().getWinterMapLayers());
		assertEquals(Collections.singleton(MapLayer.CABLECAR_WINTER), DataManager.getInstance().getWhatsUpWinter().keySet());
	}

	@Test
	public void mapLayersFollowTheStoredStatesAndToggleStoresThem() throws Exception {
		StartApp.startDashboard();
		// A stored false for key 15 must leave the cross-country layer unchecked after the load.
		prefs("URLWhatsUpWinterXML").edit().putBoolean("15", false).commit();
		DataManager.getInstance().updateWhatsUpWinter(counter(), false);
		TestHost.waitFor("the winter data", () -> mFinished == 1);

		List<MapLayer> layers = DataManager.getInstance().getWinterMapLayers();
		assertEquals(Arrays.asList(MapLayer.CABLECAR_WINTER, MapLayer.CROSSCOUNTRY_SKIING, MapLayer.WINTER_HIKING), layers);
		assertEquals("Cross-country skiing", MapLayer.CROSSCOUNTRY_SKIING.getTitle());
		assertFalse(MapLayer.CROSSCOUNTRY_SKIING.isChecked());
		assertTrue(MapLayer.WINTER_HIKING.isChecked());

		// Each toggle flips the layer's check and stores it: key 15 turns true and key 16 false,
		// while key 12 of the untouched cable car layer is found stored as true.
		DataManager.getInstance().toggleMapLayer(MapLayer.CROSSCOUNTRY_SKIING);
		DataManager.getInstance().toggleMapLayer(MapLayer.WINTER_HIKING);
		assertTrue(prefs("URLWhatsUpWinterXML").getBoolean("15", false));
		assertFalse(prefs("URLWhatsUpWinterXML").getBoolean("16", true));
		assertTrue(prefs("URLWhatsUpWinterXML").getBoolean("12", false));
	}

	@Test
	public void updatePOIsFinishesOnceBothSeasonsAreInAndFiltersKeepTheirStoredChecks() throws Exception {
		StartApp.startDashboard();
		prefs("URLPoisSummerXML").edit().putBoolean("2", false).commit();
		DataManager dm = DataManager.getInstance();
		dm.updatePOIs(counter(), false);
		// The wait ends at the first finish; idling then proves that a second finish never
		// follows.
		TestHost.waitFor("both tip feeds", () -> mFinished > 0);
		assertNotNull(dm.getSummerPOIs());
		assertNotNull(dm.getWinterPOIs());
		TestHost.idle();
		// Two feeds are loaded, yet the handler finishes only once.
		assertEquals(1, mFinished);

		List<FilterCategory> filters = dm.getSummerPOIFilters();
		assertEquals("Nature", filters.get(1).getTitle());
		assertTrue(filters.get(0).isChecked());
		// The stored false for key 2 unchecks the second filter, Nature, while the others stay
		// checked.
		assertFalse(filters.get(1).isChecked());
		assertTrue(filters.get(2).isChecked());
		// Key 3 is present after the load, so filter checks are written to the preferences.
		assertTrue(prefs("URLPoisSummerXML").contains("3"));
	}

	@Test
	public void tipsAskedForBeforeTheirDataFollowTheData() throws Exception {
		StartApp.startDashboard();
		DataManager dm = DataManager.getInstance();
		// Before any load both getters return empty lists, not null.
		assertTrue(dm.getAllSummerPOIs().isEmpty());
		assertTrue(dm.getSummerPOIFilters().isEmpty());
		dm.updateSummerPOIs(counter());
		TestHost.waitFor("the summer tips", () -> mFinished == 1);
		assertEquals(2, dm.getAllSummerPOIs().size());
		assertEquals(3, dm.getSummerPOIFilters().size());
	}
}
