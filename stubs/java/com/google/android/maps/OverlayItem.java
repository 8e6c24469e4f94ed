// Stand-in for the Google Maps add-on's OverlayItem: a point of an ItemizedOverlay.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;

	/**
	 * Title and snippet are only shown by the real map's balloons, which the stand-in has not.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
