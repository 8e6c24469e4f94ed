/*
 * Checks the hotels and restaurants screen. It covers the two lists from the feed server and their
 * order with and without a known position. It also covers the filter that switches to distance
 * order, a row's distance text and compass, the detail's address, phone and map, and row reuse
 * across the two adapters. Each test goes through the real start-up and the dashboard's hotel
 * button, runs the main looper until both adapters are set, and reads rows by calling getView
 * directly.
 */
package ch.brilenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.activity.detail.HotelFilterActivity;
import ch.brilenex.android.data.BrilenexLocationOverlay;

import com.google.android.maps.MapView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotelActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	private static String titles(ListView list) {
		// Builds each row with a null convertView and puts ";" after each title, so two hotels
		// give "A;B;" and order is part of the comparison.
		ListAdapter a = list.getAdapter();
		String s = "";
		for (int i = 0; i < a.getCount(); i++)
			s += ((TextView) a.getView(i, null, list).findViewById(R.id.carpet_list_item_title)).getText() + ";";
		return s;
	}

	@Test
	public void hotelsAndRestaurantsSortByDistanceAndOpenTheirDetail() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		// A GPS fix is simulated before the hotel screen opens, so it is already the last known
		// position when the screen starts.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.502);
		here.setLongitude(8.003);
		shadowOf(lm).simulateLocation(here);
		dashboard.onHotelClick(dashboard.findViewById(R.id.navigationbar));
		HotelActivity hotels = Robolectric.buildActivity(HotelActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		ListView hotelList = (ListView) hotels.findViewById(R.id.hotel_listview);
		ListView restList = (ListView) hotels.findViewById(R.id.rest_listview);
		TestHost.waitFor("both lists", () -> hotelList.getAdapter() != null && restList.getAdapter() != null);
		// Before the filter is used, the lists are not in distance order; the reversed order later
		// shows that the switch took effect.
		assertEquals("Berghaus Bergtal;Hotel Alpenblick;", titles(hotelList));
		assertEquals("Alpstube;Restaurant Gletscher;", titles(restList));

		hotels.findViewById(R.id.navigationbar_image_button_right).performClick();
		ShadowActivity.IntentForResult request = shadowOf(hotels).getNextStartedActivityForResult();
		ActivityController<HotelFilterActivity> filter = Robolectric.buildActivity(HotelFilterActivity.class,
				request.intent).setup();
		// After the distance button, the filter is taken through pause, stop and destroy, so
		// whatever it stores on leaving is in place before the result arrives.
		filter.get().findViewById(R.id.hotel_filter_button_distance).performClick();
		filter.pause().stop().destroy();
		// The hotels screen gets a cancelled result with no data, so the new order must come from
		// what the filter left behind, not from the result.
		shadowOf(hotels).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		// Sorting can finish in the background, so the looper runs until both lists are reversed.
		TestHost.waitFor("both lists sorted by distance", () -> titles(hotelList).equals("Hotel Alpenblick;Berghaus Bergtal;")
				&& titles(restList).equals("Restaurant Gletscher;Alpstube;"));

		View row = hotelList.getAdapter().getView(0, null, hotelList);
		// After the sort, the first row is the nearest hotel, and its distance from the simulated
		// fix is shown in metres.
		assertEquals("Distance: 135 m", ((TextView) row.findViewById(R.id.carpet_list_item_subtitle)).getText());
		View compass = row.findViewById(R.id.carpet_list_item_info_compass);
		assertEquals(View.VISIBLE, compass.getVisibility());
		// The compass has not been laid out, so it gets a 40 by 40 box and is drawn into a bitmap
		// of the same size. A centre pixel other than 0, which is fully transparent, shows that
		// something was painted there.
		compass.layout(0, 0, 40, 40);
		Bitmap arrow = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		compass.draw(new Canvas(arrow));
		assertNotEquals(0, arrow.getPixel(20, 20));

		hotelList.performItemClick(null, 0, 0);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
				shadowOf(hotels).getNextStartedActivity()).setup().get();
		TextView address = (TextView) detail.findViewById(R.id.detail_address);
		// Tapping the address starts a geo: intent that searches for the address text.
		address.performClick();
		assertEquals("geo:0,0?q=Dorfstrasse 1, 3999 Talboden", shadowOf(detail).getNextStartedActivity().getDataString());
		assertEquals("Phone: +41 33 000 20 01", ((TextView) detail.findViewById(R.id.detail_phone)).getText().toString());
		MapView map = (MapView) detail.findViewById(R.id.detail_mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		// The detail map's first overlay must be the app's location overlay.
		assertTrue(map.getOverlays().get(0) instanceof BrilenexLocationOverlay);
	}

	@Test
	public void aReusedRowShowsTheItemsOwnImage() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		dashboard.onHotelClick(dashboard.findViewById(R.id.navigationbar));
		HotelActivity hotels = Robolectric.buildActivity(HotelActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		ListView hotelList = (ListView) hotels.findViewById(R.id.hotel_listview);
		ListView restList = (ListView) hotels.findViewById(R.id.rest_listview);
		// No location is simulated here, so only the lists' contents matter, not their order.
		TestHost.waitFor("both lists", () -> hotelList.getAdapter() != null && restList.getAdapter() != null);

		// One row goes from Alpstube's placeholder to Restaurant Gletscher's download to a hotel's bitmap.
		View row = restList.getAdapter().getView(1, restList.getAdapter().getView(0, null, restList), restList);
		// The restaurant row is passed into the hotel adapter, which checks that binding resets
		// the visibility and scale type left by the earlier item, whichever adapter made the row.
		row = hotelList.getAdapter().getView(0, row, hotelList);
		ImageView image = (ImageView) row.findViewById(R.id.carpet_list_item_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
		// Once the item has its own bitmap, the async image view must be hidden so only one of the
		// two image views shows.
		assertEquals(View.GONE, row.findViewById(R.id.carpet_list_item_asyncimage).getVisibility());
	}
}
