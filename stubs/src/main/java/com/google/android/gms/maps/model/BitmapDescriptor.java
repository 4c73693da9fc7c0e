/*
 * Stand-in for Google Play services' BitmapDescriptor (play-services-maps gave way, see MapView):
 * the picture of a marker, here the app's drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
