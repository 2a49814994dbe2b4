/*
 * Reports beacon events for the "gimbal" provider and bridges the geofence service's enabled and
 * disabled actions to Gimbal start and stop broadcasts. Start and end reports only show a
 * diagnostic notification. Enter and exit reports check their id and name, save a single
 * GeofenceEvent asynchronously and then show the notification. forwardGimbalAction is called by
 * GeofenceUtils.broadcastAction for every action it handles.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GimbalEventHandler {

    public static final String ACTION_GIMBAL_START = "GIMBAL_START";
    public static final String ACTION_GIMBAL_STOP  = "GIMBAL_STOP";

    private static final String GIMBAL_PROVIDER_NAME = "gimbal";

    /**
     * Start and end are not saved as events; the notification appears only in diagnostic mode.
     */
    public static void reportStartEvent(Context context) {

        String message = describeBeaconEvent(GeofenceEvent.EventType.START, null);

        GeofenceUtils.showDiagnosticNotification(context.getApplicationContext(), message);
    }

    public static void reportEndEvent(Context context) {

        String message = describeBeaconEvent(GeofenceEvent.EventType.END, null);

        GeofenceUtils.showDiagnosticNotification(context.getApplicationContext(), message);
    }

    public static void reportEnterEvent(Context context, String id, String name) {

        recordBeaconEvent(context, GeofenceEvent.EventType.ENTER, id, name);

    }

    public static void reportExitEvent(Context context, String id, String name) {

        recordBeaconEvent(context, GeofenceEvent.EventType.EXIT, id, name);

    }

    private static void recordBeaconEvent(Context context, GeofenceEvent.EventType type, String id, String name) {

        // Both checks run before anything is saved, so invalid input throws and leaves no stored
        // event.
        if (id == null || id.length() == 0) {

            throw new IllegalArgumentException("invalid id");

        }

        if (name == null || name.length() == 0) {

            throw new IllegalArgumentException("invalid name");

        }

        Context ctx = context.getApplicationContext();

        List<GeofenceEvent> items = new ArrayList<GeofenceEvent>(1);

        // The event carries the provider name together with the beacon id and name, which sets
        // beacon events apart from region events.
        items.add(new GeofenceEvent(type, new Date(), GIMBAL_PROVIDER_NAME, id, name));

        new SaveEventsTask(ctx, items).execute();

        String message = describeBeaconEvent(type, id);

        GeofenceUtils.showDiagnosticNotification(ctx, message);

    }

    private static String describeBeaconEvent(GeofenceEvent.EventType type, String id) {

        // Types other than these four give null, and showDiagnosticNotification then shows
        // nothing.
        switch (type) {

            case START:
                return String.format("Start monitoring %1$s beacons", GIMBAL_PROVIDER_NAME);

            case END:
                return String.format("End monitoring %1$s beacons", GIMBAL_PROVIDER_NAME);

            case ENTER:
                return String.format("Entered %1$s beacon: %2$s", GIMBAL_PROVIDER_NAME, id);

            case EXIT:
                return String.format("Exited %1$s beacon: %2$s", GIMBAL_PROVIDER_NAME, id);

        }

        return null;

    }

    static void forwardGimbalAction(Context context, String action) {

        String gimbalAction = null;

        // Any other action, including null, leaves gimbalAction null and sends no broadcast.
        if (GeofenceUtils.ACTION_SERVICE_ENABLED.equals(action)) {

            gimbalAction = ACTION_GIMBAL_START;

        } else if (GeofenceUtils.ACTION_SERVICE_DISABLED.equals(action)) {

            gimbalAction = ACTION_GIMBAL_STOP;

        }

        if (gimbalAction != null) {

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(gimbalAction));

        }

    }

}
