package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reports beacon monitoring events: stores them and shows a diagnostic notification.
 */
public class BeaconEventHandler {

	private static final String BEACON_TYPE_NAME = "iBeacon";
	
	// local actions to notify the region events
	public static final String ACTION_BEACON_START = "BEACON_START";
	public static final String ACTION_BEACON_STOP = "BEACON_STOP";
	public static final String ACTION_BEACON_STARTED = "BEACON_STARTED";
	public static final String ACTION_BEACON_STOPPED = "BEACON_STOPPED";
	public static final String ACTION_BEACON_NOT_SUPPORTED = "BEACON_NOT_SUPPORTED";

	/**
	 * Call when beacon monitoring starts. Reported only while {@link VerveSupportService} is running.
	 * 
	 * @param context The current context (activity or application)
	 */
	public static void reportStartEvent(Context context) {
		// START is reported only while the support service runs; END and NOT_SUPPORTED are always
		// reported.
		if (VerveSupportService.isRunning()) {
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_BEACON_STARTED));
			SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), buildMessage(GeofenceEvent.EventType.START, null));
		}
	}
	
	/**
	 * Call when beacon monitoring stops.
	 * 
	 * @param context The current context (activity or application)
	 */
	public static void reportEndEvent(Context context) {
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_BEACON_STOPPED));
		SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), buildMessage(GeofenceEvent.EventType.END, null));
	}
	
	/**
	 * Call when the device doesn't support Bluetooth LE.
	 * 
	 * @param context The current context (activity or application)
	 */
	public static void reportDeviceNotSupported(Context context) {
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_BEACON_NOT_SUPPORTED));
		SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), buildMessage(GeofenceEvent.EventType.NOT_SUPPORTED, null));
	}
	
	/**
	 * Report an ENTER beacon region event for a region
	 * 
	 * @param context The current context (activity or application)
	 * @param id The id of the beacon region
	 * @param name The name of the beacon region
	 */
	public static void reportEnterEvent(Context context, String id, String name) { 
		reportEvent(context, GeofenceEvent.EventType.ENTER, id, name);
	}
	
	/**
	 * Report an EXIT beacon event for a region
	 * 
	 * @param context The current context (activity or application)
	 * @param id The id of the beacon region
	 * @param name The name of the beacon region
	 */
	public static void reportExitEvent(Context context, String id, String name) {
		reportEvent(context, GeofenceEvent.EventType.EXIT, id, name);
	}
	
	/**
	 * Report a beacon monitoring event
	 * 
	 * @param context The current context (activity or application)
	 * @param type The type of event to report
	 * @param id The id of the beacon region
	 * @param name The name of the beacon region
	 */
	private static void reportEvent(Context context, GeofenceEvent.EventType type, String id, String name) {
		
		// Both id and name are required; invalid input throws before any event is saved or shown.
		if (id == null || id.length() == 0)
			throw new IllegalArgumentException("invalid id");
		
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("invalid name");
			
		Context appContext = context.getApplicationContext();
		
		List<GeofenceEvent> events = new ArrayList<GeofenceEvent>(1);
		events.add(new GeofenceEvent(type, new Date(), BEACON_TYPE_NAME, id, name)); 
		// The thread pool executor lets the save run in parallel instead of queueing behind
		// serially executed AsyncTasks.
		new SaveEventsTask(appContext, events).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		SupportServiceUtils.showDiagnosticNotification(appContext, buildMessage(type, id));
	}


	/**
	 * Build a text message to show in the diagnostic notification
	 *  
	 * @param type The event type
	 * @param id The Beacon region id
	 * @return The message text, or null for an unhandled event type
	 */
	private static String buildMessage(GeofenceEvent.EventType type, String id) {
		switch (type) {
		case START:
			return String.format("Start monitoring %1$s beacons", BEACON_TYPE_NAME);
		case END: 
			return String.format("End monitoring %1$s beacons", BEACON_TYPE_NAME);
		case ENTER:
			return String.format("Entered %1$s beacon: %2$s", BEACON_TYPE_NAME, id);
		case EXIT:
			return String.format("Exited %1$s beacon: %2$s", BEACON_TYPE_NAME, id);
		case NOT_SUPPORTED:
			return "Beacon monitoring is not supported on this device";
		default:
			return null;
		}		
	}

	/**
	 * Send local broadcast for the given event action
	 * 
	 * @param action The event to broadcast
	 */
	static void broadcastAction(Context context, String action) {
		// Only BEACON_START and BEACON_STOP are broadcast; null and any other action are silently
		// dropped.
		if (action != null) {
			if (ACTION_BEACON_START.equals(action) ||
				ACTION_BEACON_STOP.equals(action)) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
			}
		}
	}
}
