/*
 * Stores the referrer string delivered in a broadcast intent's extras in DeviceManager and logs it
 * as a warning under the Prixing tag.
 */
package fr.drasaria.android.prixing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.drasaria.android.prixing.app.DeviceManager;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getExtras().getString("referrer");
        DeviceManager.get(context).setReferrer(referrer);
        Log.w("Prixing", "Referrer: " + referrer);
    }
}
