/*
 * Stand-in for android-mapviewballoons' BalloonItemizedOverlay (a copy-in library, not served):
 * a tapped marker shows its title and snippet in a toast-like balloon and calls onBalloonTap.
 * Written from this app's calls.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final MapView mMapView;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        mMapView = mapView;
    }

    @Override
    protected final boolean onTap(int index) {
        Item item = getItem(index);
        Toast.makeText(mMapView.getContext(), item.getTitle() + "\n" + item.getSnippet(), Toast.LENGTH_SHORT).show();
        return onBalloonTap(index);
    }

    protected boolean onBalloonTap(int index) {
        return false;
    }
}
