/*
 * Stand-in for Google Play services' MapView. The served play-services-maps draws its map through
 * the Google Play services app of the device, which no device here has, so that its map never
 * became ready; this one draws no tiles: its GoogleMap draws the markers on a plain background
 * around the camera's centre. getMapAsync calls back once the view is laid out; a drag pans the
 * map and a tap goes to the map (markers, info window, buttons, or the point under it). Written
 * from this app's calls, in the way of the Maps v1 stand-in (com.google.android.maps).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final GoogleMap mMap = new GoogleMap(this);
    private final List<OnMapReadyCallback> mWaiting = new ArrayList<OnMapReadyCallback>();
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    private final Runnable mReady = new Runnable() {
        @Override
        public void run() {
            while (!mWaiting.isEmpty()) mWaiting.remove(0).onMapReady(mMap);
        }
    };

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        mWaiting.clear();
    }

    /** Calls back on the main thread, in the order asked, once the view has its size. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mWaiting.add(callback);
        if (isLaidOut()) post(mReady);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mWaiting.isEmpty()) post(mReady);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMap.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                    mMap.moveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (mDragging) {
                    mMap.panBy(mLastX - x, mLastY - y);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mMap.panBy(mLastX - x, mLastY - y);
                    mMap.idle();
                } else {
                    mMap.tap(x, y);
                }
                break;
        }
        return true;
    }
}
