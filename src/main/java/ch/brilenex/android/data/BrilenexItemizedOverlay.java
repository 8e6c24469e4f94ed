/*
 * Draws a route on a Google map as a polyline and exposes each route point as an overlay item.
 * addRoute appends the points to two parallel lists, mRoute for the line and mOverlayItems for the
 * items, then calls populate so the base ItemizedOverlay rebuilds its items through size and
 * createItem. On every draw the points are projected to screen pixels for the current view and
 * joined segment by segment. getOverlayCenter derives the midpoint of the items' bounding box.
 */
package ch.brilenex.android.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class BrilenexItemizedOverlay extends ItemizedOverlay {

    private static final String TAG = "CurtisItemizedOverlay";
    /**
     * Holds one item per route point, in the same order as mRoute; addRoute clears both lists
     * together.
     */
    private List<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();
    private List<GeoPoint> mRoute = new ArrayList<GeoPoint>();
    private Context mContext;
    private Paint mPaint;
    private Path mPath;
    private static final int MAP_SCALE = 1;

    public BrilenexItemizedOverlay(Drawable defaultMarker, Context context) {
        // boundCenterBottom sets the marker's bounds so its bottom centre sits on the item's
        // point.
        super(boundCenterBottom(defaultMarker));
        this.mContext = context;
        initDrawing();
    }

    public BrilenexItemizedOverlay(Drawable defaultMarker) {
        this(defaultMarker, null);
    }

    private void initDrawing() {
        mPaint = new Paint();
        mPaint.setStrokeWidth(5f);
        mPaint.setColor(Color.RED);
        mPaint.setAlpha(120);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPath = new Path();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlayItems.get(i);
    }

    @Override
    public int size() {
        return mOverlayItems.size();
    }

    @Override
    protected boolean onTap(int index) {
        // Returning false leaves a tap on an item unhandled, so it passes on to other handlers.
        return false;
    }

    public GeoPoint getCenter() {
        return this.getOverlayCenter();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        mapView.getZoomLevel();
        Projection projection = mapView.getProjection();

        // Path
        mPath = new Path();
        Point gp1 = new Point();
        Point gp2 = new Point();

        // Each segment gets its own moveTo/lineTo pair, built from points projected for the
        // current pan and zoom; with fewer than two points len is 0 or -1, so the loop adds
        // nothing and an empty path is drawn.
        for (int i = 0, len = mRoute.size() - 1; i < len; i++) {

            projection.toPixels(mRoute.get(i), gp1);
            projection.toPixels(mRoute.get(i + 1), gp2);
            mPath.moveTo(gp1.x, gp1.y);
            mPath.lineTo(gp2.x, gp2.y);
        }

        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Returns the point which is roughly in the middle of all OverlayItems
     * @return the center point
     */
    public GeoPoint getOverlayCenter() {

        // The bounds start inverted (min at 81°, max at -81°, and ±181° for longitude) so the
        // first item replaces them; with no items the result is (0, 0). Example: items at latitude
        // 46.0 and 47.0 give 46000000 and 47000000, and a centre latitude of 46500000.
        int minLat = toE6(81) * MAP_SCALE;
        int maxLat = toE6(-81) * MAP_SCALE;
        int minLon = toE6(181) * MAP_SCALE;
        int maxLon = toE6(-181) * MAP_SCALE;

        for (int i = 0; i < mOverlayItems.size(); i++) {
            GeoPoint p = mOverlayItems.get(i).getPoint();
            if (minLat > p.getLatitudeE6() * MAP_SCALE) {
                minLat = p.getLatitudeE6() * MAP_SCALE;
            }
            if (maxLat < p.getLatitudeE6() * MAP_SCALE) {
                maxLat = p.getLatitudeE6() * MAP_SCALE;
            }
            if (minLon > p.getLongitudeE6() * MAP_SCALE) {
                minLon = p.getLongitudeE6() * MAP_SCALE;
            }
            if (maxLon < p.getLongitudeE6() * MAP_SCALE) {
                maxLon = p.getLongitudeE6() * MAP_SCALE;
            }
        }
        return new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
    }

    public void addRoute(List<GeoPoint> route, boolean removeOlderRoutes) {
        if (removeOlderRoutes) {
            mOverlayItems.clear();
            mRoute.clear();
        }
        // Earlier routes are kept unless removeOlderRoutes is set; populate must follow any change
        // to mOverlayItems before the map reads the items again.
        mRoute.addAll(route);
        for (GeoPoint p : route) {
            mOverlayItems.add(new OverlayItem(p, "", ""));
        }
        mPath.reset();
        populate();
    }

    private int toE6(double degrees) {
        // Converts degrees to integer micro-degrees, rounding to the nearest; e.g. 46.5 becomes
        // 46500000.
        return (int) Math.round(degrees * 1e6);
    }
}
