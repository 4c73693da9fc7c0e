/*
 * Stand-in for the Capptain SDK's message receiver (not served): a broadcast with the extras
 * "id", "payload" and "replyto" is a push message, one with "deviceid" a device message.
 * Written from this app's calls.
 */
package com.ubikod.capptain.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CapptainMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String payload = intent.getStringExtra("payload");
        if (intent.hasExtra("deviceid"))
            onDeviceMessageReceived(context, intent.getStringExtra("deviceid"), payload);
        else
            onPushMessageReceived(context, intent.getStringExtra("id"), payload, intent.getStringExtra("replyto"));
    }

    protected abstract void onPushMessageReceived(Context context, String pushId, String payload, String replyTo);

    protected abstract void onDeviceMessageReceived(Context context, String deviceId, String payload);
}
