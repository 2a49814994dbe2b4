/*
 * Shows local notifications and reschedules the pending ones after the device boots. On a boot
 * broadcast, it reads a JSON list from the "verveapi" preferences and reschedules each entry dated
 * in the future. Any other intent must carry notifText and notifId extras and is shown as a
 * notification titled with the app's label.
 */
package com.garrotor.advert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.garrotor.advert.internal.AdUtils;

import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

			restoreNotifications(context);
		} else {

			showNotification(context, intent.getStringExtra("notifText"), intent.getIntExtra("notifId", 0));
		}
	}

	private void restoreNotifications(Context context) {

		SharedPreferences prefs = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);

		if (prefs.contains("ad_notifications")) {

			// Expects an object with a "notifications" array whose entries hold "notifText" and
			// "notifDate" strings.
			String notif = prefs.getString("ad_notifications", "");

			// Any parse error ends the loop silently; entries handled before the error stay
			// scheduled.
			try {

				Date currentDate = new Date();
				JSONObject root = new JSONObject(notif);
				JSONArray notifications = root.getJSONArray("notifications");

				for (int i = 0; i < notifications.length(); i++) {

					JSONObject notification = notifications.getJSONObject(i);
					String notifText = notification.getString("notifText");
					Date notifDate = AdUtils.parseDate(notification.getString("notifDate"));

					// Past dates and dates that fail to parse are skipped, so an entry dated a
					// minute ago is dropped.
					if (notifDate != null && notifDate.getTime() > currentDate.getTime())
						AdUtils.scheduleNotification(context, notifText, notifDate);
				}
			}
			catch (Exception ignore) {
			}
		}
	}

	/**
	 * Display a notification
	 */
	private void showNotification(Context context, String notifText, int id) {

		if (notifText == null)
			return;

		// A resource id of 0 or below means the app has no label or icon to use for the title or
		// small icon, so nothing is shown.
		if (context.getApplicationInfo().labelRes <= 0)
			return;

		if (context.getApplicationInfo().icon <= 0)
			return;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentTitle(context.getString(context.getApplicationInfo().labelRes))
			.setContentText(notifText)
			.setSmallIcon(context.getApplicationInfo().icon)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true);

		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The content intent names only the app's package and no component.
		PendingIntent emptyIntent = PendingIntent.getActivity(context, 0, new Intent().setPackage(context.getPackageName()),
			PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentIntent(emptyIntent);

		// getIntExtra returns 0 when notifId is missing, so a random id is drawn instead of
		// reusing 0.
		if (id == 0)
			id = (new Random()).nextInt();

		mgr.notify(id, builder.build());
	}
}
