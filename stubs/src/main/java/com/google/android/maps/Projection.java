/*
 * Stand-in for Google Maps v1's Projection (not served): converts between points and pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint point, Point out);

    GeoPoint fromPixels(int x, int y);
}
