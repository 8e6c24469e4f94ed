/*
 * View that draws one heading arrow, scaled to the view's full size and rotated by the item's
 * degrees east of north. setCompassItem replaces the item and forces a redraw. Each onDraw asks
 * the item for its current bearing, so the arrow follows it on every redraw.
 */
package ch.brilenex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ch.brilenex.android.R;
import ch.brilenex.android.data.interfaces.CarpetListCompassItem;

/**
 * Draws the heading arrow over the whole view, turned around its centre to the item's bearing. It
 * draws nothing without an item or for a bearing that is not a number.
 */
public class CompassView extends View {

	private CarpetListCompassItem mItem;
	private Drawable mArrow;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mArrow = getResources().getDrawable(R.drawable.heading_arrow);
	}

	/**
	 * Sets the item whose bearing the arrow shows and redraws.
	 */
	public void setCompassItem(CarpetListCompassItem item) {
		mItem = item;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// NaN also stands for no item, so both cases leave the view empty.
		float degrees = mItem == null ? Float.NaN : mItem.getDegreesEastOfNorth();
		if (Float.isNaN(degrees)) {
			return;
		}
		// save and restore keep the rotation from affecting anything drawn after the arrow.
		canvas.save();
		// Example: 90 degrees turns an arrow drawn pointing up so that it points right, about the
		// view centre.
		canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
		mArrow.setBounds(0, 0, getWidth(), getHeight());
		mArrow.draw(canvas);
		canvas.restore();
	}
}
