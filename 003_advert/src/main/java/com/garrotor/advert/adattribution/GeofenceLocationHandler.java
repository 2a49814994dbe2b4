package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.location.LocationService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class GeofenceLocationHandler implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * 15 * 60 * 1000 = 900,000 ms, i.e. 15 minutes. The fastest interval is the same, so fixes
     * requested by other clients are not passed to this listener more often than every 15 minutes.
     */
    private static final int UPDATE_INTERVAL_MS = 15 * 60 * 1000;
    private static final int FASTEST_INTERVAL_MS = UPDATE_INTERVAL_MS;

    private Context context;
    private GoogleApiClient apiClient;

    // Used to restart updates from the static method restartAllLocationUpdates()
    private static List<WeakReference<GeofenceLocationHandler>> instances =
            new ArrayList<WeakReference<GeofenceLocationHandler>>();

    /*
     * Uses the application context of the provided context and stores a
     * weak reference to itself in a static list to be able to restart
     * location updates from restartAllLocationUpdates().
     */
    public GeofenceLocationHandler(Context context) {
        // Only the application context is kept, so this handler does not hold on to an Activity or
        // Service that was passed in.
        this.context = context.getApplicationContext();

        this.apiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Weak references let handlers be garbage-collected even though the list is static.
        // Entries that have been cleared are skipped in restartAllLocationUpdates().
        GeofenceLocationHandler.instances.add(new WeakReference<GeofenceLocationHandler>(this));
    }

    public void connect() {
        Logger.logDebug("GeofenceLocationHandler - connect");
        // Prevents a second connect while a connection is already up or in progress.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    public void disconnect() {
        Logger.logDebug("GeofenceLocationHandler - disconnect");
        if (apiClient.isConnected()) {
            // Updates are removed before disconnecting, because removeLocationUpdates needs a
            // connected client.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
    }

    /*
     * Returns the last location known to the fused location provider, or
     * {@code null} if the client is not connected or no location is known.
     */
    public Location getLastLocation() {
        if (!apiClient.isConnected())
            return null;

        return LocationServices.FusedLocationApi.getLastLocation(apiClient);
    }

    /*
     * The fused last location; without Play services (or before the client connects) the SDK's
     * location (LocationService: the stored or the providers' last known one).
     */
    public Location getLocation() {
        Location location = getLastLocation();
        return location != null ? location : LocationService.getLastKnownLocation(context);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.logDebug("GeofenceLocationHandler - connected");

        // Every connection, including a reconnect, applies the current diagnostic setting again.
        updateLocationRequests();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.logDebug("GeofenceLocationHandler - connection suspended, cause: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.logDebug("GeofenceLocationHandler - connection error, code: " +
                result.getErrorCode());
    }

    /*
     * Re-applies the location update settings on every
     * GeofenceLocationHandler instance that is still alive.
     */
    static void restartAllLocationUpdates() {
        for (int i = 0; i < GeofenceLocationHandler.instances.size(); i++) {
            // get() returns null once the handler has been collected.
            GeofenceLocationHandler geofence = GeofenceLocationHandler.instances.get(i).get();
            if (geofence != null)
                geofence.updateLocationRequests();
        }
    }

    /*
     * Starts or stops the periodic location updates, depending on whether
     * the diagnostic mode is enabled. Does nothing while not connected.
     */
    void updateLocationRequests() {
        // Before the client connects, this does nothing; onConnected() applies the settings later.
        if (!apiClient.isConnected())
            return;

        if (AdvAttributionSettings.isDiagnosticModeEnabled(context)) {
            Logger.logDebug("GeofenceLocationHandler - start periodic updates");
            LocationRequest request = LocationRequest.create();

            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            request.setInterval(UPDATE_INTERVAL_MS);
            request.setFastestInterval(FASTEST_INTERVAL_MS);
            // Without location permission, this throws SecurityException. The warning is logged
            // and no updates run.
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            } catch (SecurityException e) {
                Logger.logWarning("Please add/enable Location Permission");
            }
        } else {
            try {
                // Also stops updates that were started earlier while diagnostic mode was on.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            } catch (SecurityException e) {
                Logger.logWarning("Please add/enable Location Permission");
            }
        }
    }

    /*
     * Dispatch an event of type DIAGLOC
     */
    @Override
    public void onLocationChanged(Location location) {
        Logger.logDebug("GeofenceLocationHandler - location changed to " + location);
        // Each fix is passed on as a DIAGLOC event with the location attached.
        SupportServiceUtils.dispatchGeofenceEvent(this.context, GeofenceEvent.EventType.DIAGLOC, null, null, location);
    }

}
