/*
 * Turns incoming Capptain push payloads into status bar notifications that open the dashboard,
 * when the user's preferences accept push. The JSON payload supplies the notification id, title
 * and text, plus at most one content object forwarded to the dashboard as an intent extra. Whether
 * or not parsing succeeds, the push id is then posted back to the server as a receipt.
 * Device-to-device messages are only logged.
 */
package fr.drasaria.beamy.capptain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ubikod.capptain.android.sdk.CapptainMessageReceiver;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.DashboardActivity;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends CapptainMessageReceiver {

	private static final String TAG = "Capptain";

	@Override
	protected void onPushMessageReceived(Context pContext, String pPushId, String pPayload, String pReplyTo) {
		// Check if user wants to receive push messages
		if (Beamy.getInstance().getPreferences().acceptPush()) {
			Logger.log(TAG, "Push received!");
			NotificationManager nm = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Launch the DashboardActivity to receive the intent dispatch
			Intent notifIntent = new Intent(pContext, DashboardActivity.class);
			notifIntent.putExtra("push", true);
			Notification notification = new Notification(R.drawable.icon_small,
					pContext.getString(R.string.message), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Android reads this pattern as alternating off/on durations in ms: wait 0, vibrate
			// 100, pause 200, vibrate 300.
			notification.vibrate = new long[]{ 0, 100, 200, 300 };
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			// Read payload from push
			int pushId = 0;
			try {
				JSONObject payload = new JSONObject(pPayload);
				// push_id, title and subtitle are required. If any is missing, no notification
				// is posted.
				pushId = payload.getInt("push_id");
				String title = payload.getString("title");
				String subtitle = payload.getString("subtitle");
				// The keys are tried in this order and only the first one present is forwarded, so
				// a payload with both Deal and Html passes only the deal.
				if (payload.has("Message")) {
					notifIntent.putExtra("message", payload.getJSONObject("Message").toString());
				} else if (payload.has("Deal")) {
					notifIntent.putExtra("deal", payload.getJSONObject("Deal").toString());
				} else if (payload.has("Promotion")) {
					notifIntent.putExtra("promotion", payload.getJSONObject("Promotion")
							.toString());
				} else if (payload.has("Html")) {
					notifIntent.putExtra("html",
							payload.getJSONObject("Html").toString());
				}
				// The push id serves as both the PendingIntent request code and the notification
				// id. Pushes with distinct ids therefore get separate notifications, while a
				// repeated id replaces the earlier notification and, through FLAG_UPDATE_CURRENT,
				// its extras.
				PendingIntent contentIntent = PendingIntent.getActivity(pContext, pushId, notifIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(pContext, title, subtitle,
						contentIntent);
				nm.notify(pushId, notification);
			} catch (JSONException e) {
				Beamy.getInstance().reportExceptionToCapptain(e);
			}
			// Report reception to servers
			Bundle bundle = new Bundle();
			// If parsing failed before push_id was read, the receipt is still sent with "0". If it
			// failed later, the parsed id is sent even though no notification was shown.
			bundle.putString("push_id", String.valueOf(pushId));
			Beamy.getInstance().getApiRunner().requestRails("POST", "pushed_devices", bundle, new Handler());
		}
	}

	@Override
	protected void onDeviceMessageReceived(Context pContext, String pDeviceId, String pPayload) {
		Logger.log(TAG, "Received message from device: id=" + pDeviceId + " payload=" + pPayload);
	}

}
