/*
 * Handles two kinds of broadcast. On device boot it reschedules stored ad notifications. For any
 * other action it posts a notification built from the intent's notifText and notifId extras.
 * Stored notifications are kept as JSON in the ad-id settings, and each future entry is handed to
 * AdUtils.storeDate.
 */
package com.garrotor.advert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.AdIdSettings;
import com.garrotor.advert.prefs.PrefsStore;

import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            scheduleStoredNotifications(context);
        } else {
            String notifText = intent.getStringExtra("notifText");
            int notifId = intent.getIntExtra("notifId", 0);

            showNotification(context, notifText, notifId);
        }
    }

    // after a reboot, reschedule stored notifications that are still in the future
    private void scheduleStoredNotifications(Context context) {
        PrefsStore prefs = VerveAdSDK.getSettingsStore(context);
        if (prefs == null)
            return;

        AdIdSettings adIdSettings = prefs.getAdIdSettings(context);
        if (!adIdSettings.hasAdNotifications())
            return;

        String notifs = adIdSettings.getAdNotifications();
        try {
            Date now = new Date();

            // Expected shape: an object with a "notifications" array whose entries hold
            // "notifText" and a "notifDate" string that AdUtils.parseDate can read.
            JSONObject notifsObj = new JSONObject(notifs);

            JSONArray notifsArr = notifsObj.getJSONArray("notifications");

            for (int i = 0; i < notifsArr.length(); i++) {
                JSONObject notifObj = notifsArr.getJSONObject(i);

                String notifText = notifObj.getString("notifText");
                Date notifDate = AdUtils.parseDate(notifObj.getString("notifDate"));

                // Entries whose date is past or cannot be parsed are dropped. An exception
                // anywhere in the parse ends the loop, and the remaining entries are skipped
                // without a log.
                if (notifDate != null && notifDate.getTime() > now.getTime())
                    AdUtils.storeDate(context, notifText, notifDate);
            }
        } catch (Exception e) {
        }
    }

    private void showNotification(Context context, String notifText, int notifId) {
        // The app's label resource becomes the title. Nothing is posted when the app has no label
        // resource or no text was sent.
        if (notifText != null && context.getApplicationInfo().labelRes > 0) {
            NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifMgr != null) {
                AdUtils.ensureNotificationChannel(context, notifMgr);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "verve_adsdk_channel_id")
                        .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                        .setContentText(notifText)
                        .setSmallIcon(R.drawable.verve_ad_sdk_icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);

                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The content intent has no target and carries only the new-task flag.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                // A missing or 0 id is replaced by a random one, so such notifications do not
                // replace each other. A fixed id replaces the earlier notification with that id.
                notifMgr.notify(notifId == 0 ? new Random().nextInt() : notifId, builder.build());
            }
        }
    }
}
