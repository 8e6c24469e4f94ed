/*
 * Holds a point of interest with contact data, coordinates, a comma-separated category list and a
 * Base64 thumbnail, serving the detail view, the compass list and the map. Unlike HotelRestaurant,
 * the distance subtitle is recomputed from the current DataManager location on each call, so it
 * follows the user. A coordinate of exactly zero marks the position invalid, which hides the
 * compass and the distance text. hasCategories lets callers filter items against a chosen list of
 * categories.
 */
package ch.brilenex.android.data.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Base64;

import ch.brilenex.android.R;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.interfaces.CarpetListCompassItem;

import com.google.android.maps.GeoPoint;
import com.garrelia.library.GarreliaApp;

import java.util.List;

public class PointOfInterest extends DetailItem implements CarpetListCompassItem {
	private static final long serialVersionUID = 1L;
	private String phone;
	private String email;
	private String url;
	private String title;
	private String descr;
	private Float lon;
	private Float lat;
	private String cat;
	private String image_url;
	private String carpetimage_data;
	private boolean mValidPosition;
	
	/**
	 * The constructor takes lon before lat, the opposite of HotelRestaurant.
	 */
	public PointOfInterest(String phone, String email, String url, String title,
			String descr, Float lon, Float lat, String cat, String image_url,
			String carpetimage_data) {
		this.phone = phone;
		this.email = email;
		this.url = url;
		this.title = title;
		this.descr = descr;
		this.lon = lon;
		this.lat = lat;	
		this.cat = cat;
		this.image_url = image_url;
		this.carpetimage_data = carpetimage_data;
		// A null coordinate throws when it is unboxed here, and a zero in either coordinate
		// disables the compass and the distance.
		if (lat == 0 || lon == 0) {
			mValidPosition = false;
		} else {
			mValidPosition = true;
		}
	}

	@Override
	public Bitmap getImage() {
		// There is no null or empty check, so carpetimage_data must hold Base64 text; bytes that
		// are not an image give a null bitmap.
		byte[] data = Base64.decode(carpetimage_data, Base64.DEFAULT);
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (b!=null) {
	    	b = Bitmap.createScaledBitmap(
	    			b,	    			
	    			GarreliaApp.getPXfromDP(80), 	    			
	    			GarreliaApp.getPXfromDP(80),
	    			true
	    		); 
		}
		return b;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubTitle() {
		String s;
		// No text is shown when no location is known or when the position is invalid; the later
		// null test covers a location that is still missing.
		if (!DataManager.getInstance().hasLocation() || !mValidPosition) {
			s = null;
		} else {
			Location userLocation = DataManager.getInstance().getCurrentLocation();
			if (userLocation == null) {
				s = null;
			} else {
				float distance = userLocation.distanceTo(getLocation());
				// For example, 1500 m gives "<label> 1.5 km", while 999.6 m gives "<label> 1000
				// m". The unit switch tests the raw value, and only the format rounds it.
				if (distance > 1000) {
					distance = distance/1000;
					s = String.format("%s %1.1f km"
							,GarreliaApp.getContext().getString(R.string.poi_distance)
							,distance
					);
				} else {
					s = String.format("%s %1.0f m"
							,GarreliaApp.getContext().getString(R.string.poi_distance)
							,distance
					);					
				}
				
			}
		}
		return s;
	}

	@Override
	public boolean showCompass() {
		return mValidPosition;
	}

	@Override
	public float getDegreesEastOfNorth() {
		Location userLocation = DataManager.getInstance().getCurrentLocation();
		return (userLocation != null ? userLocation.bearingTo(getLocation()) : Float.NaN);
	}

	
	@Override
	public String getTeaser() {
		return descr;
	}

	@Override
	public String getImageURL() {
		return image_url;
	}

	@Override
	public String getLinkURL() {
		return url;
	}

	@Override
	public String getPhoneNumber() {
		return phone;
	}
	
	public Float getLon() {
		return lon;
	}
	
	public Float getLat() {
		return lat;
	}

	@Override
	public GeoPoint getMapLocation() {
		// Always builds a GeoPoint, even when mValidPosition is false.
		return new GeoPoint(toE6(getLat()), toE6(getLon()));
	}

	public Location getLocation() {
		Location location = new Location(getClass().getSimpleName());
		location.setLatitude(getLat());
		location.setLongitude(getLon());
		return location;
	}	
	
	public String getCat() {
		return cat;
	}
	
	/**
	 * Checks if any of the comma separated categories of this item is contained in the given list.
	 */
	public boolean hasCategories(List<String> categories) {
		boolean result = false;
		final String[] cats;
		if (getCat() != null) {
			// For example, cat "ski,food" matches the list [food]. Tokens are not trimmed, so
			// "ski, food" yields " food", which does not match.
			cats = getCat().split(",");
		} else {
			// A null cat becomes an empty array, so the loop never runs and the result is false.
			cats = new String[]{};
		}
		for (String c : cats) {
			if (categories.contains(c)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	@Override
	public boolean isPin() {
		return false;
	}
	
	@Override
	public String getKmlUrl() {
		return null;
	}	

	@Override
	public boolean isWebcam() {
		return false;
	}

	@Override
	public boolean hasFacebook() {
		return false;
	}	
}
