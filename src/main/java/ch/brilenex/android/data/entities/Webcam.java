/*
 * Describes one camera entry: title, description, a Base64 thumbnail and two image addresses. The
 * detail image is served as the image URL and the full image as the link. isWebcam is true only
 * here among the shown types, which lets callers handle camera entries differently.
 */
package ch.brilenex.android.data.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.android.maps.GeoPoint;
import com.garrelia.library.GarreliaApp;

public class Webcam extends DetailItem {
	private static final long serialVersionUID = 1L;
	private String title;
	private String descr;
	private String image_detail;
	private String image_full;
	private String carpetimage_data;
	private String image_url;
	
	/**
	 * The argument order is carpetimage_data first, then image_detail and image_full, which
	 * differs from the order of the fields.
	 */
	public Webcam(String title, String descr, String carpetimage_data, String image_detail, String image_full) {
		this.title = title;
		this.descr = descr;
		this.image_detail = image_detail;
		this.image_full = image_full;
		this.carpetimage_data = carpetimage_data;		
	}
	
	@Override
	public Bitmap getImage() {
		// carpetimage_data must be non-null Base64 text or decode throws; bytes that are not an
		// image yield a null bitmap, which is returned unscaled.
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
		return null;
	}

	@Override
	public String getTeaser() {
		return descr;
	}

	@Override
	public String getImageURL() {
		return this.image_detail;
	}

	@Override
	public String getLinkURL() {
		return this.image_full;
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
		return true;
	}

	@Override
	public boolean hasFacebook() {
		return false;
	}	
}
