/*
 * Connects to Google Play services' fused location provider. While diagnostic mode is enabled in
 * GeofenceSettings, it requests high-accuracy location updates every 15 minutes and broadcasts
 * each location it receives as a DIAGLOC geofence event. Every instance adds itself to a static
 * list of weak references, so refreshAll can re-apply the diagnostic setting to all live handlers
 * after the setting changes. Callers call connect first; onConnected then applies the setting, and
 * disconnect removes the update request before closing the client.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.internal.AdLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class GeofenceLocationHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * 15 * 60 * 1000 = 900000 ms. The fastest interval equals the normal one, so updates are not
     * accepted more often than every 15 minutes.
     */
    private static final int UPDATE_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes
    private static final int FASTEST_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes

    private GoogleApiClient apiClient;
    private Context context;
    /**
     * Weak references let handlers be garbage collected while still listed. Cleared entries stay
     * in the list and refreshAll skips them.
     */
    private static List<WeakReference<GeofenceLocationHandler>> handlers = new ArrayList<>();

    public GeofenceLocationHandler(Context context) {
        // Only the application context is kept, so the handler does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        apiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        handlers.add(new WeakReference<>(this));
    }

    public void connect() {
        AdLog.debug("GeofenceLocationHandler - connect");

        // Prevents a second connect while a connection is already open or under way.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    public void disconnect() {
        AdLog.debug("GeofenceLocationHandler - disconnect");

        // Updates can only be removed through a connected client, so removal comes before
        // disconnect and is skipped when there is no connection.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
    }

    public Location getLastLocation() {
        // Returns null while not connected instead of querying the provider.
        if (!apiClient.isConnected()) {
            return null;
        }

        return LocationServices.FusedLocationApi.getLastLocation(apiClient);
    }

    @Override
    public void onConnected(final Bundle bundle) {
        AdLog.debug("GeofenceLocationHandler - connected");

        refreshLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        AdLog.debug("GeofenceLocationHandler - connection suspended, cause: " + i);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        AdLog.debug("GeofenceLocationHandler - connection error, code: " + result.getErrorCode());
    }

    /**
     * Walks by index over the shared list and refreshes every handler that has not been collected.
     */
    static void refreshAll() {
        for (int i = 0; i < handlers.size(); i++) {
            GeofenceLocationHandler handler = handlers.get(i).get();
            if (handler != null) {
                handler.refreshLocationUpdates();
            }
        }
    }

    /**
     * Does nothing until the client is connected; onConnected calls it again once the connection
     * is up. Turning diagnostic mode off removes this handler's update request.
     */
    void refreshLocationUpdates() {
        if (!apiClient.isConnected()) {
            return;
        }

        if (GeofenceSettings.isDiagnosticModeEnabled(context)) {
            AdLog.debug("GeofenceLocationHandler - start periodic updates");

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(UPDATE_INTERVAL_MS);
            locationRequest.setFastestInterval(FASTEST_INTERVAL_MS);

            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } else {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        AdLog.debug("GeofenceLocationHandler - location changed to " + location);
        GeofenceUtils.broadcastEvent(context, GeofenceEvent.EventType.DIAGLOC, null, null, location);
    }

}
