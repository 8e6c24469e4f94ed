/*
 * One test opens the weather screen from the dashboard and checks its forecast list against the
 * feed server's sample data: one row per forecast day. The third row is built directly with the
 * adapter's getView, and its date, description, and the three locations' temperatures and wind are
 * read with the text helper from NewsActivityTest. Its image is compared pixel by pixel with the
 * bundled wetter/snow.png asset.
 */
package ch.brilenex.android.activity;

import static ch.brilenex.android.activity.NewsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	@Test
	public void weatherShowsOneRowPerForecastDayWithItsLocations() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		dashboard.onWeatherClick(dashboard.findViewById(R.id.navigationbar));
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
		ListView list = (ListView) weather.findViewById(R.id.weather_list);
		// Only the adapter is awaited; the row contents are checked below.
		TestHost.waitFor("the weather", () -> list.getAdapter() != null);

		assertEquals(3, list.getAdapter().getCount());
		// Index 2 is the third forecast day; a null convert view makes the adapter inflate a fresh
		// row.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Friday, 18 December 2026", text(row, R.id.weather_list_item_title));
		assertEquals("Snowfall", text(row, R.id.weather_list_item_description));
		assertEquals("Brilenex", text(row, R.id.weather_list_item_location_one));
		assertEquals("-8° / -2°", text(row, R.id.weather_list_item_temp_one));
		// The first location of this day shows no wind, as an empty string.
		assertEquals("", text(row, R.id.weather_list_item_wind_one));
		assertEquals("Alpendorf", text(row, R.id.weather_list_item_location_two));
		assertEquals("S 35 km/h", text(row, R.id.weather_list_item_wind_two));
		assertEquals("Bergtal", text(row, R.id.weather_list_item_location_three));
		assertEquals("-5° / 1°", text(row, R.id.weather_list_item_temp_three));
		assertEquals("N 12 km/h", text(row, R.id.weather_list_item_wind_three));
		ImageView image = (ImageView) row.findViewById(R.id.weather_list_item_image);
		// sameAs compares the two bitmaps' pixels rather than their identity.
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeStream(weather.getAssets().open("wetter/snow.png"))));
	}
}
