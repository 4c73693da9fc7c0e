/*
 * Stand-in for the Capptain SDK's Application base (not served): runs the process hooks that the
 * subclass overrides from onCreate and onLowMemory. Written from this app's calls.
 */
package com.ubikod.capptain.android.sdk;

import android.app.Application;

public class CapptainApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();
        onApplicationProcessCreate();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        onApplicationProcessLowMemory();
    }

    protected void onApplicationProcessCreate() {
    }

    protected void onApplicationProcessLowMemory() {
    }
}
