/*
 * Checks how DistanceComparator orders HotelRestaurant lists. Before any location fix, DataManager
 * reports none and sorting keeps the input order. Once a fix arrives through the shadowed
 * LocationManager, places come nearest first whatever the input order. sorted copies the places
 * into a mutable list, sorts it and returns the titles.
 */
package ch.brilenex.android.data.entities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ch.brilenex.android.TestHost;
import ch.brilenex.android.data.DataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistanceComparatorTest {

	private static List<String> sorted(HotelRestaurant... places) {
		List<HotelRestaurant> list = new ArrayList<HotelRestaurant>(Arrays.asList(places));
		list.sort(new DistanceComparator());
		List<String> titles = new ArrayList<String>();
		for (HotelRestaurant p : list)
			titles.add(p.getTitle());
		return titles;
	}

	@Test
	public void nearestComesFirstAndWithoutAFixTheOrderStays() throws Exception {
		TestHost.connect();
		HotelRestaurant far = new HotelRestaurant("far", "", "", "", "", "", 46.6f, 8.1f);
		HotelRestaurant near = new HotelRestaurant("near", "", "", "", "", "", 46.501f, 8.001f);
		// Precondition: there is no fix yet, so the comparator has no point to measure from.
		assertEquals(false, DataManager.getInstance().hasLocation());
		assertEquals(Arrays.asList("far", "near"), sorted(far, near));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.5);
		here.setLongitude(8);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(here);
		// Idling lets the location listener run before sorting.
		TestHost.idle();
		assertEquals(Arrays.asList("near", "far"), sorted(far, near));
		// Both input orders give the same result, so the order comes from distance alone.
		assertEquals(Arrays.asList("near", "far"), sorted(near, far));
	}
}
