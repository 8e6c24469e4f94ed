// Stand-in for the Google Maps add-on's MapView: a plain View without tiles that draws its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its overlays, centre and zoom, and draws the overlays through a Projection around them.
 */
public class MapView extends View {
	private static final int MAX_ZOOM = 21;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	/** Set by zoomToSpan; the span is fitted to the view once it has its size. */
	boolean mFitSpan;
	int mLatSpanE6;
	int mLonSpanE6;

	/**
	 * Any Context is accepted here, while the real MapView throws unless it is created inside a
	 * MapActivity.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Pixels per microdegree at a zoom level: 360 degrees take 256 * 2^zoom pixels.
	 */
	static double pixelsPerE6(int zoom) {
		return 256 * Math.pow(2, zoom) / 360e6;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	/**
	 * The stand-in has no tiles, so there is no satellite view to switch to.
	 */
	public void setSatellite(boolean on) {
	}

	/**
	 * After zoomToSpan, the largest zoom at which the span fits the laid out view.
	 */
	public int getZoomLevel() {
		if (mFitSpan && getWidth() > 0) {
			double scale = Math.min(getWidth() / (double) mLonSpanE6,
					getHeight() / (double) mLatSpanE6);
			int zoom = (int) Math.floor(Math.log(scale / pixelsPerE6(0)) / Math.log(2));
			mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
			mFitSpan = false;
		}
		return mZoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
