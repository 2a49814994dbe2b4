/*
 * Helpers for the support service and the SDK's entry points: checking for Play services, starting
 * or signalling the support service when a location permission is held, adding and removing
 * geofences through GeofenceRequester, converting GeofenceRegion lists, and recording geofence
 * events. dispatchGeofenceEvent saves events in the background, then sends a local broadcast and
 * posts a notification, and those two steps do something only in diagnostic mode. lastNotifyTime
 * is static state shared by every notification in the process and limits how often sound and
 * vibration are used.
 */
package com.garrotor.advert.adattribution;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.garrotor.advert.adattribution.GeofenceEvent.EventType;
import com.garrotor.advert.adattribution.GeofenceEvent.MonitoredType;
import com.garrotor.advert.adattribution.GeofenceRequester.RequestType;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utils class with supported actions for Support Service.
 */
public class SupportServiceUtils
{
	public static boolean isGooglePlayServicesAvailable(Context context) {
		try {
			// Any exception from the Play services check counts as unavailable and is logged, so
			// callers get false rather than a crash.
			return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
		} catch (Exception e) {
			Logger.logWarning("GooglePlayServices not available", e);
		}

		return false;
	}

	static final String ACTION_ATTRIBUTION_ENABLED = "ADV_ATTRIBUTION_ENABLED";
	static final String ACTION_ATTRIBUTION_DISABLED = "ADV_ATTRIBUTION_DISABLED";
	static final String ACTION_GEOFENCE_DB_UPDATED = "GEOFENCE_DB_UPDATED";

	public static void startSupportService(Context context)
	{
		// The non-short-circuit | runs both permission checks; either one is enough.
		if (Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			| Utils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			// Starts the service only when it is not running; notifySupportService does the
			// reverse and sends its action only when the service is running.
			if (!VerveSupportService.isRunning())
			{
				// The application context is used so the service intent does not refer to the
				// caller's own context.
				Context appContext = context.getApplicationContext();
				Intent startServiceIntent = new Intent(appContext, VerveSupportService.class);
				startServiceIntent.setAction("start_support_service");
				appContext.startService(startServiceIntent);
			}
		} else
		{
			Logger.logWarning("Please add/enable android.permission.ACCESS_FINE_LOCATION or android.permission.ACCESS_COARSE_LOCATION permission");
		}
	}

	private static void notifySupportService(Context context, String action)
	{
		if (Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			| Utils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			// When the service is not running the action is dropped, not queued.
			if (VerveSupportService.isRunning())
			{
				Context appContext = context.getApplicationContext();
				Intent startServiceIntent = new Intent(appContext, VerveSupportService.class);
				startServiceIntent.setAction(action);
				appContext.startService(startServiceIntent);
			}
		} else
		{
			Logger.logWarning("Please add/enable android.permission.ACCESS_FINE_LOCATION or android.permission.ACCESS_COARSE_LOCATION permission");
		}
	}

	static PendingIntent getGeofencePendingIntent(Context context)
	{
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, GeofenceTransitionService.class);
		// Fixed request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every
		// call. Geofences registered earlier keep going to the same service. Mutable: Play
		// services adds the transition to the intent.
		return PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	static void addGeofences(Context context, List<Geofence> regions, RequestCallback callback)
	{
		// Do not create or request geofences if Google Play Services is not present
		if(!isGooglePlayServicesAvailable(context))
		{
			// Without Play services the callback fails at once on the calling thread, before
			// returning, so callers must handle a callback that arrives during this call.
			callback.onFailure(RequestType.ADD_LIST, new IllegalStateException("Google Play Services not available"));
			return;
		}
		
		Context appContext = context.getApplicationContext();
		// Each request builds a new GeofenceRequester on the application context.
		new GeofenceRequester(appContext).addGeofences(regions, callback);
	}

	static void removeGeofences(Context context, List<Geofence> geofences, RequestCallback callback)
	{
		// Do not create or request geofences if Google Play Services is not present
		if(!isGooglePlayServicesAvailable(context))
		{
			callback.onFailure(RequestType.REMOVE_LIST, new IllegalStateException("Google Play Services not available"));
			return;
		}
		
		Context appContext = context.getApplicationContext();
		new GeofenceRequester(appContext).removeGeofences(geofences, callback);
	}

	static void removeAllGeofences(Context context, RequestCallback callback)
	{
		// Do not create or request geofences if Google Play Services is not present
		if(!isGooglePlayServicesAvailable(context))
		{
			callback.onFailure(RequestType.REMOVE_ALL, new IllegalStateException("Google Play Services not available"));
			return;
		}
		
		Context appContext = context.getApplicationContext();
		new GeofenceRequester(appContext).removeAllGeofences(callback);
	}

	/**
	 * A null list gives null, not an empty list; otherwise each region becomes one Geofence, in
	 * the same order.
	 */
	static List<Geofence> toGeofences(List<GeofenceRegion> regions)
	{
		List<Geofence> geofences;

		if (regions == null)
		{
			geofences = null;
		} else
		{
			geofences = new ArrayList<Geofence>(regions.size());
			for (GeofenceRegion region : regions)
			{
				Geofence fence = region.toGeofence();
				geofences.add(fence);
			}
		}

		return geofences;
	}


