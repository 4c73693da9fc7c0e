package fr.drasaria.android.prixing.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import fr.drasaria.android.prixing.OffersActivity;
import fr.drasaria.beamy.R;

public class Notifier {
	/**
	 * Used only for accepted coupons; every other notification passes a null sound.
	 */
	private static final Uri CASH_SOUND = Uri.parse("android.resource://fr.drasaria.beamy/2131558401");

	public static void notifySoonSoldOutOffer(Context context, long id, String title) {
		// Posts under id -1, the slot rejected coupons also use, so either one replaces the other.
		notifyOffer(context, -1, title, context.getResources().getString(R.string.offer_soon_soldout), "fragment:offers", null);
	}

	public static void notifyStatusChangedForCoupon(Context context, long id, String title, String status) {
		// Pending statuses raise no notification.
		if ("pending".equals(status)) {
			return;
		}
		// Any status other than "pending" and "accepted" gets the rejected text.
		String message = context.getResources().getString(R.string.coupon_rejected);
		boolean forRefund = false;
		int typeId = -1;
		if ("accepted".equals(status)) {
			message = context.getResources().getString(R.string.coupon_accepted);
			typeId = -2;
			forRefund = true;
		}
		// All rejected coupons share the same notification.
		String fragmentTag = forRefund ? "fragment:payments" : "fragment:offers";
		notifyOffer(context, typeId, title, message, fragmentTag, forRefund ? CASH_SOUND : null);
	}

	public static void notifyStatusChangedForTransaction(Context context, long id, int amount, String status) {
		if ("pending".equals(status)) {
			return;
		}
		String title = context.getResources().getString(R.string.transaction_executed_title);
		String message = context.getResources().getString(R.string.transaction_executed, FormatUtils.getValueFormat(amount));
		if ("rejected".equals(status)) {
			title = context.getResources().getString(R.string.transaction_rejected_title);
			message = context.getResources().getString(R.string.transaction_rejected, amount);
		}
		notifyOffer(context, -3, title, message, "fragment:payments", null);
	}

	/**
	 * typeId is the notification id, so a new call with the same id replaces the shown
	 * notification.
	 */
	private static void notifyOffer(Context context, int typeId, String title, String text, String fragmentTag, Uri sound) {
		Intent intent = new Intent(context, OffersActivity.class);
		intent.putExtra("push", true);
		intent.putExtra("fr.drasaria.beamy.extra.FRAGMENT", fragmentTag);
		// With a custom sound only vibration and lights come from the defaults, so the default
		// sound cannot override it; otherwise -1 (DEFAULT_ALL) enables every default. typeId is
		// the request code, so with FLAG_UPDATE_CURRENT each notification id has its own
		// PendingIntent, whose fragment extra is the one from the latest call with that id.
		Notification notification = new NotificationCompat.Builder(context).setAutoCancel(true)
				.setContentTitle(title).setContentText(text)
				.setContentIntent(PendingIntent.getActivity(context, typeId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setDefaults(sound != null ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : -1)
				.setSmallIcon(R.drawable.stat_notify_prixing)
				.setSound(sound == null ? null : sound)
				.setTicker(title).setWhen(System.currentTimeMillis()).build();

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(typeId, notification);
	}
}
