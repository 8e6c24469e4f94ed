/*
 * Exercises the map screen end to end against the feed server's data. openMap goes through the
 * real start-up and the dashboard's season buttons, then waits until the WebView receives its
 * generated page. page, list and group read back that HTML and the layer list. pinsOpenTheirItems
 * scans the HTML for pin divs and calls the JavaScript bridge as a click would. The tests compare
 * the page, the list groups and the started detail intents for winter, for summer, for a filtered
 * layer set and for a run with the server stopped.
 */
package ch.brilenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.activity.detail.MapFilterActivity;
import ch.brilenex.android.data.DataManager.MapLayer;
import ch.brilenex.android.data.entities.WhatsUp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrilenexMapActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		// Every startDashboard call needs the server for the splash to load its settings, so it is
		// started once for the class.
		TestHost.startFeedServer();
	}

	/** Opens the map from the dashboard button and waits until its page is loaded. */
	static BrilenexMapActivity openMap(boolean winter) throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		// A new unattached view is passed as the clicked view, because the season handlers are
		// called directly.
		View button = new View(dashboard);
		if (winter)
			dashboard.onWinterClick(button);
		else
			dashboard.onSummerClick(button);
		// Under Robolectric the dashboard only records the started intent, so the map is built
		// from it by hand.
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		BrilenexMapActivity map = Robolectric.buildActivity(BrilenexMapActivity.class, intent).setup().get();
		// The page is loaded only after data arrives in the background, so the looper runs until
		// the WebView has had loadDataWithBaseURL called.
		TestHost.waitFor("the map page", () -> page(map) != null);
		return map;
	}

	static String page(BrilenexMapActivity map) {
		WebView wv = (WebView) map.findViewById(R.id.map_webview);
		// Null until the map has called loadDataWithBaseURL; otherwise the HTML of the most recent
		// such call.
		return shadowOf(wv).getLastLoadDataWithBaseURL() == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	static ExpandableListAdapter list(BrilenexMapActivity map) {
		return ((ExpandableListView) map.findViewById(R.id.map_listview)).getExpandableListAdapter();
	}

	/**
	 * Compares enum identity against each group. -1 means the layer has no group, as when it is
	 * filtered out.
	 */
	static int group(ExpandableListAdapter adapter, MapLayer layer) {
		for (int g = 0; g < adapter.getGroupCount(); g++)
			if (adapter.getGroup(g) == layer)
				return g;
		return -1;
	}

	/**
	 * Calls main.showDetail(j, k) as each pin's link div does, checks that the opened item has a pin
	 * at the div's place and returns the number of pins.
	 */
	static int pinsOpenTheirItems(BrilenexMapActivity map) {
		WebView wv = (WebView) map.findViewById(R.id.map_webview);
		BrilenexMapActivity.JavascriptInterface main = (BrilenexMapActivity.JavascriptInterface) shadowOf(wv).getJavascriptInterface("main");
		// Groups 1 and 2 are the div's top and left, and groups 3 and 4 are the two arguments of
		// detail. The pattern must match the page's spacing and quotes exactly, or the pin is not
		// counted.
		Matcher m = Pattern.compile("top:(\\d+); left:(\\d+);\" onclick=\"detail\\('(\\d+)','(\\d+)'\\)\"").matcher(page(map));
		int pins = 0;
		for (; m.find(); pins++) {
			// The registered interface object is called directly, so the WebView's JavaScript
			// never runs.
			main.showDetail(m.group(3), m.group(4));
			Intent detail = shadowOf(map).getNextStartedActivity();
			String at = "";
			for (WhatsUp.Pin p : ((WhatsUp) detail.getSerializableExtra(DetailActivity.DETAIL_DATA)).getPins())
				at += p.x + "/" + p.y + " ";
			// Left is compared with a pin's x and top with its y. For example, a div at top:120;
			// left:200 needs "200/120 " among the opened item's pins. The trailing space keeps
			// "200/12" from matching "200/120".
			assertTrue(at.contains(m.group(2) + "/" + m.group(1) + " "));
		}
		// Only matches are counted, so a page without pins returns 0 and asserts nothing.
		return pins;
	}

	@Test
	public void winterMapShowsLayersPinsAndListAndOpensDetailsAndTheStaticImage() throws Exception {
		BrilenexMapActivity map = openMap(true);
		String page = page(map);
		assertTrue(page.contains("<title>Winter map</title>") && page.contains("title=\"Mountain railways\"")
				&& page.contains("title=\"Cross-country skiing\"") && page.contains("title=\"Winter hiking\""));
		// The first detail argument must equal the list group of the railways layer, which ties
		// the page's pin numbering to the list's grouping.
		assertTrue(page.contains("left:200;\" onclick=\"detail('" + group(list(map), MapLayer.CABLECAR_WINTER) + "','1')\" class=\"overlay_circle_off\""));
		assertEquals(6, pinsOpenTheirItems(map));

		ViewFlipper segments = (ViewFlipper) map.findViewById(R.id.news_flipper);
		assertEquals(1, segments.getDisplayedChild());
		ExpandableListView listView = (ExpandableListView) map.findViewById(R.id.map_listview);
		ExpandableListAdapter adapter = list(map);
		assertEquals(3, adapter.getGroupCount());
		int railways = group(adapter, MapLayer.CABLECAR_WINTER);
		// A null convertView makes the adapter inflate a fresh row.
		View row = adapter.getChildView(railways, 0, false, null, listView);
		assertEquals("Gondola Talboden-Alp", ((TextView) row.findViewById(R.id.expandable_item_title)).getText().toString());

		// performItemClick takes a flat list position, so the packed group/child position is
		// converted first.
		int flat = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(railways, 0));
		listView.performItemClick(row, flat, 0);
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Gondola Talboden-Alp", ((WhatsUp) detail.getSerializableExtra(DetailActivity.DETAIL_DATA)).getTitle());

		ViewFlipper explore = (ViewFlipper) map.findViewById(R.id.map_explore_flipper);
		TextView info = (TextView) map.findViewById(R.id.toolbar_information_text);
		// The left overlay segment switches the explore flipper to the static image. That image
		// page loads in the background, hence the wait.
		map.findViewById(R.id.map_overlay_seg_left).performClick();
		WebView image = (WebView) map.findViewById(R.id.map_static_image_web);
		TestHost.waitFor("the static image", () -> shadowOf(image).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(image).getLastLoadDataWithBaseURL().data.contains("<img src=\""));
		assertEquals(1, explore.getDisplayedChild());
		assertTrue(info.getText().toString().startsWith("Updated "));

		// The right segment goes back to the first child and hides the update text.
		map.findViewById(R.id.map_overlay_seg_right).performClick();
		assertEquals(0, explore.getDisplayedChild());
		assertEquals(View.GONE, info.getVisibility());
	}

	@Test
	public void aMapWithoutDataSurvivesTheReturnFromTheLayerFilter() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		// The server is stopped after the dashboard has loaded its settings, so only the map's own
		// load fails.
		TestHost.stopFeedServer();
		try {
			dashboard.onSummerClick(new View(dashboard));
			BrilenexMapActivity map = Robolectric.buildActivity(BrilenexMapActivity.class,
					shadowOf(dashboard).getNextStartedActivity()).setup().get();
			// With no data the map shows an alert. The test needs the map to reach that state
			// before it opens the filter.
			TestHost.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			map.findViewById(R.id.navigationbar_image_button_right).performClick();
			// A cancelled result with no intent is what a back press from the filter delivers. The
			// test passes if handling it throws nothing.
			shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		} finally {
			// Restarting in finally means a failure above does not leave later tests without a
			// server.
			TestHost.startFeedServer();
		}
	}

	@Test
	public void summerMapShowsItsLayersAndPinsWithoutTheOverlay() throws Exception {
		BrilenexMapActivity map = openMap(false);
		String page = page(map);
		assertTrue(page.contains("<title>Summer map</title>") && page.contains("title=\"Bike routes\"")
				&& page.contains("title=\"Hiking trails\"") && page.contains("title=\"Cable cars\""));
		assertEquals(7, pinsOpenTheirItems(map));
		assertEquals(View.GONE, map.findViewById(R.id.map_overlay).getVisibility());
		assertEquals(3, list(map).getGroupCount());
	}

	@Test
	public void layerFilterLeavesTheUncheckedLayerOutOfThePageAndTheList() throws Exception {
		BrilenexMapActivity map = openMap(false);
		map.findViewById(R.id.navigationbar_image_button_right).performClick();
		ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
		// The filter is built from the exact intent the map sent, so it reads the same extras.
		MapFilterActivity filter = Robolectric.buildActivity(MapFilterActivity.class, request.intent).setup().get();
		ListView rows = (ListView) filter.findViewById(R.id.poi_filter_list);
		// Robolectric does not lay out the list, so populateItems creates the child rows before
		// they are counted or clicked.
		shadowOf(rows).populateItems();
		assertEquals(3, rows.getChildCount());
		int bike = shadowOf(rows).findIndexOfItemContainingText("Bike routes");
		CheckBox box = (CheckBox) rows.getChildAt(bike).findViewById(R.id.poi_filter_item_checkbox);
		assertTrue(box.isChecked());
		// Clicking the row, not the box, toggles the layer. The rows are then populated again, and
		// the same CheckBox object must show the new state.
		rows.getChildAt(bike).performClick();
		shadowOf(rows).populateItems();
		assertFalse(box.isChecked());

		filter.findViewById(R.id.navigationbar_button_right).performClick();
		assertTrue(filter.isFinishing());
		// Only the result code is forwarded and the data is null, so the map must get the changed
		// layer choice without the result intent.
		shadowOf(map).receiveResult(request.intent, shadowOf(filter).getResultCode(), null);
		String page = page(map);
		assertFalse(page.contains("title=\"Bike routes\""));
		assertTrue(page.contains("title=\"Hiking trails\""));
		// Seven summer pins minus the bike layer's leave four, which means the bike routes had
		// three pins.
		assertEquals(4, pinsOpenTheirItems(map));
		assertEquals(2, list(map).getGroupCount());
		assertEquals(-1, group(list(map), MapLayer.BIKE_ROUTES));
	}
}
