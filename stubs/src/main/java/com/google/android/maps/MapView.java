/*
 * Stand-in for Google Maps v1's MapView (the maps add-on is not served): draws no map tiles,
 * only its overlays, on a plain grid where one degree is 256 * 2^zoom / 360 pixels around the
 * centre; a tap goes to the overlays. Written from this app's calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    static final int MAX_ZOOM = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 1;

    /**
     * The API key is ignored in this stub, unlike the Google Maps v1 MapView, which needs it to
     * load map tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        invalidate();
    }

    int setZoom(int zoom) {
        mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
        invalidate();
        return mZoom;
    }

    int pixels(int microdegrees, int zoom) {
        return (int) ((long) microdegrees * 256 * (1L << zoom) / 360000000L);
    }

    /**
     * Does nothing in this stub, unlike the Google Maps v1 MapView, which shows its built-in zoom
     * controls when passed true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Ignored in this stub, unlike the Google Maps v1 MapView, which switches to satellite imagery
     * when passed true.
     */
    public void setSatellite(boolean on) {
    }

    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint point, Point out) {
                if (out == null) out = new Point();
                out.x = getWidth() / 2 + pixels(point.getLongitudeE6() - mCenter.getLongitudeE6(), mZoom);
                out.y = getHeight() / 2 - pixels(point.getLatitudeE6() - mCenter.getLatitudeE6(), mZoom);
                return out;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                double perPixel = 360000000.0 / (256.0 * (1L << mZoom));
                return new GeoPoint(mCenter.getLatitudeE6() - (int) ((y - getHeight() / 2) * perPixel),
                        mCenter.getLongitudeE6() + (int) ((x - getWidth() / 2) * perPixel));
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        long now = System.currentTimeMillis();
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, true, now);
            overlay.draw(canvas, this, false, now);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) handled |= overlay.onTouchEvent(event, this);
        if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) if (overlay.onTap(point, this)) return true;
        }
        return true;
    }
}
