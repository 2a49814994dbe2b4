/*
 * Connects Gimbal place and beacon callbacks to enter and exit reports sent through
 * GimbalEventHandler. start registers a Bluetooth receiver and the place listener and begins
 * monitoring when Bluetooth is on. A repeating handler then expires beacons not seen within the
 * timeout. Monitoring stops through stop, Bluetooth turning off, or the last open visit ending
 * after either, and visitCount holds any stop back while a visit is open. start, stop,
 * expireSightings and stopMonitoringAndRemoveCallback are synchronized on the handler.
 */
package com.garrotor.advert.gimbal;

import android.content.Context;

import com.gimbal.android.BeaconSighting;
import com.gimbal.android.EstablishedLocationsManager;
import com.gimbal.android.PlaceEventListener;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;
import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.adattribution.BluetoothStateHandler;
import com.garrotor.advert.adattribution.GimbalEventHandler;
import com.garrotor.advert.internal.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Visit count is required because you can be many times in location or proximity zones.
 */
public class GeofenceGimbalHandler {

    private static final String LOG_TAG = "GeofenceGimbalHandler";
    private static final String SOURCE_NAME = "Gimbal";
    /**
     * Static and shared by every handler. A beacon counts as gone 60 seconds after its last stored
     * sighting, and repeatIntervalMs is the delay passed to the repeating expiry check.
     */
    private static int beaconTimeoutMs = 60 * 1000;
    private static int repeatIntervalMs = 60 * 1000;

    /**
     * Minimum gap between processed beacon sightings; sightings arriving sooner are dropped, not
     * queued.
     */
    private static int sightingIntervalMs = 5 * 1000;

    /**
     * Maps a beacon UUID to its latest stored sighting; an entry exists only between an enter
     * report and its exit report.
     */
    private final HashMap<String, BeaconSighting> sightings = new HashMap<>();
    private Context context;
    private PlaceManager placeManager;
    private boolean listening = false;
    private BluetoothStateHandler bluetoothHandler;
    /**
     * Number of Gimbal visits started but not yet ended; while it is above zero,
     * stopMonitoringAndRemoveCallback does nothing.
     */
    private int visitCount = 0;
    /**
     * Set by stop() and cleared by start(). When set, the last visit end stops monitoring. Static,
     * like the shared PlaceManager, so a new handler's start() cancels an old handler's pending stop.
     */
    private static boolean stopRequested = false;
    /**
     * Set at construction, so sightings in the first five seconds of the handler's life are
     * ignored.
     */
    private long lastReportMs = System.currentTimeMillis();

    public GeofenceGimbalHandler(final Context context) {
        this.context = context;

        // Bluetooth off only stops monitoring and leaves the receiver registered, so turning
        // Bluetooth on again can call start. The restart also requires isGimbalEnabled to be true.
        bluetoothHandler = new BluetoothStateHandler(this.context, SOURCE_NAME) {

            @Override
            public void onBluetoothOn() {
                if (GimbalSettings.isGimbalEnabled(GeofenceGimbalHandler.this.context)) {
                    start();
                }
            }

            @Override
            public void onBluetoothOff() {
                stopMonitoringAndRemoveCallback();
            }
        };

    }

    public synchronized void start() {
        // Bluetooth state is sampled once here and decides below whether monitoring starts.
        boolean isOn = BluetoothUtils.isBluetoothOn();
        stopRequested = false;

                /* call PlaceManager.getInstance() to get the instance of the PlaceManager */
        if (placeManager == null) {
            placeManager = PlaceManager.getInstance();
        }
        if (!bluetoothHandler.isBluetoothReceiverRegistered()) {
            bluetoothHandler.registerBluetoothReceiver();
        }
                /* the call below adds the place event listener to placeManager; it also receives
                 * beacon sightings
                 */
        if (!listening) {
            // The listening flag keeps repeated start calls from adding the same listener twice.
            placeManager.addListener(placeListener);
            listening = true;
        }

        // enable check AFTER the bluetooth receiver was registered
        if (!isOn) {
            BluetoothStateHandler.reportBluetoothTurnedOff(context, SOURCE_NAME);
            Logger.logDebug(LOG_TAG, "Cannot start gimbal, bluetooth is disabled");
        } else if (!placeManager.isMonitoring()) {
            GimbalEventHandler.reportStartEvent(context);

            PlaceManager.getInstance().startMonitoring();
            EstablishedLocationsManager.getInstance().startMonitoring();
            Logger.logDebug(LOG_TAG, "Start monitoring Gimbal Beacons");
        }

        // Scheduled even when Bluetooth is off; each run calls expireSightings.
        repeatHandler.repeatDelayed(repeatIntervalMs);
    }

    public synchronized void stop() {
        // With a visit still open, only the Bluetooth receiver is unregistered and monitoring
        // keeps running until the last visit ends.
        stopRequested = true;
        stopMonitoringAndRemoveCallback();
        // stop is the only path that unregisters the Bluetooth receiver, so after it Bluetooth
        // changes no longer restart monitoring.
        if (bluetoothHandler.isBluetoothReceiverRegistered()) {
            bluetoothHandler.unregisterBluetoothReciver();
        }
    }

