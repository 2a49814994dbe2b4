/*
 * Handles geofence transition intents from Google Play Services, which reach it through the
 * PendingIntent built by GeofenceUtils.getTransitionPendingIntent. Each intent is processed on the
 * IntentService worker thread. It collects the request IDs of the triggering geofences and turns
 * an enter or exit transition into a REGION event through GeofenceUtils.broadcastEvent. Errors,
 * empty geofence lists and other transition types are only logged.
 */
package com.garrotor.advert.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.garrotor.advert.internal.AdLog;

import java.util.List;

public class GeofenceTransitionService extends IntentService {

    public GeofenceTransitionService() {
        super("GeofenceTransitionService");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        AdLog.debug("GeofenceTransitionService - created");

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        AdLog.debug("GeofenceTransitionService - destroyed");

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // fromIntent returns null when the intent carries no geofencing data; that case is logged
        // and dropped.
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);

        if (geofenceEvent == null) {

            AdLog.warn("GeofenceTransitionService - transition error, event is null");

            return;

        }

        // An error event is logged with its code and produces no broadcast.
        if (geofenceEvent.hasError()) {

            int errorCode = geofenceEvent.getErrorCode();

            AdLog.warn("GeofenceTransitionService - transition error, code: " + errorCode);

        } else {

            List<Geofence> triggeringGeofences = geofenceEvent.getTriggeringGeofences();

            if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {

                AdLog.warn("GeofenceTransitionService - transition error, list of geofences is empty");

                return;

            }

            // The IDs keep the order of the triggering list, and broadcastEvent creates one event
            // per ID.
            String[] requestIds = new String[triggeringGeofences.size()];

            for (int i = 0; i < triggeringGeofences.size(); i++) {

                requestIds[i] = triggeringGeofences.get(i).getRequestId();

            }

            int transitionType = geofenceEvent.getGeofenceTransition();

            // Only enter and exit are mapped; any other transition value, such as dwell, falls to
            // the default branch and is only logged.
            switch (transitionType) {

                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    GeofenceUtils.broadcastEvent(getApplicationContext(), GeofenceEvent.EventType.ENTER, GeofenceEvent.MonitoredType.REGION, requestIds, null);
                    AdLog.debug("GeofenceTransitionService - entered " + requestIds.length + " geofence(s)");
                    break;

                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    GeofenceUtils.broadcastEvent(getApplicationContext(), GeofenceEvent.EventType.EXIT, GeofenceEvent.MonitoredType.REGION, requestIds, null);
                    AdLog.debug("GeofenceTransitionService - exited " + requestIds.length + " geofence(s)");
                    break;

                default:
                    AdLog.warn("GeofenceTransitionService - transition error, invalid type: " + transitionType);
                    break;

            }

        }

    }

}
