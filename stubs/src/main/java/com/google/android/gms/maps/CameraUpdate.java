/*
 * Stand-in for Google Play services' CameraUpdate (play-services-maps gave way, see MapView): a
 * move of the camera to a point (at a zoom, or keeping it), or to fit a box in the map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /** Where the camera of the map goes: a box is centred, at the largest zoom that fits it. */
    CameraPosition positionOn(GoogleMap map) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, Float.isNaN(mZoom) ? map.getCameraPosition().zoom : mZoom);
        }
        double west = GoogleMap.worldX(mBounds.southwest), east = GoogleMap.worldX(mBounds.northeast);
        double south = GoogleMap.worldY(mBounds.southwest), north = GoogleMap.worldY(mBounds.northeast);
        double fit = Math.min((map.width() - 2 * mPadding) / (east - west), (map.height() - 2 * mPadding) / (south - north));
        return new CameraPosition(GoogleMap.fromWorld((west + east) / 2, (south + north) / 2),
                (float) (Math.log(fit / map.tile()) / Math.log(2)));
    }
}