    private synchronized void expireSightings() {
        Iterator<Map.Entry<String, BeaconSighting>> iterator = sightings.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BeaconSighting> next = iterator.next();
            BeaconSighting beaconSighting = next.getValue();
            // The comparison is strict: with the default timeout, a sighting at t=0 is still kept
            // at t=60,000 and expires at t=60,001.
            if ((beaconSighting.getTimeInMillis() + GeofenceGimbalHandler.beaconTimeoutMs) < System.currentTimeMillis()) {
                GimbalEventHandler.reportExitEvent(GeofenceGimbalHandler.this.context, beaconSighting.getBeacon().getUuid(), beaconSighting.getBeacon().getName(), System.currentTimeMillis());
                iterator.remove();
            }
        }
    }

    /**
     * Reports an exit for every tracked beacon regardless of age and empties the map; its only
     * caller runs synchronized.
     */
    private void exitAllSightings() {
        Iterator<Map.Entry<String, BeaconSighting>> iterator = sightings.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BeaconSighting> next = iterator.next();
            BeaconSighting beaconSighting = next.getValue();
            GimbalEventHandler.reportExitEvent(GeofenceGimbalHandler.this.context, beaconSighting.getBeacon().getUuid(), beaconSighting.getBeacon().getName(), System.currentTimeMillis());
            iterator.remove();
        }
    }

    public synchronized void stopMonitoringAndRemoveCallback() {
        // Skipped entirely while a visit is open. onVisitEnd calls this again if Bluetooth is
        // still off or stop() was called.
        if (visitCount <= 0) {
            // If start never ran, placeManager is null and isMonitoring throws. The catch leaves
            // both flags false, and listening is also false, so nothing is stopped.
            boolean monitoring = false;
            boolean established = false;
            try {
                monitoring = placeManager.isMonitoring();
                established = EstablishedLocationsManager.getInstance().isMonitoring();
            } catch (Exception ex) {
                Logger.logWarning("Gimbal not initialized yet.");
            }

            // stop geofences even if event wasn't "in"
            if (monitoring) {
                placeManager.stopMonitoring();
                GimbalEventHandler.reportEndEvent(context);
                Logger.logDebug(LOG_TAG, "Stop monitoring Gimbal Beacons");
            }

            if (listening) {
                placeManager.removeListener(placeListener);
                listening = false;
            }

            if (established) {
                EstablishedLocationsManager.getInstance().stopMonitoring();
                Logger.logDebug(LOG_TAG, "Stop monitoring Gimbal Established Locations");
            }

            // Once the repeat stops, no timer would expire the remaining beacons, so each of them
            // gets an exit report here.
            repeatHandler.stopRepeat();
            exitAllSightings();
        }

    }

    private VerveHandler repeatHandler = new VerveHandler() {

        @Override
        public void execute() {
            expireSightings();
        }
    };

    private PlaceEventListener placeListener = new PlaceEventListener() {

        @Override
        public void onVisitStart(Visit visit) {
            ++visitCount;
            Logger.logDebug(LOG_TAG, "Visit Info: Enter: " + visit.getPlace().getName() + "; " + visit.getPlace().getIdentifier() + ", at: " + new Date(visit.getArrivalTimeInMillis()));

            GimbalEventHandler.reportPlaceEnterEvent(context, visit.getPlace().getIdentifier(), visit.getPlace().getName());
        }

        @Override
        public void onVisitEnd(Visit visit) {
            Logger.logDebug(LOG_TAG, "Visit Info: Exit: " + visit.getPlace().getName() + "; " + visit.getPlace().getIdentifier() + ", at: " + new Date(visit.getDepartureTimeInMillis()));

            GimbalEventHandler.reportPlaceExitEvent(context, visit.getPlace().getIdentifier(), visit.getPlace().getName());
            // Example: with two open visits, the first end leaves visitCount at 1 and the stop
            // call below does nothing; only the second end actually stops monitoring.
            --visitCount;
            expireSightings();
            // Stops only if Bluetooth is off now or stop was requested; otherwise monitoring
            // continues after the visit.
            if (!BluetoothUtils.isBluetoothOn() || stopRequested) {
                Logger.logDebug(LOG_TAG, "Stopping monitor");
                stopMonitoringAndRemoveCallback();
            }
        }

        @Override
        public void onBeaconSighting(final BeaconSighting beaconSighting, final List<Visit> visits) {
            super.onBeaconSighting(beaconSighting, visits);
            // Example: with lastReportMs at 10,000, a sighting at 14,000 is dropped and one at
            // 15,000 is processed, after which lastReportMs becomes 15,000.
            if ((lastReportMs + sightingIntervalMs) <= System.currentTimeMillis()) {
                if (!sightings.containsKey(beaconSighting.getBeacon().getUuid())) {
                    sightings.put(beaconSighting.getBeacon().getUuid(), beaconSighting);
                    GimbalEventHandler.reportEnterEvent(context, beaconSighting.getBeacon().getUuid(), beaconSighting.getBeacon().getName(), System.currentTimeMillis());

                } else if (sightings.containsKey(beaconSighting.getBeacon().getUuid())) {
                    // A stale stored sighting leads to an exit report and removal without storing
                    // the new one, so the next processed sighting of that beacon reports a fresh
                    // enter. A recent stored sighting is replaced, which restarts its timeout.
                    if (System.currentTimeMillis() > (sightings.get(beaconSighting.getBeacon().getUuid()).getTimeInMillis() + beaconTimeoutMs)) {
                        sightings.remove(beaconSighting.getBeacon().getUuid());
                        GimbalEventHandler.reportExitEvent(context, beaconSighting.getBeacon().getUuid(), beaconSighting.getBeacon().getName(), System.currentTimeMillis());
                    } else {
                        sightings.put(beaconSighting.getBeacon().getUuid(), beaconSighting);
                    }
                }
                lastReportMs = System.currentTimeMillis();
            }
        }
    };

}
