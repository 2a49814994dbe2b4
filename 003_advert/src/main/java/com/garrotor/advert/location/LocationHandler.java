/*
 * Base of the location sources: it runs timed sampling rounds and hands the best fix to a
 * LocationSourceListener. requestLocation opens a round, records its start time in shared
 * preferences, arms updateHandler for samplingIntervalMs and calls the subclass's startUpdates;
 * subclass listeners fill collectedLocations meanwhile. When updateHandler fires,
 * deliverBestLocation stops updates and picks the most accurate fix, falling back to
 * getLastLocation if none qualifies. It then schedules the next round after the foreground or
 * background interval through ScheduleHelper. The requesting flag keeps rounds from overlapping.
 */
package com.garrotor.advert.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.util.ArrayList;

abstract class LocationHandler {
    protected LocationSourceListener listener;

    protected Context context;

    /**
     * True from the start of a round until deliverBestLocation, or a SecurityException during
     * start, resets it; further requestLocation calls are ignored meanwhile.
     */
    protected boolean requesting;
    protected boolean background;

    /**
     * Filled by subclass listeners during a round and emptied after each delivery.
     */
    protected ArrayList<Location> collectedLocations = new ArrayList<>();
    protected int samplingIntervalMs;
    protected int backgroundIntervalMs;
    protected int foregroundIntervalMs;
    protected boolean hasLocationPermission;

    protected ScheduledUpdateHandler updateHandler = new ScheduledUpdateHandler();

    private static final String SETTINGS_PREFS = "LocationHandler.Settings";
    private static final String LAST_REQUEST_KEY = "LocationHandler.LastRequestTime";

    /**
     * Handle of the scheduled request, passed back to ScheduleHelper so it can be replaced or
     * cancelled.
     */
    private PendingIntent pendingIntent;

    LocationHandler(int backgroundRequestIntervalMs,
                    int foregroundRequestIntervalMs,
                    int samplingIntervalMs,
                    LocationSourceListener listener,
                    Context context) {

        // Read once at construction; a permission granted later is not seen by this instance.
        this.hasLocationPermission = Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        this.backgroundIntervalMs = backgroundRequestIntervalMs;
        this.foregroundIntervalMs = foregroundRequestIntervalMs;
        this.samplingIntervalMs = samplingIntervalMs;
        this.listener = listener;
        this.context = context;
        // Runs inside the base constructor, before any subclass constructor body or field
        // initializer, so subclass setup must live in initialize.
        initialize();
    }

    protected abstract void initialize();

    protected void notifyListener(Location location, boolean fromCache) {
        if (listener != null) {
            listener.onLocationUpdated(location, fromCache, getHandlerType());
        }
    }

    public void stop() {
        // The listener is dropped first, so a round that finishes during shutdown delivers
        // nothing.
        listener = null;
        cancelScheduledRequest();
        stopUpdates();
    }

    private void scheduleRequest(int intervalMs) {
        pendingIntent = ScheduleHelper.scheduleEvent(context, pendingIntent, intervalMs, "start_location_request", getHandlerId());
    }

    private void cancelScheduledRequest() {
        ScheduleHelper.cancelEvent(context, pendingIntent);
        pendingIntent = null;
    }

    protected int getRequestInterval() {
        return background ? backgroundIntervalMs : foregroundIntervalMs;
    }

    public void setBackground(boolean background) {
        this.background = background;

        long previousUpdate = getLastRequestTime();
        // In foreground, or when no round has been recorded yet (the stored time reads 0), a round
        // starts at once.
        if (!background || previousUpdate == 0) {
            requestLocation();
        } else {

            int interval = getRequestInterval();
            long timeSince = System.currentTimeMillis() - previousUpdate;
            // In background a round runs only if the interval has passed; otherwise the remainder
            // is scheduled. For example, a 60000 ms interval with the last round 45000 ms ago
            // schedules the next one in 15000 ms.
            if (timeSince > interval) {
                requestLocation();
            } else {
                scheduleNext((int) (interval - timeSince));
            }
        }
    }

    void requestLocation() {
        try {
            if (!requesting) {
                requesting = true;
                // Arms the end of the sampling window, when execute calls deliverBestLocation.
                updateHandler.single(samplingIntervalMs);
                saveLastRequestTime();

                // A SecurityException from the subclass lands in the catch below, which reopens
                // requesting and schedules a retry after the current interval.
                startUpdates();
            }
        } catch (SecurityException e) {
            Logger.logWarning("Please add/enable Location Permission");
            requesting = false;
            reschedule();
        }
    }

    protected abstract void startUpdates();

    protected abstract void stopUpdates();

    /**
     * Loads locations from cache, providers may hold on to locations
     */
    abstract void loadLastKnownLocation();

    /**
     * @return Last location from provider, may be invalid
     */
    protected abstract Location getLastLocation();

    /**
     * @return Identification of location provider
     */
    protected abstract LocationHandlerType getHandlerType();

    protected abstract int getHandlerId();

    private class ScheduledUpdateHandler extends VerveHandler {

        @Override
        public void execute() {
            deliverBestLocation();
        }
    }

    private void deliverBestLocation() {
        stopUpdates();
        Location location = null;
        for (Location collectedLocation : collectedLocations) {
            // Fixes without accuracy can't be ranked, so they are skipped.
            if (!collectedLocation.hasAccuracy()) {
                continue;
            }
            if (location == null) {
                location = collectedLocation;
            } else if (collectedLocation.getAccuracy() < location.getAccuracy()) {
                location = collectedLocation;
            }
        }
        if (location == null) {
            // No rankable fix was collected, so the provider's cached fix is used; it may be null,
            // and then nothing is delivered.
            location = getLastLocation();
        }
        collectedLocations.clear();
        if (listener != null && location != null) {
            listener.onLocationUpdated(location, false, getHandlerType());
        }

        // Cleared only after stopUpdates above, which the fused handler checks against this flag.
        requesting = false;
        scheduleNext(getRequestInterval());
    }

    /**
     * Package access lets LocationProxy schedule the next round with its own interval.
     */
    void scheduleNext(int intervalMs) {
        scheduleRequest(intervalMs);
    }

    void reschedule() {
        scheduleNext(getRequestInterval());
    }

    private void saveLastRequestTime() {
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putLong(LAST_REQUEST_KEY, System.currentTimeMillis()).apply();
    }

    private long getLastRequestTime() {
        return context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getLong(LAST_REQUEST_KEY, 0);
    }

    enum LocationHandlerType {
        GOOGLE,
        ALTERNATIVE
    }
}
