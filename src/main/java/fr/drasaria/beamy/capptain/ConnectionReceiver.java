/*
 * Reacts to the Capptain agent connecting or disconnecting. On connect it asks the agent for the
 * device id asynchronously, then stores it on the application singleton and registers the device;
 * a disconnect is only logged.
 */
package fr.drasaria.beamy.capptain;

import android.content.Context;

import com.ubikod.capptain.android.sdk.CapptainAgent;
import com.ubikod.capptain.android.sdk.CapptainConnectionReceiver;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.util.Logger;

/**
 * Receives connection events from Capptain (connected / disconnected).
 * 
 */
public class ConnectionReceiver extends CapptainConnectionReceiver {

	private static final String TAG = "Capptain";

	@Override
	public void onCapptainConnected(Context context) {
		CapptainAgent agent = CapptainAgent.getInstance(context);
		// Retrieve device ID
		agent.getDeviceId(new CapptainAgent.Callback<String>() {

			@Override
			public void onResult(String deviceId) {
				// Register end-device
				Logger.log(TAG, "Got my device id:" + deviceId);
				// The callback can run when no application instance is available; in that case the
				// id is dropped and no registration happens.
				Beamy beamy = Beamy.getInstance();
				if (beamy != null) {
					beamy.setCapptainDeviceId(deviceId);
					beamy.registerDevice(false);
				}
			}
		});
	}

	@Override
	public void onCapptainDisconnected(Context context) {
		Logger.log(TAG, "Capptain servers are unavailable at the moment :'(");
	}
}
