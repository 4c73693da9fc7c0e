/*
 * Stand-in for the Capptain SDK's connection receiver (not served): the broadcasts
 * ACTION_CONNECTED / ACTION_DISCONNECTED reach the two hooks. Written from this app's calls.
 */
package com.ubikod.capptain.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CapptainConnectionReceiver extends BroadcastReceiver {

    public static final String ACTION_CONNECTED = "com.ubikod.capptain.intent.action.CONNECTED";
    public static final String ACTION_DISCONNECTED = "com.ubikod.capptain.intent.action.DISCONNECTED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CONNECTED.equals(intent.getAction())) onCapptainConnected(context);
        else if (ACTION_DISCONNECTED.equals(intent.getAction())) onCapptainDisconnected(context);
    }

    protected abstract void onCapptainConnected(Context context);

    protected abstract void onCapptainDisconnected(Context context);
}
