/*
 * Holds a listed place with coordinates, phone numbers, address, description and an optional
 * Base64 thumbnail, serving both the detail view and the compass list. The distance to the user is
 * measured once, in the base constructor, from the DataManager location at that moment.
 * getSubTitle formats that stored value, so the text does not follow later moves of the user. A
 * coordinate of exactly zero marks the position invalid, which hides the compass, the map point
 * and the distance text. Natural ordering is by title, and DistanceComparator gives ordering by
 * distance.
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

public class HotelRestaurant extends DetailItem implements Comparable<HotelRestaurant>, CarpetListCompassItem {
	private static final String TAG = "HotelRestaurant";
	private String title;
	private String url;
	private String phone;
	private String phoneViewable;
	private String address;
	private String descr;
	private Float lat;
	private Float lon;
	private String bgimage_data;
	private String image_url;
	private String star;
	private boolean mValidPosition;
	private Float distance;
	
	public HotelRestaurant(String title, String url, String phone, String phoneViewable, String address, String descr, Float lat, Float lon) {
		this.title = title;
		this.url = url;
		this.phone = phone;
		this.phoneViewable = phoneViewable;
		this.address = address;
		this.descr = descr;
		this.lat = lat;
		this.lon = lon;
		// lat and lon must be non-null, because the zero test unboxes them; for example, lat 0.0
		// with any lon marks the position invalid.
		if (lat == 0 || lon == 0) {
			mValidPosition = false;
		} else {
			mValidPosition = true;
		}
		// When no location is known, distance stays null and getSubTitle returns null. The
		// distance is still measured for an invalid position, but it is never shown.
		if (DataManager.getInstance().hasLocation()) {
			Location userLocation = DataManager.getInstance().getCurrentLocation();
			this.distance = userLocation.distanceTo(getLocation());
		}
	}
	
	public HotelRestaurant(String title, String url, String phone, String phoneViewable, String address, String descr, Float lat, Float lon, String image_url) {
		this(title, url, phone, phoneViewable, address, descr, lat, lon);
		this.image_url = image_url;
	}
	
	/**
	 * The argument order differs from the base constructor: star comes before descr, and descr
	 * comes before address.
	 */
	public HotelRestaurant(String title, String url, String phone, String phoneViewable,
			String star, String descr, String address, Float lat, Float lon, String imagedata, String image_url) {
		this(title, url, phone, phoneViewable, address, descr, lat, lon);
		this.star = star;
		this.bgimage_data = imagedata;
		this.image_url = image_url;
	}
	
	@Override
	public Bitmap getImage() {
		Bitmap b = null;
		// Null or empty image data returns null without any decoding, unlike PointOfInterest and
		// Webcam.
		if ((bgimage_data!=null)&&(bgimage_data.length()>0)) {
			byte[] data = Base64.decode(bgimage_data, Base64.DEFAULT);
			b = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (b!=null) {
		    	b = Bitmap.createScaledBitmap(
		    			b,	    			
		    			GarreliaApp.getPXfromDP(80), 	    			
		    			GarreliaApp.getPXfromDP(80),
		    			true
		    		); 
			}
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
		if (this.distance != null && mValidPosition) {
			// For example, 2345 m becomes "<label> 2.3 km", and 850 m stays "<label> 850 m".
			// Exactly 1000 m still shows as metres. The decimal separator follows the default
			// locale.
			if (this.distance > 1000) {
				float distance = this.distance / 1000;
				s = String.format("%s %1.1f km", 
						GarreliaApp.getContext().getString(R.string.poi_distance),
						distance
				);				
			} else {
				s = String.format("%s %1.0f m", 
						GarreliaApp.getContext().getString(R.string.poi_distance),
						this.distance
				);				
			}			
		} else {
			s = null;
		}
		return s;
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


	@Override
	public GeoPoint getMapLocation() {
		// An invalid position yields no map point, so nothing is placed at zero.
		return (!mValidPosition ? null : new GeoPoint(toE6(lat), toE6(lon)));
	}
	
	public Location getLocation() {
		Location location = new Location(getClass().getSimpleName());
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	@Override
	public int compareTo(HotelRestaurant another) {
		// Titles must be non-null; the comparison is case-sensitive, so "Zug" sorts before "alp".
		return this.getTitle().compareTo(another.getTitle());
	}

	@Override
	public boolean showCompass() {
		return mValidPosition;
	}

	@Override
	public float getDegreesEastOfNorth() {
		Location userLocation = DataManager.getInstance().getCurrentLocation();
		// NaN signals that no user location is known.
		return (userLocation != null ? userLocation.bearingTo(getLocation()) : Float.NaN);
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getPhoneNumberViewable() {
		return phoneViewable;
	}	
}