	/**
	 * Same null rule as toGeofences; ids[i] is the ID of regions.get(i).
	 */
	static String[] toGeofenceIds(List<GeofenceRegion> regions)
	{
		String[] ids;
		if(regions == null)
		{
			ids = null;
		}
		else
		{
			ids = new String[regions.size()];
			for(int i = 0; i < regions.size();i++)
			{
				ids[i]=regions.get(i).getId();
			}
		}
		return ids;
	}

	/**
	 * Time in milliseconds of the last notification that was given sound and vibration; starting
	 * at 0 means the first one always qualifies.
	 */
	static long lastNotifyTime;
	static final long NOTIFY_INTERVAL_MS = 5000;

	static
	{
		lastNotifyTime = 0;
	}

	static void dispatchGeofenceEvent(Context context, EventType eventType, MonitoredType monitoredType, String[] regionIds, Location location)
	{
		Context appContext = context.getApplicationContext();

		// Write event to database
		List<GeofenceEvent> geofenceEvents;
		// For example, ids {"a","b"} give two events with the same event and monitored types; null
		// or no ids give a single event with the location's coordinates, or with null coordinates
		// when location is also null.
		if(regionIds != null && regionIds.length > 0)
		{
			// We have a list of region ids to save, one event for each region id.
			geofenceEvents = new ArrayList<GeofenceEvent>(regionIds.length);
			for(String regionId : regionIds)
				geofenceEvents.add(new GeofenceEvent(eventType, new Date(), monitoredType, regionId));
		}
		else
		{
			// We don`t have region ids. Save event with optional location coordinates.
			geofenceEvents = new ArrayList<GeofenceEvent>(1);

			if(location != null)
				geofenceEvents.add(new GeofenceEvent(eventType, new Date(), location.getLatitude(), location.getLongitude()));
			else
				geofenceEvents.add(new GeofenceEvent(eventType, new Date(), null, null));
		}

		// Write events to the db in background, on the serial executor the dispatch task uses, so a
		// dispatch started after this call (the final one of destroy) posts these events too
		new SaveEventsTask(appContext, geofenceEvents).execute();

		// Broadcast internal action
		broadcastLocal(appContext, eventType.getBroadcastAction(appContext));

		// Show diagnostic notification
		showDiagnosticNotification(appContext, buildEventMessage(eventType, monitoredType, regionIds));
	}

	/**
	 * Does nothing outside diagnostic mode or for a null or empty action; LocalBroadcastManager
	 * delivers only to receivers registered in this app's process.
	 */
	static void broadcastLocal(Context context, String action)
	{
		if(!AdvAttributionSettings.isDiagnosticModeEnabled(context))
			return;

		if (action != null && action.length() > 0)
		{
			Intent intent = new Intent(action);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	static void showDiagnosticNotification(Context context, String msg)
	{
		if(!AdvAttributionSettings.isDiagnosticModeEnabled(context))
			return;

		// Needs both the app's label and icon resources; if either is 0, no notification is shown.
		if (msg != null && context.getApplicationInfo().labelRes > 0 && context.getApplicationInfo().icon > 0)
		{
			NotificationCompat.Builder n = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(context.getApplicationInfo().labelRes))
				.setContentText(msg)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			n.setContentIntent(contentIntent);
			long currentTime = new Date().getTime();
			// Folds the 64-bit millisecond time into an int by XORing its high and low halves, so
			// notifications posted at different times usually get different IDs and do not replace
			// each other; for example 0x100000005 gives 1 XOR 5 = 4.
			int id = (int) (currentTime ^ (currentTime >>> 32));

			Notification notification = n.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			// For example, a notification at time T gets sound and vibration, one at T+3000 gets
			// only lights, and one at T+6000 gets sound again.
			if (currentTime - lastNotifyTime > NOTIFY_INTERVAL_MS)
			{
				// Notify with sound and vibrate only once per interval

				lastNotifyTime = currentTime;

				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			}

			notificationManager.notify(id, notification);
		}
	}

	/**
	 * Returns null when monitoredType or regionIds is null or for any other event type, and
	 * showDiagnosticNotification then shows nothing; ENTER with ids {"a","b"} gives "Entered X(s):
	 * a,b", where X is monitoredType.toString().
	 */
	private static String buildEventMessage(EventType eventType, MonitoredType monitoredType, String[] regionIds)
	{
		if(monitoredType == null || regionIds == null)
			return null;
		
		String format;
		switch(eventType)
		{
			case START:
				format = "Start monitoring %1$s(s): %2$s";
			break;
			case END:
				format = "End monitoring %1$s(s): %2$s";
			break;
			case ENTER:
				format = "Entered %1$s(s): %2$s";
			break;
			case EXIT:
				format = "Exited %1$s(s): %2$s";
			break;
			default:
				return null;
		}

		return String.format(format, monitoredType.toString(), TextUtils.join(",", regionIds));
	}
}
