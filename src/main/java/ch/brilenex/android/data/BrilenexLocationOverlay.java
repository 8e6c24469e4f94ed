/*
 * Map overlay over a growing list of OverlayItems, all drawn with the one default marker.
 * ItemizedOverlay reads the items through size and createItem. addOverlay calls populate after
 * each add, so the new item is read.
 */
package ch.brilenex.android.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks locations on a map with the given marker, its bottom centre on each point.
 */
public class BrilenexLocationOverlay extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();

	public BrilenexLocationOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom sets the marker's bounds so that its bottom centre sits on each item's
		// point.
		super(boundCenterBottom(defaultMarker));
	}

	/**
	 * Adds one item; populate() lets ItemizedOverlay read the items anew.
	 */
	public void addOverlay(OverlayItem overlay) {
		mOverlayItems.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlayItems.get(i);
	}

	@Override
	public int size() {
		return mOverlayItems.size();
	}
}
