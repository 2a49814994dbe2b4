/*
 * An IntentService that turns Play services geofencing intents into region events. It parses the
 * GeofencingEvent and collects the request ids of the triggering geofences. For enter or exit
 * transitions it passes those ids to SupportServiceUtils.dispatchGeofenceEvent as REGION events. A
 * null event, an error code, an empty trigger list or any other transition type is only logged.
 */
package com.garrotor.advert.adattribution;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.garrotor.advert.internal.Logger;

import java.util.List;

public class GeofenceTransitionService extends IntentService {
	
	/**
	 * Constructor
	 */
	public GeofenceTransitionService() {
		// Names the worker thread on which onHandleIntent runs, one intent at a time.
		super("GeofenceTransitionService");
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	Logger.logDebug("GeofenceTransitionService - created");
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	Logger.logDebug("GeofenceTransitionService - destroyed");
    }
	
    /**
     * Handle geofence intents
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// With no event there is nothing to dispatch, so handling stops after a warning.
		if (event == null) {
			Logger.logWarning("GeofenceTransitionService - transition error, event is null");
			return;
		}
		
		// process event
		if (event.hasError()) {
			
			// Error events are logged and nothing is dispatched for them.
			int errorCode = event.getErrorCode();
			Logger.logWarning("GeofenceTransitionService - transition error, code: " + errorCode);
			
		} else {
			
			List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
			if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
				Logger.logWarning("GeofenceTransitionService - transition error, list of geofences is empty");
				return;
			}
			// Holds the request ids in the same order as the triggering geofences; a single ENTER
			// or EXIT event covers all of them.
			String[] fences = new String[triggeringGeofences.size()];
			for (int i = 0; i < triggeringGeofences.size(); i++) {
				Geofence geofence = triggeringGeofences.get(i);
				fences[i] = geofence.getRequestId();
			}
			
			int transition = event.getGeofenceTransition();
			// Only ENTER and EXIT dispatch events; every other transition value falls into default
			// and is logged as invalid.
			switch (transition) {
			case Geofence.GEOFENCE_TRANSITION_ENTER: 
				{
					// event
					SupportServiceUtils.dispatchGeofenceEvent(getApplicationContext(), GeofenceEvent.EventType.ENTER, GeofenceEvent.MonitoredType.REGION, fences, null);
				}
				// Logs the id count, for example two triggering geofences log "entered 2
				// geofence(s)".
				Logger.logDebug("GeofenceTransitionService - entered " + fences.length + " geofence(s)");
				break;
			case Geofence.GEOFENCE_TRANSITION_EXIT:
				{
					// event
					SupportServiceUtils.dispatchGeofenceEvent(getApplicationContext(), GeofenceEvent.EventType.EXIT, GeofenceEvent.MonitoredType.REGION, fences, null);
				}
				Logger.logDebug("GeofenceTransitionService - exited " + fences.length + " geofence(s)");
				break;
			default:
				Logger.logWarning("GeofenceTransitionService - transition error, invalid type: " + transition);
				break;
			}
			
		}
	}

}
