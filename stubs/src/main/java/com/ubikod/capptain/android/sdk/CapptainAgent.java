/*
 * Stand-in for the Capptain SDK's agent (analytics and push service, not served): events and
 * errors are logged, the device id is the Android id. Written from this app's calls.
 */
package com.ubikod.capptain.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class CapptainAgent {

    public interface Callback<T> {
        void onResult(T result);
    }

    private static CapptainAgent sInstance;
    private final Context mContext;

    private CapptainAgent(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized CapptainAgent getInstance(Context context) {
        if (sInstance == null) sInstance = new CapptainAgent(context);
        return sInstance;
    }

    public void getDeviceId(Callback<String> callback) {
        callback.onResult(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void sendEvent(String name, Bundle extras) {
        Log.i("Capptain", "event " + name + " " + extras);
    }

    public void sendSessionEvent(String name, Bundle extras) {
        Log.i("Capptain", "session event " + name + " " + extras);
    }

    public void sendError(String name, Bundle extras) {
        Log.w("Capptain", "error " + name + " " + extras);
    }
}
