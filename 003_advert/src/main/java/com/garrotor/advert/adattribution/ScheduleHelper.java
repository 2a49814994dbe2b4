/*
 * Sets one-shot wake-up alarms that later broadcast an action to VerveSupportReceiver, and cancels
 * them. The request code picks which PendingIntent an alarm uses, and the constants give each kind
 * of event its own code, so alarms for different events do not replace one another. Callers keep
 * the returned PendingIntent and pass it to the next scheduleEvent or to cancelEvent to drop the
 * alarm still pending.
 */
package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * Allow schedule some internal events from support service.
 * Currently it used alarms and can`t be used without support service.
 */
public class ScheduleHelper
{

	/**
	 * Collection codes run consecutively from this base, 10000 to 10006, with settings using the
	 * base itself; the other groups start at 20000, 30000, 40000 and 50000 so no two events share
	 * a code.
	 */
	public static final int COLLECT_BASE_REQUEST_CODE = 10000;
	public static final int DEF_SETTINGS_REQUEST_CODE = COLLECT_BASE_REQUEST_CODE;
	public static final int DEF_DEVICE_REQUEST_CODE = COLLECT_BASE_REQUEST_CODE + 1;
	public static final int DEF_BATTERY_REQUEST_CODE = COLLECT_BASE_REQUEST_CODE + 2;
	public static final int DEF_LOCATION_REQUEST_CODE = COLLECT_BASE_REQUEST_CODE + 3;
	public static final int DEF_PROCESSES_REQUEST_CODE = COLLECT_BASE_REQUEST_CODE + 4;
	public static final int DEF_HEADING_REQUEST_CODE = COLLECT_BASE_REQUEST_CODE + 5;
	public static final int DEF_GIMBAL_REQUEST_CODE = COLLECT_BASE_REQUEST_CODE + 6;

	public static final int DEF_GOOGLE_HANDLER_REQUEST_CODE = 20000;
	public static final int DEF_ALTERNATIVE_HANDLER_REQUEST_CODE = 20001;

	public static final int DEF_DELIVER_REQUEST_CODE = 30000;
	public static final int DEF_CONFIGURATION_REQUEST_CODE = 40000;

	public static final int DEF_GEOFENCE_QUERY_REQUEST_CODE = 50000;
	public static final int DEF_GEOFENCE_SORT_REQUEST_CODE = 50001;
	public static final int DEF_GEOFENCE_DISPATCH_EVENTS_REQUEST_CODE = 50002;

	/**
	 * @return PendingIntent with ability to cancel alarm.
	 */
	public static PendingIntent scheduleEvent(Context context, PendingIntent pendingIntent, long delayMs, String action, int code, String extra, String extraValue)
	{
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the previous alarm first stops an earlier schedule for the same caller from
		// firing as well as the new one.
		if(pendingIntent != null)
			manager.cancel(pendingIntent);

		Intent intent = new Intent(context, VerveSupportReceiver.class);
		intent.setAction(action);
		// The extra is added only when both its name and its value are non-empty; otherwise the
		// broadcast carries only the action.
		if (!TextUtils.isEmpty(extra) && !TextUtils.isEmpty(extraValue))
		{
			intent.putExtra(extra, extraValue);
		}
		// Without FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists is returned as
		// it is, keeping its first extras.
		pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_IMMUTABLE);

		// Elapsed realtime keeps counting while the device sleeps and ignores wall-clock changes,
		// and the WAKEUP type wakes the device; for example delayMs 60000 fires about one minute
		// from now.
		long delayAlarmTime = SystemClock.elapsedRealtime() + delayMs;
		// From KitKat on, set() may be delayed and batched with other alarms, so setExact is used
		// to keep the requested time.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, delayAlarmTime, pendingIntent);
		else
			manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delayAlarmTime, pendingIntent);
		return pendingIntent;
	}

	/**
	 * Same as the full overload with no extra on the broadcast.
	 */
	public static PendingIntent scheduleEvent(Context context, PendingIntent pendingIntent, long delayMs, String action, int code)
	{
		return scheduleEvent(context,pendingIntent,delayMs,action, code, null, null);
	}

	public static void cancelEvent(Context context, PendingIntent pendingIntent)
	{
		// A null PendingIntent means nothing was scheduled, so the call does nothing.
		if (pendingIntent != null)
		{
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			manager.cancel(pendingIntent);
		}
	}
}
