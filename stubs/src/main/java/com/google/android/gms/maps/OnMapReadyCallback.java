/*
 * Stand-in for Google Play services' OnMapReadyCallback (play-services-maps gave way, see
 * MapView): told once the map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
