/*
 * Serializable entry that can carry pin data: a status parsed into the PinStatus enum, a pin type,
 * a list of x/y Pin pairs and a KML address. isPin is true only when the pin type is exactly
 * "onoff". The image, phone number, subtitle and map point are all absent.
 */
package ch.brilenex.android.data.entities;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.util.List;

public class WhatsUp extends DetailItem implements Serializable {
	private Integer id;
	private String title;	
	private String descr;
	private String url;
	private String image_url;
	private PinStatus pin_status;
	private String pin_type;
	private List<Pin> pins;
	private String kml_url;
	
	public WhatsUp(Integer id, String title, String descr, String url, String image_url, String pin_status, String pin_type, List<Pin> pins, String kml_url) {
		this.id = id;
		this.title = title;
		this.descr = descr;
		this.url = url;
		this.image_url = image_url;
		// Upper-casing makes the match case-insensitive. Any failure, such as null text or a name
		// that is no PinStatus constant, leaves pin_status null.
		try {
			this.pin_status = PinStatus.valueOf(pin_status.toUpperCase());
		} catch (Exception e) {			
			this.pin_status = null;
		}
		this.pin_type = pin_type;
		this.pins = pins;
		this.kml_url = kml_url;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	public String getType() {
		return pin_type;
	}
	
	public List<Pin> getPins() {
		return pins;
	}
	
	@Override
	public boolean isPin() {
		// The comparison is exact and case-sensitive, so "OnOff" gives false.
		return (pin_type != null && "onoff".equals(pin_type));
	}
	
	@Override
	public PinStatus getPinStatus() {
		return pin_status;
	}
	
	@Override
	public Bitmap getImage() {
		return null;
	}
	
	@Override
	public String getLinkURL() {
		return url;
	}

	@Override
	public String getPhoneNumber() {
		return null;
	}
	
	@Override
	public String getKmlUrl() {
		return kml_url;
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
		return image_url;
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
	
	/**
	 * Coordinates are kept as raw strings. The type is Serializable so that pins can be serialized
	 * along with their WhatsUp.
	 */
	public static class Pin implements Serializable {
		public String x;
		public String y;
		
		public Pin(String x, String y) {
			this.x = x;
			this.y = y;
		}		
	}
}
