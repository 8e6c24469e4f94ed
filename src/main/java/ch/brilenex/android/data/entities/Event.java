/*
 * Holds one event record built from raw strings and shows it through the DetailViewItem accessors.
 * The title is the title, the date range is the subtitle, the description is the teaser, and the
 * Base64 thumbnail is decoded by getImage on request. The constructor normalises some input: the
 * literal text "null" becomes Java null for the fax and the end date, and a url with no scheme
 * text is dropped.
 */
package ch.brilenex.android.data.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.android.maps.GeoPoint;
import com.garrelia.library.GarreliaApp;

public class Event extends DetailItem {
	private static final long serialVersionUID = 1L;
	private String id;
	private String vid;
	private String cat;
	private String resort;
	private String title;
	private String descr;
	private String phone;
	private String fax;
	private String url;
	private String date_from;
	private String date_to;
	private String lat;
	private String lon;
	private String carpetimage_data;
	private String image_url;
	
	public Event(String id, String vid, String cat, String resort,
			String title, String description, String phone, String fax,
			String url, String date_from, String date_to, String lat,
			String lon, String imagedata, String image_url) {
		this.id = id;
		this.vid = vid;
		this.cat = cat;
		this.resort = resort;
		this.title = title;
		this.descr = description;
		this.phone = phone;
		// The fax argument must be non-null, because equals is called on it; the same rule holds
		// for date_to below.
		this.fax = (fax.equals("null")?null:fax);  
		this.url = (!url.contains("http://") && !url.contains("https://")?null:url);
		this.date_from = date_from;
		this.date_to = (date_to.equals("null")?null:date_to);
		this.lat = lat;
		this.lon = lon;
		this.carpetimage_data = imagedata;
		this.image_url = image_url;
	}

	@Override
	public Bitmap getImage() {
		// Decodes the stored text on every call and caches no bitmap; when the bytes are not an
		// image, decodeByteArray gives null and that null is returned unscaled.
		byte[] data = Base64.decode(carpetimage_data, Base64.DEFAULT);
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (b!=null) {
	    	// Forced square of getPXfromDP(80) on both sides; the aspect ratio is not kept.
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
		return this.getCombinedDate();
	}

	@Override
	public String getTeaser() {
		return getDescription();
	}

	@Override
	public String getImageURL() {
		return image_url;
	}	
	
	public String getId() {
		return id;
	}
	
	public String getVId() {
		return vid;
	}
	
	public String getCat() {
		return cat;
	}
	
	public String getResort() {
		return resort;
	}
	
	public String getDescription() {
		return descr;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public String getFax() {
		return fax;
	}
	
	public String getDateFrom() {
		return date_from;
	}
	
	public String getDateTo() {
		return date_to;
	}
	
	public String getCombinedDate() {
		// With from "A" and to "B" this gives "A - B"; when to is null, only "A" is returned, with
		// no dash.
		return date_from+(date_to==null?"":" - "+date_to);
	}
	
	public String getLat() {
		return lat;
	}
	
	public String getLon() {
		return lon;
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


	/**
	 * Event is the only type in this document that reports true here; every other type keeps the
	 * false default.
	 */
	@Override
	public boolean hasFacebook() {
		return true;
	}	
}
