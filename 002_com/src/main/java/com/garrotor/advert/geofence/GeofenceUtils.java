/*
 * Shared helpers for geofencing. It checks whether Google Play Services is available and starts or
 * stops the background service by sending it "start" or "stop" action intents. It wraps
 * GeofenceRequester add and remove calls, failing early through the callback when Play Services is
 * missing, and converts regions into Geofence objects or ID arrays. broadcastEvent builds event
 * records and saves them asynchronously. It then forwards the event's action to
 * GimbalEventHandler, and in diagnostic mode it also sends a local broadcast and shows a
 * notification.
 */
package com.garrotor.advert.geofence;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeofenceUtils {

    /**
     * forwardGimbalAction maps these two actions to Gimbal start and stop broadcasts.
     */
    static final String ACTION_SERVICE_ENABLED  = "GEOFENCE_SERVICE_ENABLED";
    static final String ACTION_SERVICE_DISABLED = "GEOFENCE_SERVICE_DISABLED";
    static final String ACTION_DB_UPDATED       = "GEOFENCE_DB_UPDATED";

    public static boolean isGooglePlayServicesAvailable(Context context) {

        boolean isAvailable = false;

        // Any exception from the check counts as unavailable and is logged, not thrown.
        try {

            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

            isAvailable = (result == ConnectionResult.SUCCESS);

        } catch (Exception e) {

            AdLog.warn("GooglePlayServices not available", e);

        }

        return isAvailable;

    }

    public static void startOrStopGeofenceBackgroundService(Context context) {

        // check permission ACCESS_FINE_LOCATION
        if (AdUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

            // Starting needs the service stopped, geofencing effectively enabled and Play Services
            // available; stopping below needs only a running service and a disabled state. Without
            // fine-location permission neither branch runs, so a running service is not stopped
            // here.
            if (!GeofenceBackgroundService.isRunning() && GeofenceSettings.isActiveGeofencingEnabled(context) && isGooglePlayServicesAvailable(context)) {

                Context ctx = context.getApplicationContext();

                Intent intent = new Intent(ctx, GeofenceBackgroundService.class);

                intent.setAction("start");

                ctx.startService(intent);

            }

            if (GeofenceBackgroundService.isRunning() && !GeofenceSettings.isActiveGeofencingEnabled(context)) {

                Context ctx = context.getApplicationContext();

                Intent intent = new Intent(ctx, GeofenceBackgroundService.class);

                intent.setAction("stop");

                ctx.startService(intent);

            }

        }

    }

    //
    // requests
    //

    static PendingIntent getTransitionPendingIntent(Context context) {

        Context ctx = context.getApplicationContext();

        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent every time, so
        // all registrations share it. It is mutable so that Play Services can add the transition
        // extras that GeofencingEvent.fromIntent reads.
        return PendingIntent.getService(ctx, 0, new Intent(ctx, GeofenceTransitionService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

    }

    static void addGeofences(Context context, List<Geofence> geofences, final GeofenceRequestCallback callback) {

        // The failure callback is called synchronously, so the callback must be non-null even when
        // Play Services is missing.
        if (!isGooglePlayServicesAvailable(context)) {

            callback.onRequestFailed(GeofenceRequester.RequestType.ADD_LIST, new IllegalStateException("Google Play Services not available"));

            return;

        }

        Context ctx = context.getApplicationContext();

        new GeofenceRequester(ctx).addGeofences(geofences, callback);

    }

    static void removeGeofences(Context context, List<Geofence> geofences, final GeofenceRequestCallback callback) {

        if (!isGooglePlayServicesAvailable(context)) {

            callback.onRequestFailed(GeofenceRequester.RequestType.REMOVE_LIST, new IllegalStateException("Google Play Services not available"));

            return;

        }

        Context ctx = context.getApplicationContext();

        new GeofenceRequester(ctx).removeGeofences(geofences, callback);

    }

    static void removeAllGeofences(Context context, final GeofenceRequestCallback callback) {

        if (!isGooglePlayServicesAvailable(context)) {

            callback.onRequestFailed(GeofenceRequester.RequestType.REMOVE_ALL, new IllegalStateException("Google Play Services not available"));

            return;

        }

        Context ctx = context.getApplicationContext();

        new GeofenceRequester(ctx).removeAllGeofences(callback);

    }

    /**
     * A null list gives null and an empty list gives an empty list; the order of the regions is
     * kept.
     */
    static List<Geofence> toGeofences(List<GeofenceRegion> regions) {

        if (regions == null) {

            return null;

        }

        List<Geofence> fences = new ArrayList<Geofence>(regions.size());

        for (GeofenceRegion region : regions) {

            fences.add(region.toGeofence());

        }

        return fences;

    }

    static String[] toRequestIds(List<GeofenceRegion> regions) {

        if (regions == null) {

            return null;

        }

        String[] ids = new String[regions.size()];

        for (int i = 0; i < regions.size(); i++) {

            ids[i] = regions.get(i).getId();

        }

        return ids;

    }

    //
    // events
    //

    static void broadcastEvent(Context context, GeofenceEvent.EventType type, GeofenceEvent.MonitoredType monitoredType, String[] ids, Location loc) {

        Context ctx = context.getApplicationContext();

        List<GeofenceEvent> items;

        // With IDs, one event per ID is made, each with its own timestamp; ids {"a","b"} give two
        // events. Otherwise exactly one event is made, with coordinates when a location is given
        // and null coordinates when it is not.
        if (ids != null && ids.length > 0) {

            items = new ArrayList<GeofenceEvent>(ids.length);

            for (String id : ids) {

                items.add(new GeofenceEvent(type, new Date(), monitoredType, id));

            }

        } else {

            items = new ArrayList<GeofenceEvent>(1);

            if (loc != null) {

                items.add(new GeofenceEvent(type, new Date(), loc.getLatitude(), loc.getLongitude()));

            } else {

                items.add(new GeofenceEvent(type, new Date(), null, null));

            }

        }

        // Saving is asynchronous, so the broadcast and notification below do not wait for the
        // events to be stored.
        new SaveEventsTask(ctx, items).execute();

        broadcastAction(ctx, type.getBroadcastAction(ctx));

        showDiagnosticNotification(ctx, describeEvent(type, monitoredType, ids));

    }

    static void broadcastAction(Context context, String action) {

        // Forwarding happens before the diagnostic check, so Gimbal start and stop broadcasts are
        // sent even when diagnostic mode is off.
        GimbalEventHandler.forwardGimbalAction(context, action);

        if (!GeofenceSettings.isDiagnosticModeEnabled(context)) {
            return;
        }

        // A null or empty action is skipped.
        if (action != null && action.length() > 0) {

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));

        }

    }

    static void showDiagnosticNotification(Context context, String message) {

        if (!GeofenceSettings.isDiagnosticModeEnabled(context)) {
            return;
        }

        // Both the application label and the icon resource IDs are needed for the notification; if
        // either is missing, or the message is null, nothing is shown.
        if (message != null && context.getApplicationInfo().labelRes > 0 && context.getApplicationInfo().icon > 0) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
            builder.setContentText(message);
            builder.setSmallIcon(context.getApplicationInfo().icon);

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // The millisecond time is folded to an int by XOR-ing its high and low 32 bits, so
            // notifications made in different milliseconds usually get different IDs and add up
            // instead of replacing each other.
            long notificationId = new Date().getTime();

            manager.notify((int)(notificationId ^ (notificationId >>> 32)), builder.build());

        }

    }

    private static String describeEvent(GeofenceEvent.EventType type, GeofenceEvent.MonitoredType monitoredType, String[] ids) {

        // Returns null for events without a monitored type or IDs, such as ENABLE and DISABLE, so
        // they show no notification; types outside the four cases below also return null.
        if (monitoredType == null || ids == null) {

            return null;

        }

        switch (type) {

            case START:
                return String.format("Start monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", ids));

            case END:
                return String.format("End monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", ids));

            case EXIT:
                return String.format("Exited %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", ids));

            case ENTER:
                return String.format("Entered %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", ids));

        }

        return null;

    }

}
