// Stand-in for the Google Maps add-on's MapController: sets the MapView's centre and zoom.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		this.mMapView = mapView;
	}

	/**
	 * Centres the map on the point at once; the stand-in does not animate.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	/**
	 * Stores and returns any level unclamped, whereas the real controller clamps the level to 1
	 * through 21.
	 */
	public int setZoom(int zoomLevel) {
		mMapView.mFitSpan = false;
		mMapView.mZoom = zoomLevel;
		mMapView.invalidate();
		return zoomLevel;
	}

	/**
	 * Zooms so that the spans in microdegrees fit the view; see MapView.getZoomLevel.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.mFitSpan = true;
		mMapView.mLatSpanE6 = latSpanE6;
		mMapView.mLonSpanE6 = lonSpanE6;
		mMapView.invalidate();
	}
}
