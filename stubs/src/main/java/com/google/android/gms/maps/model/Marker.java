/*
 * Stand-in for Google Play services' Marker (play-services-maps gave way, see MapView): a marker
 * that GoogleMap.addMarker placed, with its options, and the info window that it shows.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private final String mId;
    private final MarkerOptions mOptions;
    private Drawable mIcon;

    /** Made by the stand-in's GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mOptions = options;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mOptions.mTitle;
    }

    public String getSnippet() {
        return mOptions.mSnippet;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public boolean isInfoWindowShown() {
        return mMap.getShownInfoWindowMarker() == this;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    /** The stand-in's own: the picture of its icon, bounded so that its bottom centre is the point. */
    public Drawable getIcon(Resources resources) {
        if (mIcon == null) {
            mIcon = resources.getDrawable(mOptions.mIcon.mResourceId).mutate();
            mIcon.setBounds(-mIcon.getIntrinsicWidth() / 2, -mIcon.getIntrinsicHeight(),
                    mIcon.getIntrinsicWidth() - mIcon.getIntrinsicWidth() / 2, 0);
        }
        return mIcon;
    }
}
