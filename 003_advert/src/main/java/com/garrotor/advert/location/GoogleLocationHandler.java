/*
 * Samples location through the Play services fused provider, reached via a GoogleApiClient.
 * initialize builds the client and starts connecting; once onConnected fires, a cached fix is
 * offered and a sampling round starts, and later rounds reuse the live connection. Fixes arrive in
 * onLocationChanged and are appended to the shared collectedLocations list for the base class to
 * choose from. stop first runs the base shutdown, which removes updates while the client is still
 * connected, and then disconnects and drops the client.
 */
package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.internal.Logger;

class GoogleLocationHandler extends LocationHandler implements com.google.android.gms.location.LocationListener {

    private GoogleApiCallbacks callbacks;

    private GoogleApiClient apiClient;

    public GoogleLocationHandler(int backgroundIntervalMs,
                                 int foregroundIntervalMs,
                                 int samplingIntervalMs,
                                 LocationSourceListener listener,
                                 Context context) {
        super(backgroundIntervalMs, foregroundIntervalMs, samplingIntervalMs, listener, context);
    }

    @Override
    protected void initialize() {
        callbacks = new GoogleApiCallbacks();
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(callbacks)
                .build();

        // The client is new here and not yet connected, so this starts the connection; the first
        // request happens in onConnected.
        connectOrRequest();
    }

    protected void connectOrRequest() {
        if (isClientConnected()) {
            requestLocation();
        } else {
            apiClient.connect();
        }
    }

    private void disconnectClient() {
        // Callbacks are unregistered before disconnecting, so no connection callback reaches this
        // handler after it is stopped.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.unregisterConnectionCallbacks(callbacks);
            apiClient.unregisterConnectionFailedListener(callbacks);
            apiClient.disconnect();
        }
        // Fields are cleared even when the client was idle. isClientConnected then reports false,
        // and startUpdates, stopUpdates and getLastLocation do nothing afterwards.
        callbacks = null;
        apiClient = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.logDebug("LocationProxy - GoogleLocationHandler - onLocationChanged");
        collectedLocations.add(location);
    }

    @Override
    protected LocationHandlerType getHandlerType() {
        return LocationHandlerType.GOOGLE;
    }

    @Override
    protected int getHandlerId() {
        return 20000;
    }

    @Override
    protected void startUpdates() {
        if (isClientConnected()) {
            // Asks for a fix every 2000 ms, capped at samplingIntervalMs / 2000 updates so they
            // fit the sampling window; a 15000 ms window gives 7 by integer division. High
            // accuracy is requested only with fine permission, and balanced power otherwise.
            LocationRequest request = new LocationRequest().setInterval(2000).setFastestInterval(2000).setNumUpdates(samplingIntervalMs / 2000).setPriority(hasLocationPermission ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            } catch (SecurityException e) {
                Logger.logWarning("Please add/enable Location Permission");
            }
        }
    }

    @Override
    protected void stopUpdates() {
        // The base class calls this before clearing requesting, so the check passes at the end of
        // a round.
        if (requesting && isClientConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    @Override
    protected Location getLastLocation() {
        if (isClientConnected()) {
            // Without a connection there is no fused fix, and the base class then delivers nothing
            // for this round.
            return LocationServices.FusedLocationApi.getLastLocation(apiClient);
        } else {
            return null;
        }
    }

    private boolean isClientConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    @Override
    public void stop() {
        super.stop();
        disconnectClient();
    }

    @Override
    void loadLastKnownLocation() {
        // A cached fused fix is offered only when the settings store holds no saved location.
        // apiClient must be non-null here, as it is when called from onConnected.
        if (LocationProxy.getLocation(apiClient.getContext()) == null) {
            Location cachedLocation = getLastLocation();
            if (cachedLocation != null) {
                notifyListener(cachedLocation, false);
            }
        }
    }

    private class GoogleApiCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(Bundle bundle) {
            Logger.logDebug("LocationProxy:GoogleApiCallbacksImpl - onConnected");

            loadLastKnownLocation();
            // Connecting gives the first sampling round; requestLocation ignores the call if a
            // round is already running.
            requestLocation();
        }

        @Override
        public void onConnectionSuspended(int code) {
            Logger.logDebug("LocationProxy:GoogleApiCallbacksImpl - onConnectionSuspended code: " + code);
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Logger.logDebug("LocationProxy:GoogleApiCallbacksImpl - onConnectionFailed errorCode: " + connectionResult.getErrorCode());
        }
    }

}
