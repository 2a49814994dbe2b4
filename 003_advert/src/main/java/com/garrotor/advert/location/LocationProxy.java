/*
 * Chooses between the fused and the platform location source and keeps the latest fix in the SDK
 * settings store. init creates the handler, using the fused one only when Play services report
 * success and the config does not force the alternative. The handler reports each round through
 * onLocationUpdated, which corrects the fix time, saves the fix and passes it to an optional
 * listener. onLocationRequestCommand, reInit and setBackgroundMode drive the handler from outside,
 * and clear stops it. Saved fixes are read back by the static getLocation, which the fused handler
 * also uses to decide whether its cached fix is needed.
 */
package com.garrotor.advert.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.LocationConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.prefs.LocationProxySettings;

/**
 * Receives location updates from a location handler and stores the latest location in the SDK's
 * location store ({@link LocationProxySettings}).
 */
public final class LocationProxy implements LocationSourceListener {

    private boolean backgroundMode;
    private final boolean playServicesAvailable;
    /**
     * Volatile, so a handler replaced by init, reInit or clear is seen by calls made on other
     * threads.
     */
    private volatile LocationHandler handler;

    private static final String TIME_KEY = "LocationProxy_locTime";
    private static final String ACCURACY_KEY = "LocationProxy_locAccuracy";
    private static final String LONGITUDE_KEY = "LocationProxy_locLong";
    private static final String LATITUDE_KEY = "LocationProxy_locLat";
    private static final String PROVIDER_KEY = "LocationProxy_locProvider";
    private static final String SPEED_KEY = "LocationProxy_locSpeed";
    private static final String ALTITUDE_KEY = "LocationProxy_locAltitude";
    private static final String BEARING_KEY = "LocationProxy_locBearing";

    private static final boolean DEBUG = false;
    private Context context;
    private LocationListener listener;

    /**
     * These defaults are always overwritten from the config in the constructor.
     */
    private int foregroundMs = 1640261632;
    private int backgroundMs = -1834574848;
    private int durationMs = 15 * 1000000;

    private boolean forceAlternative;

    private boolean started = false;

    public LocationProxy(Context context, LocationConfig config) {
        this.context = context;
        // Checked once; the result stays fixed for every later createHandler call, including those
        // from reInit.
        this.playServicesAvailable = isPlayServicesAvailable(context);
        this.foregroundMs = (int) config.getForegroundMs();
        this.backgroundMs = (int) config.getBackgroundMs();
        this.durationMs = (int) config.getDurationMs();
        this.forceAlternative = config.isForceAlternative();
    }

    private boolean isPlayServicesAvailable(Context context) {
        try {
            // Any exception from the availability check counts as unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            Logger.logWarning("GooglePlayServices not available", e);
            return false;
        }
    }

    /**
     * Initialize proxy to start receiving location updates
     */
    public void init(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        // Creating the handler starts it: its constructor runs initialize, which begins the first
        // round or the client connection.
        handler = createHandler();
    }

    private LocationHandler createHandler() {
        LocationHandler handler;
        if (playServicesAvailable && !forceAlternative) {
            handler = new GoogleLocationHandler(backgroundMs, foregroundMs, durationMs, this, context);
        } else {
            handler = new AlternativeLocationHandler(backgroundMs, foregroundMs, durationMs, this, context);
        }
        return handler;
    }

    @Override
    public void onLocationUpdated(Location locationIn, boolean hasFix, LocationHandler.LocationHandlerType handlerType) {
        // Every call in the shown handlers passes false, so the fix time is recomputed before
        // storing.
        Location location = hasFix ? locationIn : correctLocationTime(locationIn);
        saveLocation(context, location);
        if (listener != null) {
            listener.onLocationUpdated(location);
        }
    }

    @SuppressLint("NewApi")
    static Location correctLocationTime(Location locationIn) {
        // Recompute the wall clock time of the fix from its elapsed realtime
        if (locationIn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Age in ms, taken from the elapsed realtime clock, which is unaffected by wall clock
            // changes. A fix 3,000,000,000 ns old gives 3000 ms, so its time becomes now minus
            // 3000.
            long locationAge = (SystemClock.elapsedRealtimeNanos() - locationIn.getElapsedRealtimeNanos()) / 1000000;
            long timeCorrection = System.currentTimeMillis() - locationAge;
            Logger.logDebug("LocationProxy - time correction for " + locationIn.getProvider() + " location: " + locationIn.getTime() + " -> " + timeCorrection + " (~" + (locationIn.getTime() - timeCorrection) + "ms)");
            // The Location passed in is changed in place and also returned.
            locationIn.setTime(timeCorrection);
        }
        return locationIn;
    }

    private void clearLocationHandler() {
        Logger.logDebug("LocationProxy - clearLocationHandler");
        if (handler != null) {
            handler.stop();
            // Dropping the reference lets a later init or reInit build a new handler.
            handler = null;
        }
    }

