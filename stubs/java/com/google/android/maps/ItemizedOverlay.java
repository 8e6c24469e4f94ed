// Stand-in for the Google Maps add-on's ItemizedOverlay: draws a marker at each item's point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.mDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds so that the middle of its bottom edge lies on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		marker.setBounds(-w / 2, -marker.getIntrinsicHeight(), w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items anew through size() and createItem(int).
	 */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	/**
	 * Called for a tapped item in the real map; the stand-in MapView passes no taps on.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
