/*
 * Wraps a message entry for the detail view. The schedule is the subtitle, the message is the
 * teaser and the target is the link, and an optional Base64 background image is decoded and
 * squared on request. The type field is stored but never read in this class, and all phone, map,
 * pin and webcam features report absent.
 */
package ch.brilenex.android.data.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.android.maps.GeoPoint;
import com.garrelia.library.GarreliaApp;

public class News extends DetailItem {
	private String type;
	private String target;
	private String title;
	private String schedule;
	private String message;	
	private String bgimage_data;
	
	public News(String type, String target, String title, String schedule, String message, String bgimage_data) {
		this.type = type;
		this.target = target;
		this.title = title;
		this.schedule = schedule;
		this.message = message;
		this.bgimage_data = bgimage_data;
	}

	@Override
	public Bitmap getImage() {
		Bitmap b = null;
		// Null or empty data returns null without decoding; bytes that decode to no image also
		// give null from decodeByteArray.
		if ((bgimage_data!=null)&&(bgimage_data.length()>0)) {
			byte[] data = Base64.decode(bgimage_data, Base64.DEFAULT);
			b = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (b!=null) {
		    	// Forced square of getPXfromDP(80) on both sides, as in the other entity types.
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
		return schedule;
	}

	@Override
	public String getTeaser() {
		return message;
	}

	@Override
	public String getImageURL() {
		return null;
	}

	@Override
	public String getLinkURL() {
		// The target is returned exactly as given, with no scheme check like the one Event applies
		// to its url.
		return target;
	}

	@Override
	public String getPhoneNumber() {
		return null;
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
	public GeoPoint getMapLocation() {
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
