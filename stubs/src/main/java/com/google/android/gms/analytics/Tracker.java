/*
 * Stand-in for the Google Analytics SDK's Tracker: keeps the hits it was sent in a list (with the
 * current screen name added) and logs them; nothing leaves the device. Not the vendor's code.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String LOG_TAG = "Tracker";

    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * Only remembered: the stand-in has no advertising id to collect.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    /**
     * The screen name is added to every hit sent after this call.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Records a copy of the hit, completed with the tracking id and the current screen name.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("cd", mScreenName);
        }
        mHits.add(hit);
        Log.d(LOG_TAG, "hit " + mHits.size() + ": " + hit);
    }
}
