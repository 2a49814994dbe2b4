/*
 * Gathers location fixes through the platform LocationManager, as the source used when the fused
 * provider is not chosen. GPS is read only when fine location permission was granted, and the
 * network provider is read in every case. startUpdates registers one listener per enabled
 * provider. Each listener appends every fix to the shared collectedLocations list, from which the
 * base class picks the most accurate one when the sampling window closes. stopUpdates unregisters
 * and drops those listeners, so a later startUpdates builds fresh ones.
 */
package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

class AlternativeLocationHandler extends LocationHandler {

    /**
     * Obtained in initialize(), which the base constructor calls, so it is set before any other
     * method of this handler runs.
     */
    private LocationManager locationManager;

    /**
     * Non-null only while registered; startUpdates creates it and stopUpdates removes and clears
     * it.
     */
    private LocationUpdateListener networkListener;
    private LocationUpdateListener gpsListener;

    AlternativeLocationHandler(int backgroundIntervalMs,
                               int foregroundIntervalMs,
                               int samplingIntervalMs,
                               LocationSourceListener listener, Context context) {
        super(backgroundIntervalMs, foregroundIntervalMs, samplingIntervalMs, listener, context);
    }

    @Override
    protected void initialize() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The cached fix is delivered first. A sampling round then starts through the base
        // requestLocation, which calls startUpdates.
        loadLastKnownLocation();
        requestLocation();
    }

    @Override
    void loadLastKnownLocation() {
        Location cachedLocation = null;
        // A cached GPS fix is preferred but read only with fine permission; the network fix is the
        // fallback either way.
        if (hasLocationPermission) {
            cachedLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (cachedLocation == null) {
                cachedLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } else {
            cachedLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (cachedLocation != null) {
            // A cached fix goes straight to the listener rather than into collectedLocations.
            notifyListener(cachedLocation, false);
        }
    }

    private boolean isAnyProviderEnabled() {
        // GPS counts only with fine permission, while network always counts; one enabled provider
        // is enough to start a round.
        boolean anyProviderEnabled = hasLocationPermission && Utils.isLocationProviderEnabled(context, locationManager, LocationManager.GPS_PROVIDER);
        anyProviderEnabled |= Utils.isLocationProviderEnabled(context, locationManager, LocationManager.NETWORK_PROVIDER);
        return anyProviderEnabled;
    }

    @Override
    protected LocationHandlerType getHandlerType() {
        return LocationHandlerType.ALTERNATIVE;
    }

    @Override
    protected int getHandlerId() {
        return 20001;
    }

    @Override
    protected void stopUpdates() {
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
    }

    @Override
    protected Location getLastLocation() {
        Location lastNetworkLocation = null;
        Location lastGpsLocation = null;

        if (hasLocationPermission) {
            lastGpsLocation = LocationProxy.correctLocationTime(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        // Both fixes get wall clock times recomputed from elapsed realtime, so their getTime
        // values compare on the same clock.
        lastNetworkLocation = LocationProxy.correctLocationTime(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

        Location lastLocation = null;
        if (lastGpsLocation != null && lastNetworkLocation != null) {
            // The newer fix wins. On equal times the network fix is chosen because the comparison
            // is strict, e.g. GPS at 5000 and network at 5000 gives network.
            lastLocation = lastGpsLocation.getTime() > lastNetworkLocation.getTime() ? lastGpsLocation : lastNetworkLocation;
        } else if (lastGpsLocation != null) {
            lastLocation = lastGpsLocation;
        } else if (lastNetworkLocation != null) {
            lastLocation = lastNetworkLocation;
        }
        return lastLocation;
    }

    @Override
    protected void startUpdates() {
        // With neither provider usable no listener is registered. The round still ends through the
        // base timer, which then falls back to getLastLocation.
        if (!isAnyProviderEnabled()) {
            Logger.logDebug("LocationProxy - Providers not enabled");
            return;
        }

        boolean gpsEnabled = hasLocationPermission && Utils.isLocationProviderEnabled(context, locationManager, LocationManager.GPS_PROVIDER);
        boolean networkEnabled = Utils.isLocationProviderEnabled(context, locationManager, LocationManager.NETWORK_PROVIDER);

        if (gpsEnabled) {
            gpsListener = new LocationUpdateListener();
        }

        if (networkEnabled) {
            networkListener = new LocationUpdateListener();
        }

        if (gpsListener != null) {
            try {
                // Zero minimum time and distance ask for every fix the provider produces during
                // the sampling window; callbacks arrive on the calling thread's looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.f, gpsListener, Looper.myLooper());
                Logger.logDebug("AlternativeLocationHandler - Listening for gps location updates");
            } catch (IllegalArgumentException | SecurityException e) {
                Logger.logDebug("AlternativeLocationHandler - Could not get location from GPS");
            }
        }

        if (networkListener != null) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.f, networkListener, Looper.myLooper());
                Logger.logDebug("AlternativeLocationHandler - Listening for network location updates");
            } catch (IllegalArgumentException | SecurityException e) {
                Logger.logDebug("AlternativeLocationHandler - Could not get location from Network");
            }
        }

    }


    /**
     * Shared by both providers; fixes are only stored here and are ranked by accuracy later in the
     * base class.
     */
    private class LocationUpdateListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            collectedLocations.add(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.logDebug("LocationProxy - LocationUpdateHandler: Provider disabled, " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.logDebug("LocationProxy - LocationUpdateHandler: Provider enabled, " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.logDebug("LocationProxy - LocationUpdateHandler: Status changed on " + provider + ", new status is :" + status);
        }
    }

}
