/*
 * Stand-in for Google Play services' BitmapDescriptorFactory (play-services-maps gave way, see
 * MapView).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
