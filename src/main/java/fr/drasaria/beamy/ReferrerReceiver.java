/*
 * Stores the referrer string from an incoming broadcast in the app preferences under the referrer
 * key and logs it as a warning.
 */
package fr.drasaria.beamy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrerString = intent.getExtras().getString("referrer");

		Beamy.getInstance().getPreferences().setKey("referrer", referrerString);
		Log.w("Prixing", "Referrer: " + referrerString);
	}
}
