/*
 * Stand-in for the Capptain SDK's CapptainPreferenceActivity (not served): a plain PreferenceActivity that hands out the
 * Capptain agent. Written from this app's calls.
 */
package com.ubikod.capptain.android.sdk.activity;

import android.preference.PreferenceActivity;

import com.ubikod.capptain.android.sdk.CapptainAgent;

public class CapptainPreferenceActivity extends PreferenceActivity {

    public CapptainAgent getCapptainAgent() {
        return CapptainAgent.getInstance(this);
    }
}
