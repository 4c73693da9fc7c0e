/*
 * Stand-in for Google Play services' LatLngBounds (play-services-maps gave way, see MapView): the
 * smallest box around the points that its builder was given.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {

        private double mSouth = Double.POSITIVE_INFINITY;
        private double mWest = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mEast = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mWest = Math.min(mWest, point.longitude);
            mNorth = Math.max(mNorth, point.latitude);
            mEast = Math.max(mEast, point.longitude);
            return this;
        }

        /** As the real one, refuses to build from no point at all. */
        public LatLngBounds build() {
            if (mSouth > mNorth) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
