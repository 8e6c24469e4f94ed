/*
 * ImageView that zooms and pans through one matrix. fitImage sets the fitted scale and zoom 1
 * whenever the image or the view size changes. Pinches multiply mZoom and scale about the
 * gesture's focus, and one-finger moves translate the image. After every pinch and drag,
 * applyMatrix maps the image bounds and moves the image back by the rules in correction.
 */
package com.garrelia.library.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows an image fitted into the view (zoom 1), zooms it by pinch up to the maximum zoom and
 * pans it by drag, through the image matrix. The image never leaves the view uncovered where it
 * could fill it, and is centred where it is smaller.
 */
public class ZoomableImageView extends ImageView {
	private Matrix mMatrix = new Matrix();
	private float mZoom = 1f;
	/**
	 * Defaults to 1, so pinching does nothing until setMaxZoom raises it.
	 */
	private float mMaxZoom = 1f;
	private float mLastX;
	private float mLastY;
	private ScaleGestureDetector mScaleDetector;

	public ZoomableImageView(Context context) {
		super(context);
		// Without the MATRIX scale type, the matrix passed to setImageMatrix is not used for
		// drawing.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamped to the range 1 to mMaxZoom. Example: with mZoom 2, a pinch factor of 1.5
				// and a maximum of 2.5, zoom becomes 2.5 and the factor 1.25. The matrix therefore
				// grows only as far as the clamp allows.
				float zoom = Math.max(1f, Math.min(mZoom * detector.getScaleFactor(), mMaxZoom));
				float factor = zoom / mZoom;
				mZoom = zoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	/**
	 * Zoom is relative to the fitted image; values below 1 allow no zooming in.
	 */
	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fitted scale depends on the view size, so a resize refits the image and drops any
		// zoom.
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Fed every event first, so isInProgress is current when ACTION_MOVE checks it.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			// The drag goes on with the finger that stays down.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			// Moves only with one finger and no pinch in progress, so a pinch does not also pan.
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				applyMatrix();
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		}
		// Consumes every event, so the following moves keep arriving.
		return true;
	}

	/**
	 * Scales the image to fit the view, centred, and resets the zoom to 1.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// Before layout the size is 0; onSizeChanged calls this again once the size is known.
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float w = d.getIntrinsicWidth();
		float h = d.getIntrinsicHeight();
		// Example: a 1000 by 500 image in a 500 by 500 view gets scale 0.5. It becomes 500 by 250
		// and is moved down by 125.
		float scale = Math.min(getWidth() / w, getHeight() / h);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
		mZoom = 1f;
		setImageMatrix(mMatrix);
	}

	/**
	 * Moves the image back so it covers the view on each axis where it is larger, or centres it
	 * where it is smaller, then shows the matrix.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		// The image's bounds after the current matrix, in view coordinates.
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		mMatrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float correction(float start, float end, float size) {
		if (end - start <= size) {
			// Centres the image. Example: start 10, end 210 and size 500 give a move of 140, to
			// 150 through 350.
			return (size - end - start) / 2;
		}
		// When the image is larger than the view, a gap at the start is closed by moving back by
		// start, and a gap at the end by moving forward by size minus end.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
