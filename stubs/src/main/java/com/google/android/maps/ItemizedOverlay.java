/*
 * Stand-in for Google Maps v1's ItemizedOverlay (not served): draws a marker at each item that
 * populate() read from size()/createItem(), and reports a tap near one to onTap(int).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Bounds the marker so that its bottom centre stands on the point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                marker.getIntrinsicWidth() - marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) mItems.add(createItem(i));
    }

    public Item getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The real overlay draws each marker's shadow in this pass; here the shadow pass draws
        // nothing.
        if (shadow) return;
        Point p = new Point();
        for (Item item : mItems) {
            Drawable marker = item.mMarker != null ? item.mMarker : mDefaultMarker;
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(point, null);
        Point p = new Point();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Item item = mItems.get(i);
            Drawable marker = item.mMarker != null ? item.mMarker : mDefaultMarker;
            mapView.getProjection().toPixels(item.getPoint(), p);
            Rect bounds = new Rect(marker.getBounds());
            bounds.offset(p.x, p.y);
            if (bounds.contains(tap.x, tap.y)) return onTap(i);
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
