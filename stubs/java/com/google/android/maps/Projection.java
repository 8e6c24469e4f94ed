// Stand-in for the Google Maps add-on's Projection: a linear mapping around the MapView's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		this.mMapView = mapView;
	}

	/**
	 * The centre lies in the middle of the view; at zoom z, 360 degrees take 256 * 2^z pixels, in
	 * latitude as in longitude.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		double scale = MapView.pixelsPerE6(mMapView.getZoomLevel());
		GeoPoint c = mMapView.mCenter;
		out.x = mMapView.getWidth() / 2
				+ (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) * scale);
		// Latitude is scaled linearly here, unlike the real Mercator projection.
		out.y = mMapView.getHeight() / 2
				- (int) Math.round((in.getLatitudeE6() - c.getLatitudeE6()) * scale);
		return out;
	}
}
