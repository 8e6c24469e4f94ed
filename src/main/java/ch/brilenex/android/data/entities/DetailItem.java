/*
 * Abstract base that gives every DetailViewItem method a neutral default: null for each string,
 * image, pin status and map point, and false for each flag. Subclasses override only the values
 * they actually carry, and they share the toE6 helper for building map points.
 */
package ch.brilenex.android.data.entities;

import android.graphics.Bitmap;

import ch.brilenex.android.data.interfaces.DetailViewItem;

import com.google.android.maps.GeoPoint;

public abstract class DetailItem implements DetailViewItem {

	@Override
	public String getAddress() {
		return null;
	}
	
	@Override
	public String getPhoneNumberViewable() {
		return null;
	}	
	
	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getSubTitle() {
		return null;
	}

	@Override
	public String getTeaser() {
		return null;
	}

	@Override
	public String getImageURL() {
		return null;
	}
	
	@Override
	public Bitmap getImage() {
		return null;
	}
	
	@Override
	public String getLinkURL() {
		return null;
	}

	@Override
	public String getPhoneNumber() {
		return null;
	}
	
	@Override
	public PinStatus getPinStatus() {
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

	/**
	 * Scales degrees to integer millionths and rounds to the nearest value, so 47.123456789
	 * becomes 47123457. This is the integer form that GeoPoint takes.
	 */
	protected int toE6(double degrees) {
		return (int) Math.round(degrees * 1E6);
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
