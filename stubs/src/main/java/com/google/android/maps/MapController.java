/*
 * Stand-in for Google Maps v1's MapController (not served): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public int setZoom(int zoom) {
        return mMapView.setZoom(zoom);
    }

    /** Picks the largest zoom at which the given span in microdegrees fits the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > 1 && (mMapView.pixels(lonSpanE6, zoom) > Math.max(mMapView.getWidth(), 256)
                || mMapView.pixels(latSpanE6, zoom) > Math.max(mMapView.getHeight(), 256))) zoom--;
        mMapView.setZoom(zoom);
    }
}
