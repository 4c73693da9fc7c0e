/*
 * Stand-in for the Capptain SDK's CapptainTabActivity (not served): a plain TabActivity that hands out the
 * Capptain agent. Written from this app's calls.
 */
package com.ubikod.capptain.android.sdk.activity;

import android.app.TabActivity;

import com.ubikod.capptain.android.sdk.CapptainAgent;

public class CapptainTabActivity extends TabActivity {

    public CapptainAgent getCapptainAgent() {
        return CapptainAgent.getInstance(this);
    }
}
