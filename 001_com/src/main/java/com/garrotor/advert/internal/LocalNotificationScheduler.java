/*
 * Schedules a one-time alarm that later broadcasts the given text and a random id to
 * LocalNotificationReceiver at the requested wall-clock time.
 */
package com.garrotor.advert.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.LocalNotificationReceiver;

import java.util.Date;
import java.util.Random;

public class LocalNotificationScheduler
{
    /** Schedules a local notification.
     *
     * @param context - The application context.
     * @param message - The notification text.
     * @param date - Time/Date to display the notification
     */
    public static void schedule(Context context, String message, Date date)
    {


        Random random = new Random();
        // The random int is also the PendingIntent request code, so separate calls get separate
        // alarms unless two values collide, in which case FLAG_UPDATE_CURRENT swaps the older
        // extras.
        int notifId = random.nextInt();
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("notifId", notifId);
        intent.putExtra("notifText", message);
        PendingIntent pendingIntent= PendingIntent.getBroadcast(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            // RTC uses wall-clock time and does not wake the device; with no alarm service nothing
            // is scheduled and no error is raised.
            alarm.set(AlarmManager.RTC, date.getTime(), pendingIntent);
        }
    }
}
