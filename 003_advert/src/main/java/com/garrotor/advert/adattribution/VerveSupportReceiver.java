/*
 * Receives the alarm broadcasts that ScheduleHelper sets, and other broadcasts, and turns each
 * action into a start of the support service. For "start_collect" it copies the "PayloadCollect"
 * extra into "collect_name". Six other actions are passed on as they are. Any other action,
 * including a null one, goes through SupportServiceUtils.startSupportService, which checks for a
 * location permission first. Before passing an action on, the receiver takes a partial wake lock
 * whose timeout depends on the action, so the CPU stays awake while the service picks up the
 * intent.
 */
package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * Broadcast receiver to handle events for Support Service.
 * <p>
 * When some events are received this broadcast running SupportService start
 * with special action in intent.
 */
public final class VerveSupportReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A null intent is treated as a null action and so reaches the last branch.
		String action = intent != null ? intent.getAction() : null;
		if ("start_collect".equals(action))
		{
			Intent startIntent = new Intent(context, VerveSupportService.class);
			startIntent.setAction(action);

			// Read extras and put key-value that will be used by collect
			{
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					String collectName = bundle.getString("PayloadCollect");
					if (!TextUtils.isEmpty(collectName))
					{
						startIntent.putExtra("collect_name", collectName);
					}
				}
			}

			// The lock is taken before startService so the device cannot sleep between onReceive
			// returning and the service handling the intent.
			acquireWakeLock(context, action);
			context.startService(startIntent);
		} else if ("start_deliver".equals(action)
			|| "start_location_request".equals(action)
			|| "request_configuration".equals(action)
			|| "geofence_query_request".equals(action)
			|| "geofence_sort_request".equals(action)
			|| "geofence_dispatch_events_request".equals(action))
		{
			// These actions carry no extras; only the action is passed on.
			startServiceAction(context, action);
		} else
		{
			// Start for action == null or any other action
			SupportServiceUtils.startSupportService(context);
		}
	}

	private void startServiceAction(Context context, String action)
	{
		Intent startIntent = new Intent(context, VerveSupportService.class);
		startIntent.setAction(action);
		acquireWakeLock(context, action);
		context.startService(startIntent);
	}

	/**
	 * Timeouts in milliseconds: collect 8000, deliver and configuration 15000, location 17000 or
	 * 2000, the geofence actions 5000, and any other action 1000.
	 */
	private void acquireWakeLock(Context context, String action)
	{
		int lockDuration;

		if ("start_collect".equals(action))
		{
			lockDuration = 8000;
		} else if ("start_deliver".equals(action))
		{
			lockDuration = 15000;
		} else if ("request_configuration".equals(action))
		{
			lockDuration = 15000;
		}

		else if ("start_location_request".equals(action))
		{
			// Shorter lock when no location provider is enabled
			if(Utils.isLocationsEnabled(context))
				lockDuration = 17000;
			else
				lockDuration = 2000;
		}
		else if("geofence_query_request".equals(action)
			|| "geofence_sort_request".equals(action)
			|| "geofence_dispatch_events_request".equals(action))
	    {
		lockDuration = 5000;
	    }

		else
		{
			lockDuration = 1000;
		}

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The action string serves as the lock's tag.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, action);
		// Not reference counted and acquired with a timeout, so the lock releases itself when the
		// timeout ends.
		wakeLock.setReferenceCounted(false);

		try
		{
			wakeLock.acquire(lockDuration);
		} catch (SecurityException e)
		{
			// Without the wake lock permission a warning is logged and the service is still
			// started by the caller.
			Logger.logWarning("Please add/enable Wake Lock Permission");
		}
	}
}
