/*
 * Stand-in for the Capptain SDK's CapptainActivity (not served): a plain Activity that hands out the
 * Capptain agent. Written from this app's calls.
 */
package com.ubikod.capptain.android.sdk.activity;

import android.app.Activity;

import com.ubikod.capptain.android.sdk.CapptainAgent;

public class CapptainActivity extends Activity {

    public CapptainAgent getCapptainAgent() {
        return CapptainAgent.getInstance(this);
    }
}
