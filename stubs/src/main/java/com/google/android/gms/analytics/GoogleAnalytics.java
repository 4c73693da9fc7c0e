/*
 * Stand-in for the Google Analytics SDK's GoogleAnalytics entry point: hands out Trackers that
 * keep their hits locally and send nothing. Written from this app's calls, not the vendor's code.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /**
     * One instance per process.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * A tracker configured by an XML resource; the resource id is kept as its configuration.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker("res:" + configResId);
    }

    /**
     * A tracker for the given tracking id.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
