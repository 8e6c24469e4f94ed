/*
 * Orders HotelRestaurant items by straight-line distance from the current DataManager user
 * location, nearest first.
 */
package ch.brilenex.android.data.entities;

import android.location.Location;

import ch.brilenex.android.data.DataManager;

import java.util.Comparator;

public class DistanceComparator implements Comparator<HotelRestaurant> {
	
	@Override
	public int compare(HotelRestaurant lhs, HotelRestaurant rhs) {
		int result;
		if (DataManager.getInstance().hasLocation()) {
			Location userLocation = DataManager.getInstance().getCurrentLocation();
			float thisDistance = userLocation.distanceTo(lhs.getLocation());
			float anotherDistance = userLocation.distanceTo(rhs.getLocation());
			result = Float.compare(thisDistance, anotherDistance); // nearer first
		} else {
			// Without a known location every pair compares equal, so a stable sort leaves the list
			// in its existing order.
			result = 0; // no comparison
		}
		return result;
	}
}