    static void saveLocation(Context context, Location location) {
        // Fixes without accuracy are not stored. A null provider is saved as the text null through
        // String.valueOf.
        if (location != null && location.hasAccuracy()) {
            // Coordinates are stored as strings to keep full double precision; the altitude as its
            // raw long bits, restored with longBitsToDouble.
            VerveAdSDK.getSettingsStore(context).getLocationProxySettings(context).edit(context)
                    .setProvider(String.valueOf(location.getProvider()), false)
                    .setLatitude(String.valueOf(location.getLatitude()), false)
                    .setLongitude(String.valueOf(location.getLongitude()), false)
                    .setAccuracy(location.getAccuracy(), false)
                    .setTime(location.getTime(), false)
                    .setSpeed(location.getSpeed(), false)
                    .setBearing(location.getBearing(), false)
                    .setAltitude(Double.doubleToLongBits(location.getAltitude()), false)
                    .apply();
        }
    }

    private static Location loadSavedLocation(Context context) {
        LocationProxySettings settings = VerveAdSDK.getSettingsStore(context).getLocationProxySettings(context);
        // Only the longitude key marks a saved location; the other keys read as 0 when missing.
        if (settings.hasLocLong(false)) {
            String provider = settings.getLocProvider(false);
            // Marks the loaded fix as coming from the store; a provider such as gps becomes gps
            // Storage and is not suffixed twice after saving and reloading.
            if (!provider.contains("Storage")) {
                provider += " Storage";
            }
            Location loc = new Location(provider);
            // Parsing relies on the strings written by saveLocation through String.valueOf.
            loc.setLatitude(Double.parseDouble(settings.getLocLat(false)));
            loc.setLongitude(Double.parseDouble(settings.getLocLong(false)));
            loc.setAccuracy(settings.getLocAccuracy(false));
            loc.setTime(settings.getLocTime(false));
            loc.setSpeed(settings.getLocSpeed(false));
            loc.setBearing(settings.getLocBearing(false));
            loc.setAltitude(Double.longBitsToDouble(settings.getLocAltitude(false)));
            return loc;
        }
        return null;
    }

    /**
     * Update location provider to work in background mode or foreground mode.
     */
    public void setBackgroundMode(boolean background) {
        // Only a real change is forwarded, so repeated calls with the same mode do not restart
        // rounds.
        if (this.backgroundMode != background) {
            Logger.logDebug("LocationProxy - startLocationUpdate");

            this.backgroundMode = background;
            if (handler != null) {
                handler.setBackground(this.backgroundMode);
            }
        }
    }

    /**
     * Retrieves a previously saved location, if it exists
     */
    public static Location getLocation(Context context) {
        return loadSavedLocation(context);
    }

    public void onLocationRequestCommand() {
        if (handler != null) {
            if (Utils.isLocationsEnabled(context)) {
                // An immediate answer from the provider's cache, before a fresh round is started.
                Location original = correctLocationTime(handler.getLastLocation());
                if (original != null) {
                    Location saved = loadSavedLocation(context);
                    // A saved time of 1000 and a cached fix time of 1500 replace the store; equal
                    // times keep the saved fix.
                    if (saved == null || original.getTime() > saved.getTime()) {
                        // Only store and report the location if it is newer than the saved one
                        saveLocation(context, original);
                        if (listener != null) {
                            listener.onLocationUpdated(original);
                        }
                    }
                }
                try {
                    // The handler ignores this when a round is already running.
                    handler.requestLocation();
                } catch (SecurityException e) {
                    Logger.logWarning("Please add/enable Location Permission");
                }
            } else {
                // With location services off no round runs, only a retry after the current
                // interval.
                handler.reschedule();
            }
        }
    }

    public void clear() {
        clearLocationHandler();
    }

    public void reInit(LocationConfig config) {
        Logger.logDebug("LocationProxy - reinit");
        // Only the proxy's copies change; the running handler keeps the intervals it was built
        // with unless it is recreated below.
        foregroundMs = (int) config.getForegroundMs();
        backgroundMs = (int) config.getBackgroundMs();
        durationMs = (int) config.getDurationMs();
        if (forceAlternative != config.isForceAlternative()) {
            forceAlternative = config.isForceAlternative();
            if (handler != null) {
                // The handler is rebuilt only when its type no longer matches the forced setting;
                // createHandler still picks the alternative when Play services are unavailable.
                if (forceAlternative && handler.getHandlerType() != LocationHandler.LocationHandlerType.ALTERNATIVE || !forceAlternative && handler.getHandlerType() != LocationHandler.LocationHandlerType.GOOGLE) {
                    handler.stop();
                    handler = createHandler();
                }
            } else {
                handler = createHandler();
            }
        }
        if (handler != null) {
            // The next round is scheduled with the new interval for the current mode.
            handler.scheduleNext(backgroundMode ? backgroundMs : foregroundMs);
        }
    }

    private void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

}
