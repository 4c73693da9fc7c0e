/*
 * Stand-in for the Capptain SDK's CapptainMapActivity (not served): a plain MapActivity that hands out the
 * Capptain agent. Written from this app's calls.
 */
package com.ubikod.capptain.android.sdk.activity;

import com.google.android.maps.MapActivity;

import com.ubikod.capptain.android.sdk.CapptainAgent;

public abstract class CapptainMapActivity extends MapActivity {

    public CapptainAgent getCapptainAgent() {
        return CapptainAgent.getInstance(this);
    }
}
