package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gimbal.android.PlaceManager;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Gimbal beacon event handler 
 * 
 */
public class GimbalEventHandler {
	
	private static final String GIMBAL_SOURCE = "gimbal";

	/** Gimbal monitoring actions */
	public static final String ACTION_GIMBAL_START	   		= "GIMBAL_START";
	public static final String ACTION_GIMBAL_STOP			= "GIMBAL_STOP";
	public static final String ACTION_GIMBAL_STARTED 		= "GIMBAL_STARTED";
	public static final String ACTION_GIMBAL_STOPPED 		= "GIMBAL_STOPPED";
	public static final String ACTION_GIMBAL_NOT_SUPPORTED	= "GIMBAL_NOT_SUPPORTED";
	
	/**
	 * Report start event
	 * 
	 * @param context
	 */
	public static void reportStartEvent(Context context) {
		// The started notice is sent only while the support service runs; end and not-supported
		// notices are always sent.
		if (VerveSupportService.isRunning()) {
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_GIMBAL_STARTED));
			SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), describeEvent(null, GeofenceEvent.EventType.START, null));
		}
	}
	
	/**
	 * Report end event
	 * 
	 * @param context
	 */
	public static void reportEndEvent(Context context) {
		
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_GIMBAL_STOPPED));
		SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), describeEvent(null, GeofenceEvent.EventType.END, null));
	}
	
	/**
	 * Report unsupported device
	 * 
	 * @param context
	 */
	public static void reportDeviceNotSupported(Context context) {
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_GIMBAL_NOT_SUPPORTED));
		SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), describeEvent(null, GeofenceEvent.EventType.NOT_SUPPORTED, null));
	}
	
	/**
	 * Report beacon event
	 * 
	 * @param context
	 * @param id
	 * @param name
	 */
	public static void reportEnterEvent(Context context, String id, String name, long time) {
		reportEvent(context, GeofenceEvent.EventType.ENTER, id, name, GeofenceEvent.MonitoredType.BEACON, time);
	}
	
	/**
	 * Report exit event
	 * 
	 * @param context
	 * @param id
	 * @param name
	 * @param time event time as long, if not available then use -1
	 */
	public static void reportExitEvent(Context context, String id, String name, long time) {
		reportEvent(context, GeofenceEvent.EventType.EXIT, id, name, GeofenceEvent.MonitoredType.BEACON, time);
	}
	
	/**
	 * Throws IllegalArgumentException for a null or empty id or name, before anything is saved or
	 * shown.
	 */
	private static void reportEvent(Context context, GeofenceEvent.EventType type, String id, String name, GeofenceEvent.MonitoredType monitoredType, long time) {
		
		if (id == null || id.length() == 0) {
			throw new IllegalArgumentException("invalid id");
		}
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("invalid name");
		}

		// app context
		context = context.getApplicationContext();
		
		// send event to ad attribution
		List<GeofenceEvent> events = new ArrayList<GeofenceEvent>(1);
		// A time of -1 means the event time is now; any other value is taken as epoch
		// milliseconds.
		Date date = time != -1 ? new Date(time) : new Date();
		// Uses the external constructor that also keeps the monitored type and id, with "gimbal"
		// as the source.
		events.add(new GeofenceEvent(type, date, name, GIMBAL_SOURCE, monitoredType ,id));
		// Saves on the shared thread pool so callers on the main thread are not blocked by
		// storage.
		new SaveEventsTask(context, events).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// update notification
		SupportServiceUtils.showDiagnosticNotification(context, describeEvent(monitoredType, type, id));
	}
	
	/**
	 * Report place enter event
	 * 
	 * @param context
	 * @param id
	 * @param name
	 */
	public static void reportPlaceEnterEvent(Context context, String id, String name) {
		reportEvent(context, GeofenceEvent.EventType.ENTER, id, name, GeofenceEvent.MonitoredType.PLACE, -1);
	}
	
	/**
	 * Report place exit event
	 * 
	 * @param context
	 * @param id
	 * @param name
	 */
	public static void reportPlaceExitEvent(Context context, String id, String name) {
		reportEvent(context, GeofenceEvent.EventType.EXIT, id, name, GeofenceEvent.MonitoredType.PLACE, -1);
	}
	
	/**
	 * Describe Gimbal event
	 * 
	 * @param monitoredType
	 * @param eventType
	 * @param id
	 * @return
	 */
	private static String describeEvent(GeofenceEvent.MonitoredType monitoredType, GeofenceEvent.EventType eventType, String id) {
		String message = null;
		
		switch (eventType) {
		case START:
			message = String.format("Start monitoring %1$s beacons", GIMBAL_SOURCE);
			break;
		case END:
			message = String.format("End monitoring %1$s beacons", GIMBAL_SOURCE);
			break;
		case ENTER:
			// monitoredType prints in lowercase, so a beacon enter reads "Entered beacon gimbal:
			// <id>".
			message = String.format("Entered %1$s %2$s: %3$s", monitoredType, GIMBAL_SOURCE, id);
			break;
		case EXIT:
			message = String.format("Exited %1$s %2$s: %3$s", monitoredType, GIMBAL_SOURCE, id);
			break;
		case NOT_SUPPORTED:
			message = "Gimbal is not supported on this device";
			break;
		// Other event types, such as DISABLE or DIAGLOC, produce a null message.
		default:
			break;
		}
		
		return message;
	}
	
	/**
	 * Broadcast action. This method will broadcast action if Gimbal monitoring
	 * match the action.
	 * 
	 * @param context
	 * @param action
	 */
	static void broadcastActionIfNeeded(Context context, String action) {
		if (action == null) {
			return;
		}
		
		// verify Gimbal is online, it may throw if Gimbal is missing
		boolean gimbalOnline = false;
		try {
			// Any exception here is treated as not monitoring, so START is still broadcast and
			// STOP is dropped.
			gimbalOnline = PlaceManager.getInstance().isMonitoring();
		} catch (Exception ex) {
			Logger.logWarning("GImbal not initialized yet.");
		}

		// start
		boolean broadcast = ACTION_GIMBAL_START.equals(action) && !gimbalOnline;
		
		// stop 
		broadcast = broadcast || ACTION_GIMBAL_STOP.equals(action) && gimbalOnline;
		
		// send broadcast
		if (broadcast) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
		}
	}
}
